/*
 * Keeps counters and flags in the app_configs preferences file.
 */
package com.ss.berris.impl

import android.content.Context

class AppConfigs(context: Context) {
    private val prefs = context.getSharedPreferences("app_configs", Context.MODE_PRIVATE)

    fun setDefaultLauncherRequested(requested: Boolean) {
        prefs.edit().putBoolean("default_launcher_requested", requested).apply()
    }

    fun onWatchAdDialogCreated() {
        add(KEY_WATCH_AD_DIALOGS, 1)
    }

    fun addPoints(points: Int) {
        add(KEY_POINTS, points)
    }

    /**
     * Reads the stored count, or 0 if there is none, adds n and writes the sum back. With 5 points
     * stored, addPoints(10) leaves 15.
     */
    private fun add(key: String, n: Int) {
        prefs.edit().putInt(key, prefs.getInt(key, 0) + n).apply()
    }

    companion object {
        private const val KEY_WATCH_AD_DIALOGS = "watch_ad_dialogs"
        const val KEY_POINTS = "points"
    }
}
