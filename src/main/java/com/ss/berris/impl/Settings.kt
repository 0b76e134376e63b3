/*
 * Stores settings in the settings preferences file and derives the promotion window and the
 * premium state from stored data.
 */
package com.ss.berris.impl

import android.content.Context

import indi.shinado.piping.account.UserManager

class Settings(val context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun setPending(pending: Boolean) {
        prefs.edit().putBoolean("pending", pending).apply()
    }

    /**
     * The time of the first call, kept from then on.
     */
    fun getStartTime(): Long {
        // Only the first call writes the current time. Later calls find the key and return that
        // same value, so the promotion window stays fixed.
        if (!prefs.contains(KEY_START_TIME)) {
            prefs.edit().putLong(KEY_START_TIME, System.currentTimeMillis()).apply()
        }
        return prefs.getLong(KEY_START_TIME, 0)
    }

    fun isPremiumNow(): Boolean {
        val user = UserManager(context).getUser() ?: return false
        // With no stored user the result is not premium, and either premium flag makes it true.
        return user.isPremium || user.isVIPPremium
    }

    /**
     * The limited-time offer ends a day after the start time.
     */
    fun getPromotionEndTime(): Long = getStartTime() + PROMOTION_DURATION

    fun getOriginal(): String? = prefs.getString("original", null)

    companion object {
        const val KEY_START_TIME = "start_time"
        // This is 86,400,000 ms, so a start of 1,000 ends at 86,401,000.
        const val PROMOTION_DURATION = 24 * 60 * 60 * 1000L
    }
}
