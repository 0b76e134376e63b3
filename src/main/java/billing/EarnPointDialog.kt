/*
 * Dialog built on UnlockDialog that logs an "f_<from>_show" event, shows the earn-points layout,
 * and starts the inherited loadAd when its button is tapped.
 */
package billing

import android.app.Activity
import android.view.View

import com.future.launcher.edex.R
import com.ss.berris.store.UnlockDialog

class EarnPointDialog(activity: Activity, from: String) : UnlockDialog(activity, from, "") {

    override fun showDialog() {
        EarnPointsAnalytics.trackEvent(activity, "f_${from}_show")
        setContentView(R.layout.dialog_earn_point_to_unlock)
        findViewById<View>(R.id.btn_earn_points).setOnClickListener {
            loadAd()
        }
        show()
    }
}
