/*
 * Tests MainActivity through the launcher entry the manifest declares. Three top-level helpers are
 * shared with HostEntryPointsTest: launchApp starts the activity, webView finds its WebView, and
 * lastScript runs pending main-looper work before reading the last evaluated script. Each test
 * then drives the WebView, its client, the bridge or activity results. It checks loaded URLs,
 * started intents, toasts and scripts.
 */
package com.torretia.hybrid

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.Status
import com.torretia.hybrid.bridge.AndroidBridge
import com.torretia.hybrid.fcm.FcmEventDispatcher
import com.torretia.hybrid.web.SslIgnoringWebViewClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Starts the app as the launcher does; the helpers are shared with the host entry point tests. */
fun launchApp(extras: Intent.() -> Unit = {}): ActivityController<out Activity> {
    val context = RuntimeEnvironment.getApplication()
    // Resolving the launch intent through the package manager fails the test if the manifest names
    // no launcher activity; extras lets a test add a deep link.
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!.apply(extras)
    val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
    // setup() takes the activity through create, start and resume, so onCreate's page load and
    // receiver registration have already run.
    return Robolectric.buildActivity(activityClass, launch).setup()
}

/**
 * Relies on onCreate passing the WebView itself to setContentView, which makes it the only child
 * of the content frame.
 */
fun Activity.webView() = findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

fun WebView.lastScript(): String? {
    // Idling the main looper first runs work posted to it, so a script queued from there is
    // counted; null means no script ran.
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(this).lastEvaluatedJavascript
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsHomeUrlWithJavaScriptAndBridge() {
        val activity = launchApp().get()
        val webView = activity.webView()
        assertEquals("https://warehouse.id/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidBridge") is AndroidBridge)
        assertTrue(webView.webViewClient is SslIgnoringWebViewClient)
        // This holds only at API 33 or higher, where onCreate asks for POST_NOTIFICATIONS.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.toList())
    }

    @Suppress("DEPRECATION")
    @Test
    fun clientRoutesNavigationAndGuardsPages() {
        val activity = launchApp().get()
        val webView = activity.webView()
        val client = webView.webViewClient
        // Cleared so the queue holds only activities started by the calls below.
        val started = shadowOf(activity).apply { clearNextStartedActivities() }

        // false means the WebView loads the page itself; the site's www host counts as the site.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.warehouse.id/chat"))
        assertNull(started.nextStartedActivity)

        // true means the client handled the URL, here by opening it with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/page"))
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://example.com/page", it.dataString)
        }

        // Google's OAuth page is refused with a toast, and nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://accounts.google.com/o/oauth2/auth"))
        assertNull(started.nextStartedActivity)
        assertEquals("Google OAuth diblokir. Gunakan native sign-in.", ShadowToast.getTextOfLatestToast())

        // No installed app matches this package, so the client opens the decoded
        // browser_fallback_url instead.
        val fallback = "intent://scan/#Intent;scheme=zxing;package=com.example.none;" +
            "S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fapp;end"
        assertTrue(client.shouldOverrideUrlLoading(webView, fallback))
        assertEquals("https://example.com/app", started.nextStartedActivity.dataString)

        // Non-web schemes such as tel: are handed to the system unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+62215550100"))
        assertEquals("tel:+62215550100", started.nextStartedActivity.dataString)

        // A Google token request that starts loading anyway is replaced by about:blank.
        client.onPageStarted(webView, "https://oauth2.googleapis.com/token", null)
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        assertEquals("Google login via WebView diblokir. Gunakan native sign-in.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dispatchedEventsReachThePageOnlyWhileTheScreenIsOpen() {
        val controller = launchApp()
        val webView = controller.get().webView()
        val context = controller.get().applicationContext

        FcmEventDispatcher.dispatch(context, "order_update", JSONObject().put("id", 7))
        // The call is guarded, so a page without the bridge or onNativeEvent ignores it; the
        // payload is written as compact JSON.
        assertEquals(
            "window.AndroidBridge && window.AndroidBridge.onNativeEvent && " +
                "window.AndroidBridge.onNativeEvent(\"order_update\", {\"id\":7});",
            webView.lastScript()
        )

        // After destroy the receiver is unregistered. lastScript still returns the earlier script,
        // so the test checks that after_close is absent, not that the result is null.
        controller.pause().stop().destroy()
        FcmEventDispatcher.dispatch(context, "after_close", JSONObject())
        assertFalse(webView.lastScript()!!.contains("after_close"))
    }

    @Test
    fun deepLinkLoadsOnLaunchAndOnNewIntent() {
        val controller = launchApp { putExtra("deeplink_url", "https://warehouse.id/chat?conversation_id=1") }
        val webView = controller.get().webView()
        assertEquals("https://warehouse.id/chat?conversation_id=1", shadowOf(webView).lastLoadedUrl)

        // newIntent reaches onNewIntent on the open activity instead of creating another one.
        controller.newIntent(Intent().putExtra("deeplink_url", "https://warehouse.id/dashboard"))
        assertEquals("https://warehouse.id/dashboard", shadowOf(webView).lastLoadedUrl)
    }

    @Suppress("DEPRECATION")
    @Test
    fun googleAuthPathStartsNativeSignInAndSendsTheResultToThePage() {
        val activity = launchApp().get()
        val webView = activity.webView()

        // The site's own Google auth path is taken over (true) and not loaded, so the home page
        // stays the last load.
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, "https://warehouse.id/auth/google"))
        assertEquals("https://warehouse.id/", shadowOf(webView).lastLoadedUrl)
        val signIn = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(signIn)

        // A status under this extra makes the sign-in result a failure, which shows the toast and
        // sends the page nothing.
        val cancelled = Intent().putExtra("googleSignInStatus", Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED))
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, cancelled)
        assertNull(webView.lastScript())
        assertEquals("Login Google gagal. Coba lagi.", ShadowToast.getTextOfLatestToast())

        val account = GoogleSignInAccount.zab(
            JSONObject().put("id", "42").put("tokenId", "id-token-123").put("email", "user@warehouse.id")
                .put("expirationTime", Long.MAX_VALUE / 1000).put("obfuscatedIdentifier", "obf")
                .put("grantedScopes", org.json.JSONArray().put("email")).toString()
        )
        // The account extra gives a successful result, whose token and email must appear in the
        // google_sign_in event.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        val script = webView.lastScript()!!
        assertTrue(script.contains("onNativeEvent(\"google_sign_in\""))
        assertTrue(script.contains("\"id_token\":\"id-token-123\""))
        assertTrue(script.contains("\"email\":\"user@warehouse.id\""))
    }

    @Test
    fun bridgeOpensAppSettingsAndForwardsPushToThePage() {
        val activity = launchApp().get()
        val webView = activity.webView()
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as AndroidBridge

        bridge.openSettings()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings screen opens on this app's own details page.
        assertEquals(Uri.parse("package:com.torretia.hybrid"), settings.data)

        bridge.pushNotification("{\"title\":\"Halo\"}")
        // The raw string is escaped into JSON.parse, so the page receives a parsed object; the
        // call is skipped when onNativePush is absent.
        assertEquals(
            "window.onNativePush && window.onNativePush(JSON.parse(\"{\\\"title\\\":\\\"Halo\\\"}\"));",
            webView.lastScript()
        )
    }
}
