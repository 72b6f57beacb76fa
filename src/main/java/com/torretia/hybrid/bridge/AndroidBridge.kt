/*
 * Lets JavaScript in a WebView call into the app and lets native code push events back into that
 * page. Calls from the page either write to the log, open this app's system settings screen, or
 * become scripts that run on the WebView through evaluateJavascript. Those scripts are queued with
 * post, so they run on the WebView's own thread and not on the thread that made the call.
 */
package com.torretia.hybrid.bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

class AndroidBridge(
    private val context: Context,
    private val webView: WebView
) {

    @JavascriptInterface
    fun sendFcmToken(token: String) {
        // Only the first 12 and last 6 characters are logged, so the full token stays out of the
        // log.
        Log.d("AndroidBridge", "FCM token from web: ${token.take(12)}...${token.takeLast(6)}")
    }

    // Teruskan payload dari web ke window.onNativePush di halaman web.
    @JavascriptInterface
    fun pushNotification(payload: String) {
        Log.d("AndroidBridge", "Push to web: $payload")
        // JSONObject.quote turns the payload into a JS string literal, so JSON.parse reads it
        // instead of it being spliced in as code. Nothing is called when the page defines no
        // onNativePush.
        val script = "window.onNativePush && window.onNativePush(JSON.parse(${JSONObject.quote(payload)}));"
        webView.post { webView.evaluateJavascript(script, null) }
    }

    // Event geofence dari web, hanya dicatat ke log.
    @JavascriptInterface
    fun geofenceEvent(payload: String) {
        Log.d("AndroidBridge", "Geofence event from web: $payload")
    }

    // Panggilan internal dari Android code untuk kirim event/data ke web.
    fun dispatchNativeEvent(event: String, payload: JSONObject) {
        // The event name is quoted, but the payload's JSON text goes in as an object literal. The
        // call runs only if window.AndroidBridge.onNativeEvent exists.
        val script = "window.AndroidBridge && window.AndroidBridge.onNativeEvent && window.AndroidBridge.onNativeEvent(${JSONObject.quote(event)}, $payload);"
        webView.post { webView.evaluateJavascript(script, null) }
    }

    @JavascriptInterface
    fun openSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
