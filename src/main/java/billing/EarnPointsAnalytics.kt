/*
 * Sends earn-points events through Analytics.logKeyedEvent, always under the fixed key "EP4".
 */
package billing

import android.content.Context

import com.ss.berris.analytics.Analytics

class EarnPointsAnalytics {
    companion object {
        fun trackEvent(context: Context, event: String) {
            Analytics.logKeyedEvent(context, "EP4", event)
        }
    }
}
