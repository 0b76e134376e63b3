package com.ss.berris.analytics

import android.content.Context

class AdAnalytics(val context: Context) {
    fun logRequest(requestId: Int) = log("request", requestId)

    fun logFilled(requestId: Int) = log("filled", requestId)

    fun logLoaded(requestId: Int) = log("loaded", requestId)

    fun logClick(requestId: Int) = log("click", requestId)

    fun logImpression(requestId: Int) = log("impression", requestId)

    fun logError(requestId: Int, msg: String) = log("error_$msg", requestId)

    private fun log(step: String, requestId: Int) {
        Analytics.logKeyedEvent(context, "AD", "${step}_$requestId")
    }
}
