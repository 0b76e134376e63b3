/*
 * Each method writes one debug line through Logger under TAG, with key, event and source in a
 * fixed order, as in P3_f event=set_default_show source=store. The tests match these exact lines
 * through TAG.
 */
package com.ss.berris.analytics

import android.content.Context

import com.ss.common.Logger

/**
 * The app's event log: every event is one line under the "Analytics" tag.
 */
object Analytics {
    fun logEvent(context: Context, event: String) {
        Logger.d(TAG, event)
    }

    fun logKeyedEvent(context: Context, key: String, event: String) {
        Logger.d(TAG, "$key event=$event")
    }

    fun logSourcedEvent(context: Context, key: String, source: String, event: String) {
        Logger.d(TAG, "$key event=$event source=$source")
    }

    const val TAG = "Analytics"
}
