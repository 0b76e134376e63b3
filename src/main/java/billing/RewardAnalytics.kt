/*
 * Thin wrappers that log reward events through Analytics under fixed "P3" prefixes, either keyed,
 * tagged with a source, or as a plain event name.
 */
package billing

import android.content.Context

import com.ss.berris.analytics.Analytics

class RewardAnalytics {
    companion object {
        fun trackEvent(context: Context, event: String) {
            Analytics.logKeyedEvent(context, "P3_", event)
        }

        fun trackFromEvent(context: Context, from: String, event: String) {
            Analytics.logSourcedEvent(context, "P3_f", from, event)
        }

        /**
         * The type is built into the event name, so type 2 logs "P3_cancel_2".
         */
        fun trackCancel(context: Context, type: Int) {
            Analytics.logEvent(context, "P3_cancel_$type")
        }
    }
}
