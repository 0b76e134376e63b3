/*
 * Chooses the ad network implementations behind the two provider interfaces, creating a new object
 * on every call.
 */
package com.ss.common.ads

import adnetwork.NetworkInterstitial
import adnetwork.NetworkRewardVideo

object AdProviders {
    fun createRewardVideo(): RewardVideoProvider = NetworkRewardVideo()

    fun createInterstitial(): InterstitialProvider = NetworkInterstitial()
}
