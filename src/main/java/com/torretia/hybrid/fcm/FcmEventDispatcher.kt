/*
 * Carries events inside the app process with LocalBroadcastManager. dispatch puts an event name
 * and a JSON payload string into an intent with one fixed action. register wraps a listener in a
 * receiver filtered on that action. The caller must keep the receiver that register returns and
 * pass it to unregister, or the listener stays registered.
 */
package com.torretia.hybrid.fcm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.json.JSONObject

object FcmEventDispatcher {

    private const val ACTION_EVENT = "com.torretia.hybrid.FCM_EVENT"
    private const val EXTRA_EVENT = "event"
    private const val EXTRA_PAYLOAD = "payload"

    fun dispatch(context: Context, event: String, payload: JSONObject) {
        val intent = Intent(ACTION_EVENT).apply {
            putExtra(EXTRA_EVENT, event)
            // The payload is sent as a string, and listeners get it without parsing.
            putExtra(EXTRA_PAYLOAD, payload.toString())
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun register(context: Context, listener: (event: String, payload: String) -> Unit): BroadcastReceiver {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent == null) return
                // An intent without an event name is dropped, and a missing payload becomes "{}".
                val event = intent.getStringExtra(EXTRA_EVENT) ?: return
                val payload = intent.getStringExtra(EXTRA_PAYLOAD) ?: "{}"
                listener(event, payload)
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(
            receiver,
            IntentFilter(ACTION_EVENT)
        )
        return receiver
    }

    fun unregister(context: Context, receiver: BroadcastReceiver?) {
        if (receiver == null) return
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }
}
