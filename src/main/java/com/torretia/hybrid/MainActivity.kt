/*
 * Shows the site in a full-screen WebView and links it to native code both ways. The page calls in
 * through AndroidBridge, and FCM events and Google sign-in results go back to it through
 * bridge.dispatchNativeEvent. A Google login caught by the routing client goes to
 * startGoogleSignIn, and its result comes back in onActivityResult. The event receiver registered
 * in onCreate is kept until onDestroy, so events stop reaching the page once the screen is gone.
 */
package com.torretia.hybrid

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.torretia.hybrid.bridge.AndroidBridge
import com.torretia.hybrid.fcm.FcmEventDispatcher
import com.torretia.hybrid.web.SslIgnoringWebViewClient
import org.json.JSONObject

/**
 * The start screen: a WebView on the site with the bridge, the routing client, native Google
 * sign-in and the in-process events joined to it. Notifications open it with "deeplink_url".
 */
class MainActivity : Activity() {

    /**
     * Request codes only need to differ from each other; onActivityResult uses RC_GOOGLE_SIGN_IN
     * to pick out the sign-in result.
     */
    companion object {
        private const val RC_GOOGLE_SIGN_IN = 9001
        private const val RC_NOTIFICATIONS = 9002
    }

    private lateinit var webView: WebView
    private lateinit var bridge: AndroidBridge
    /**
     * Null until onCreate registers it; onDestroy passes it back to FcmEventDispatcher.
     */
    private var eventReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        bridge = AndroidBridge(this, webView)
        // This name is the global the page sees as window.AndroidBridge, which the dispatched
        // scripts check for before calling it.
        webView.addJavascriptInterface(bridge, "AndroidBridge")
        // Only the provider "google" starts native sign-in; any other provider the client reports
        // is dropped.
        webView.webViewClient = SslIgnoringWebViewClient(
            onOAuthLogin = { provider, _ -> if (provider == "google") startGoogleSignIn() }
        )

        // Each event's payload is turned into a JSONObject and forwarded to the page.
        eventReceiver = FcmEventDispatcher.register(this) { event, payload ->
            bridge.dispatchNativeEvent(event, JSONObject(payload))
        }

        // POST_NOTIFICATIONS is requested only from API 33, and the page loads without waiting for
        // the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), RC_NOTIFICATIONS)
        }

        // A launch from a notification opens its deep link; otherwise the home_url resource is
        // loaded.
        webView.loadUrl(intent.getStringExtra("deeplink_url") ?: getString(R.string.home_url))
    }

    // A notification tapped while this screen is open arrives here (launchMode singleTop).
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without the extra leaves the current page as it is.
        intent.getStringExtra("deeplink_url")?.let { webView.loadUrl(it) }
    }

    private fun startGoogleSignIn() {
        // requestIdToken makes the account carry the ID token sent to the page, and requestEmail
        // its email.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.google_web_client_id))
            .requestEmail()
            .build()
        startActivityForResult(GoogleSignIn.getClient(this, options).signInIntent, RC_GOOGLE_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != RC_GOOGLE_SIGN_IN) return
        try {
            // getResult throws ApiException when sign-in fails or is cancelled, so the page hears
            // only of a success. With org.json, a null token or email removes that key instead of
            // storing null.
            val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
            bridge.dispatchNativeEvent(
                "google_sign_in",
                JSONObject().put("id_token", account.idToken).put("email", account.email)
            )
        } catch (e: ApiException) {
            Log.e("OAUTH_FLOW", "GOOGLE_NATIVE_SIGN_IN_FAILED status=${e.statusCode}")
            Toast.makeText(this, "Login Google gagal. Coba lagi.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        // Unregistering before super stops later dispatches from reaching this destroyed WebView.
        FcmEventDispatcher.unregister(this, eventReceiver)
        super.onDestroy()
    }
}
