/*
 * Stores one signed-in user as four entries in the user preferences file.
 */
package indi.shinado.piping.account

import android.content.Context

/**
 * Keeps the signed-in user.
 */
class UserManager(context: Context) {
    private val prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE)

    fun getUser(): UserInfo? {
        // The id decides whether a user exists: without it, getUser returns null whatever the
        // other entries hold.
        val id = prefs.getString(KEY_ID, null) ?: return null
        return UserInfo(id, prefs.getString(KEY_NAME, "")!!,
                prefs.getBoolean(KEY_PREMIUM, false), prefs.getBoolean(KEY_VIP, false))
    }

    fun setUser(user: UserInfo) {
        // All four entries go in one edit, so getUser reads them as a set, and apply updates the
        // in-memory values at once.
        prefs.edit()
                .putString(KEY_ID, user.id)
                .putString(KEY_NAME, user.nickName)
                .putBoolean(KEY_PREMIUM, user.isPremium)
                .putBoolean(KEY_VIP, user.isVIPPremium)
                .apply()
    }

    companion object {
        private const val KEY_ID = "id"
        private const val KEY_NAME = "nickName"
        private const val KEY_PREMIUM = "isPremium"
        private const val KEY_VIP = "isVIPPremium"
    }
}
