/*
 * Sends the user to the system screen for choosing the default home app, and the tests check the
 * action of the started intent.
 */
package com.ss.berris.home

import android.app.Activity
import android.content.Intent
import android.provider.Settings

class DefaultHomeHelper(val activity: Activity) {
    /**
     * Opens the system's home-app settings, where the user picks this launcher.
     */
    fun setDefault() {
        activity.startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
    }
}
