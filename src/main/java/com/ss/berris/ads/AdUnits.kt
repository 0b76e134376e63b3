/*
 * Maps ad type codes to unit ids built from the package name.
 */
package com.ss.berris.ads

import android.content.Context

object AdUnits {
    private const val TYPE_INTERSTITIAL = 1
    private const val TYPE_REWARD_VIDEO = 2

    fun getInterstitialType() = TYPE_INTERSTITIAL

    fun getRewardVideoType() = TYPE_REWARD_VIDEO

    /**
     * The ad network's unit id of this app for the ad type.
     */
    fun getAdUnitId(context: Context, type: Int): String {
        // Every type except reward video maps to interstitial: for package p, type 2 gives
        // p/reward_video and type 7 gives p/interstitial.
        val unit = if (type == TYPE_REWARD_VIDEO) "reward_video" else "interstitial"
        return "${context.packageName}/$unit"
    }
}
