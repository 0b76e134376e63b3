/*
 * Defines interstitial ads: only setup takes the activity and ad id, while load and show report
 * back through listeners, several of which receive the provider itself.
 */
package com.ss.common.ads

import android.app.Activity

interface InterstitialProvider {
    fun setup(activity: Activity, adId: String)

    fun load(listener: LoadListener)

    fun show(listener: ShowListener)

    fun destroy()

    interface LoadListener {
        fun onAdLoaded(ad: InterstitialProvider)

        fun onAdError(msg: String)
    }

    interface ShowListener {
        fun onAdClicked(ad: InterstitialProvider)

        fun onAdClosed()

        fun onAdShown(ad: InterstitialProvider)
    }
}
