/*
 * Logs each stage of an ad's life under the key AD, with the ad type appended to the stage name.
 * For example, logFilled(1) becomes the line AD event=filled_1, and logError(2, msg) puts the
 * message before the type.
 */
package com.ss.berris.analytics

import android.content.Context

class AdAnalytics(val context: Context) {
    fun logRequest(adType: Int) = log("request", adType)

    fun logFilled(adType: Int) = log("filled", adType)

    fun logLoaded(adType: Int) = log("loaded", adType)

    fun logClick(adType: Int) = log("click", adType)

    fun logImpression(adType: Int) = log("impression", adType)

    fun logError(adType: Int, msg: String) = log("error_$msg", adType)

    private fun log(step: String, adType: Int) {
        Analytics.logKeyedEvent(context, "AD", "${step}_$adType")
    }
}
