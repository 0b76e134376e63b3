/*
 * A base watch-ad dialog whose subclasses supply showDialog.
 */
package com.ss.berris.store

import android.app.Activity

import billing.WatchAdDialog
import com.ss.berris.impl.AppConfigs

/**
 * Asks for a rewarded video; the interstitial is its fallback.
 */
abstract class UnlockDialog(activity: Activity, from: String, val item: String) :
    WatchAdDialog(activity, from, false) {

    abstract fun showDialog()

    override fun onRewarded() {
        // Each reward adds 10 points to the stored total before the dialog closes, so three
        // rewards add 30.
        AppConfigs(activity).addPoints(REWARD_POINTS)
        dismiss()
    }

    companion object {
        const val REWARD_POINTS = 10
    }
}
