/*
 * Turns a geofencing intent from Play services location into a local "geofence" event sent through
 * FcmEventDispatcher. Intents that are not geofencing events, or that carry an error, stop here,
 * with at most a log line.
 */
package com.torretia.hybrid.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.torretia.hybrid.fcm.FcmEventDispatcher
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import org.json.JSONObject

class GeofenceBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // When the intent yields no geofencing event, nothing happens.
        val event = GeofencingEvent.fromIntent(intent) ?: return

        if (event.hasError()) {
            Log.e("Geofence", "Error: ${event.errorCode}")
            return
        }

        val eventName = when (event.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> "enter"
            Geofence.GEOFENCE_TRANSITION_EXIT -> "exit"
            Geofence.GEOFENCE_TRANSITION_DWELL -> "dwell"
            else -> "unknown"
        }

        // Request ids are joined into one string, for example "home,office". With no triggering
        // geofences it is "".
        val ids = event.triggeringGeofences?.joinToString(",") { it.requestId } ?: ""
        val loc = event.triggeringLocation

        val payload = JSONObject().apply {
            put("event", eventName)
            put("geofence_ids", ids)
            // With no triggering location these values are null, and JSONObject.put with null
            // removes the key. The payload then has no lat, lng or accuracy.
            put("lat", loc?.latitude)
            put("lng", loc?.longitude)
            put("accuracy", loc?.accuracy)
            // This is when the receiver handled the event, in epoch milliseconds, not the time of
            // the transition itself.
            put("occurred_at", System.currentTimeMillis())
        }

        FcmEventDispatcher.dispatch(context, "geofence", payload)
        Log.d("Geofence", "Event: $payload")
    }
}
