/*
 * Calls the app's FCM service and geofence receiver directly, as Play services would, and checks
 * what reaches the notification tray or the page. Posted notifications are read from the shadow
 * NotificationManager. Page events are read from the last script the launched activity's WebView
 * evaluated, so tests that expect events launch the app first to have a receiver listening.
 */
package com.torretia.hybrid

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import com.google.android.gms.common.internal.safeparcel.SafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.Geofence
import com.google.firebase.messaging.RemoteMessage
import com.torretia.hybrid.fcm.AppFirebaseMessagingService
import com.torretia.hybrid.geofence.GeofenceBroadcastReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** FCM and Play services are not here: these tests call the entry points as those hosts do. */
@RunWith(RobolectricTestRunner::class)
class HostEntryPointsTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Every notification posted so far in the test, read afresh on each access.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * A new service per call, so behaviour checked across two messages cannot rest on state held
     * in one instance.
     */
    private fun service() = Robolectric.buildService(AppFirebaseMessagingService::class.java).create().get()

    /**
     * Each pair becomes a top-level string in the Bundle, which RemoteMessage exposes as its data
     * map.
     */
    private fun receive(vararg data: Pair<String, String>) =
        service().onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))

    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    /**
     * The intent inside the notification's PendingIntent, which is what a tap would start.
     */
    private fun Notification.deeplink() = shadowOf(contentIntent).savedIntent

    @Test
    fun newTokenReachesThePage() {
        val webView = launchApp().get().webView()
        val messaging = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName)
        // Asserts that the manifest declares exactly one handler for FCM messages, and that it is
        // this service.
        assertEquals(AppFirebaseMessagingService::class.java.name, context.packageManager.queryIntentServices(messaging, 0).single().serviceInfo.name)
        service().onNewToken("token-abcdefghijklmnop")
        assertTrue(webView.lastScript()!!.contains("onNativeEvent(\"fcm_token\", {\"token\":\"token-abcdefghijklmnop\"})"))
    }

    @Test
    fun pushShowsOneNotificationPerConversationOpeningItsChat() {
        receive("title" to "Pesan baru", "body" to "Halo", "conversation_id" to "c1")
        receive("title" to "Pesan baru", "body" to "Apa kabar?", "conversation_id" to "c1")
        // The second message for c1 replaced the first instead of adding a second notification,
        // and it shows the newer body.
        val shown = notifications.single()
        assertEquals("Pesan baru", shown.text(Notification.EXTRA_TITLE))
        assertEquals("Apa kabar?", shown.text(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.e88_chatapp_logo, shown.smallIcon.resId)
        val open = shown.deeplink()
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        // With no url in the data, the link is built from conversation_id.
        assertEquals("https://app.example/chat?conversation_id=c1", open.getStringExtra("deeplink_url"))

        // With no "body", the text comes from "message", and "url" becomes the link unchanged; a
        // different conversation id adds a second notification.
        receive("message" to "Stok tersedia", "url" to "https://warehouse.id/dashboard", "conversation_id" to "c2")
        val fallback = notifications.single { it.text(Notification.EXTRA_TEXT) == "Stok tersedia" }
        // With no title in the data, the default title is used.
        assertEquals("Notifikasi", fallback.text(Notification.EXTRA_TITLE))
        assertEquals("https://warehouse.id/dashboard", fallback.deeplink().getStringExtra("deeplink_url"))
    }

    @Test
    fun pushWithBlankTitleAndBodyShowsNothing() {
        // A blank title and no body mean nothing to show, even when other data is present.
        receive("title" to " ", "type" to "sync")
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun geofenceTransitionReachesThePageAndErrorsOrOtherIntentsDoNot() {
        val webView = launchApp().get().webView()
        val fences = listOf("a", "b").map {
            val fence = Geofence.Builder().setRequestId(it).setCircularRegion(-6.2, 106.8, 100f)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()
            // Each fence is serialized to bytes because the receiver reads the geofence_list extra
            // in that form.
            SafeParcelableSerializer.serializeToBytes(fence as SafeParcelable)
        }
        val location = Location("gps").apply { latitude = -6.2; longitude = 106.8; accuracy = 12f }
        // Builds a fresh intent per call, since putExtra changes the intent it is called on.
        fun transition() = Intent()
            .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
            .putExtra("com.google.android.location.intent.extra.geofence_list", ArrayList(fences))
            .putExtra("com.google.android.location.intent.extra.triggering_location", location)

        // An error code or an unrelated action must not reach the page, so no script has run yet.
        GeofenceBroadcastReceiver().onReceive(context, transition().putExtra("gms_error_code", 1000))
        GeofenceBroadcastReceiver().onReceive(context, Intent("com.example.OTHER"))
        assertNull(webView.lastScript())

        // getReceiverInfo throws when the receiver is not declared in the manifest, so this line
        // checks that declaration.
        context.packageManager.getReceiverInfo(ComponentName(context, GeofenceBroadcastReceiver::class.java), 0)
        GeofenceBroadcastReceiver().onReceive(context, transition())
        val script = webView.lastScript()!!
        // Request ids are joined as "a,b". The match stops at 12, so the accuracy may be written
        // as 12 or 12.0, and more fields may follow.
        assertTrue(script.contains("onNativeEvent(\"geofence\", {\"event\":\"enter\",\"geofence_ids\":\"a,b\",\"lat\":-6.2,\"lng\":106.8,\"accuracy\":12"))
    }
}
