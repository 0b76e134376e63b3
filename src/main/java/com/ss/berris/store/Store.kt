/*
 * Opens the earn-points dialog and passes the caller's source on to it.
 */
package com.ss.berris.store

import android.app.Activity

import billing.EarnPointDialog

object Store {
    /**
     * The store's earn-points entry.
     */
    fun open(activity: Activity, from: String) {
        EarnPointDialog(activity, from).showDialog()
    }
}
