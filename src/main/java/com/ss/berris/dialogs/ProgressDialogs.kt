/*
 * Builds a titled progress dialog and shows it at once.
 */
package com.ss.berris.dialogs

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog

object ProgressDialogs {
    /**
     * Shows a progress dialog that stays until the caller dismisses it.
     */
    fun create(activity: Activity, title: String, message: String): Dialog {
        return ProgressDialog(activity).apply {
            setTitle(title)
            setMessage(message)
            // Because it is not cancelable, back presses and outside taps leave it up, and only
            // dismissing the returned Dialog closes it.
            setCancelable(false)
            show()
        }
    }
}
