/*
 * Handles Firebase Cloud Messaging callbacks. A new token is broadcast locally as an fcm_token
 * event. An incoming message is logged and, if it has a title or body, posted as a system
 * notification that opens MainActivity. Title and body are taken first from the notification part
 * and then from data keys. The data map also supplies the deep link, the notification id and the
 * intent extras. The channel is created again before every post, because posting on Android O and
 * later needs an existing channel.
 */
package com.torretia.hybrid.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.torretia.hybrid.MainActivity
import com.torretia.hybrid.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

class AppFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * The same id is used by createChannel and the notification builder, so the two must
         * match.
         */
        const val CHANNEL_ID = "chat_fcm_default"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("FCM", "New token (masked): ${token.take(12)}...${token.takeLast(6)}")
        // Sent through FcmEventDispatcher, so any registered local listener gets the full,
        // unmasked token.
        FcmEventDispatcher.dispatch(this, "fcm_token", JSONObject().put("token", token))
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val payload = JSONObject()
        // Only data entries are copied. Here the payload is used just for logging.
        message.data.forEach { (k, v) -> payload.put(k, v) }
        val eventName = if (message.notification != null) "notification" else "data"
        val hasNotification = message.notification != null

        Log.d("FCM", "onMessageReceived event=$eventName data=$payload notif=$hasNotification")
        val msgType = message.data["type"]
        val conversationId = message.data["conversation_id"]
        val messageId = message.data["message_id"]
        Log.d("FCM_FLOW", "FCM_RECEIVED type=$msgType conv=$conversationId msg=$messageId")
        // This is only a log line: no event is dispatched for received messages.
        Log.d("FCM_FLOW", "FCM_DISPATCH_SKIPPED foreground_nav_disabled event=$eventName")

        val title = message.notification?.title
            ?: message.data["title"]
            ?: ""
        // Falls back to data "body" and then "message". For example, a data-only message with just
        // message="hi" gets body "hi" and an empty title.
        val body = message.notification?.body
            ?: message.data["body"]
            ?: message.data["message"]
            ?: ""

        // A message with neither a title nor a body posts no notification.
        if (title.isNotBlank() || body.isNotBlank()) {
            showNotification(title, body, message.data)
        }
    }

    private fun showNotification(title: String, body: String, data: Map<String, String>) {
        createChannel()
        // An explicit url wins. Otherwise a chat link is built from conversation_id, and with
        // neither the url is null.
        val url = data["url"]
            ?: data["conversation_id"]?.let { "https://app.example/chat?conversation_id=$it" }

        // The hash of conversation_id is used as the id, so a newer message in the same
        // conversation replaces the earlier notification. Without a conversation_id, the current
        // time cut down to an Int is used.
        val notifId = data["conversation_id"]?.hashCode() ?: System.currentTimeMillis().toInt()

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("deeplink_url", url)
            putExtra("conversation_id", data["conversation_id"])
            putExtra("fcm_type", data["type"])
            putExtra("notification_id", notifId)
        }
        val pending = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.e88_chatapp_logo)
            .setContentTitle(title.ifBlank { "Notifikasi" })
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)

        NotificationManagerCompat.from(this).notify(notifId, builder.build())
    }

    private fun createChannel() {
        // Channels exist only from API 26. Calling create again with the same id does not make a
        // duplicate channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Chat Notifications",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "General notifications"
            }
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }
    }
}
