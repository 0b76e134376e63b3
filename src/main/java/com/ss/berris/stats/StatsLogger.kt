/*
 * Forwards to Analytics, so logValue(c, "E", "k", "v") logs the line E event=k=v.
 */
package com.ss.berris.stats

import android.content.Context

import com.ss.berris.analytics.Analytics

object StatsLogger {
    fun logValue(context: Context, event: String, key: String, value: String) {
        Analytics.logKeyedEvent(context, event, "$key=$value")
    }

    fun logEvent(context: Context, event: String) {
        Analytics.logEvent(context, event)
    }
}
