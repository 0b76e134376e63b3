/*
 * Defines rewarded video: load gets the activity, ad id and listener at once, show needs nothing,
 * and the listener receives every stage from loading through the reward amount and failure codes.
 */
package com.ss.common.ads

import android.app.Activity

interface RewardVideoProvider {
    fun load(activity: Activity, adId: String, listener: RewardVideoListener)

    fun show()

    fun destroy(activity: Activity)
}

interface RewardVideoListener {
    fun onRewardedVideoAdLoaded()

    fun onRewardedVideoAdOpened()

    fun onRewardedVideoStarted()

    fun onRewardedVideoAdClosed()

    fun onRewarded(nRewardAmount: Int)

    fun onRewardedVideoAdLeftApplication()

    fun onRewardedVideoAdFailedToLoad(errorCode: Int)

    fun onRewardedVideoCompleted()
}
