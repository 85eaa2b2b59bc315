/*
 * Application class that triggers Hilt's app-wide component and initializes MapLibre once per
 * process.
 */
package com.lorsaza.app

import android.app.Application
import dagger.hilt.android.HiltAndroidApp
import org.maplibre.android.MapLibre

@HiltAndroidApp(Application::class)
class OmbApp : Hilt_OmbApp() {
    override fun onCreate() {
        super.onCreate()
        // Initialize MapLibre
        MapLibre.getInstance(this)
    }
}
