/*
 * Application subclass that only logs a debug message when the process starts.
 */
package com.torretia.hybrid

import android.app.Application
import android.util.Log

class HybridApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Log.d("HybridApp", "App started")
    }
}
