package com.torretia.hybrid

import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start example, run by README's start command: Robolectric plays Android, creates the
 * manifest's application and opens the launcher activity, with -Ddeeplink_url as a
 * notification's deep link when given. Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        val deeplink = System.getProperty("deeplink_url")
        val activity = launchApp { deeplink?.let { putExtra("deeplink_url", it) } }.get()
        val webView: WebView = activity.webView()
        println("Application: ${RuntimeEnvironment.getApplication().javaClass.name}")
        println("Activity: ${activity.javaClass.name}")
        println("WebView loaded: ${shadowOf(webView).lastLoadedUrl}")
        println("JavaScript interface: window.AndroidBridge -> ${shadowOf(webView).getJavascriptInterface("AndroidBridge")?.javaClass?.name}")
    }
}
