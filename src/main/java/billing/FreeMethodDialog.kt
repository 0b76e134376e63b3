/*
 * Dialog offering a free unlock, either by making the app the default home or by earning points in
 * the store, with type choosing which. The constructor builds the whole UI and logs a show event.
 * OK runs the chosen action, sets status to GO_EARN_POINTS and dismisses, while cancel only
 * dismisses. The dismiss listener passes the final status to the callback from withCallback, so
 * callers learn whether the user accepted.
 */
package billing

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.TextView

import com.future.launcher.edex.R
import com.ss.berris.home.DefaultHomeHelper
import com.ss.berris.impl.AppConfigs
import com.ss.berris.store.Store

import indi.shinado.piping.bridge.IConfigBridge

class FreeMethodDialog(
        activity: Activity,
        val from: String,
        val type: Int
) : Dialog(activity, R.style.MGDialog) {

    /**
     * The type constants are private, so callers reach them only through these getters.
     */
    companion object {
        private val TYPE_SET_DEFAULT = 0
        private val TYPE_EARN_POINTS = 1

        fun getSetDefaultType() = TYPE_SET_DEFAULT

        fun getEarnPointsType() = TYPE_EARN_POINTS
    }

    /**
     * Stays NONE unless OK is pressed, so cancel and every other way of dismissing report NONE.
     */
    private var status: IConfigBridge.Status = IConfigBridge.Status.NONE

    //默认什么都不做
    private var onStatusChanged: (IConfigBridge.Status) -> Unit = {}

    /**
     * Every type except 0 counts as earn points. For example, type 1 yields events such as
     * "earn_points_show" and "earn_points_ok".
     */
    private val trackingKey get() = if (type == TYPE_SET_DEFAULT) "set_default" else "earn_points"

    init {
        setContentView(R.layout.dialog_free_method)
        RewardAnalytics.trackFromEvent(activity, from, "${trackingKey}_show")

        if (type == TYPE_SET_DEFAULT) {
            findViewById<TextView>(R.id.free_method_content).apply {
                text = activity.getString(R.string.unlock_widget_for_free_set_default_home, activity.getString(R.string.app_name))
            }
        } else if (from == "config" || from == "applyTheme") {
            findViewById<TextView>(R.id.free_method_title).apply { setText(R.string.unlock_customization) }
            findViewById<TextView>(R.id.free_method_content).apply { setText(R.string.unlock_customization_for_free_earn_points) }
        } else {
            findViewById<TextView>(R.id.free_method_title).apply { setText(R.string.unlock_widget) }
            findViewById<TextView>(R.id.free_method_content).apply { setText(R.string.unlock_widget_for_free_earn_points) }
        }

        findViewById<View>(R.id.btn_ok).setOnClickListener {
            RewardAnalytics.trackFromEvent(activity, from, "${trackingKey}_ok")
            if (type == TYPE_SET_DEFAULT) {
                AppConfigs(activity).setDefaultLauncherRequested(true)
                DefaultHomeHelper(activity).setDefault()
            } else {
                Store.open(activity, "${from}_free")
            }
            // Set before dismiss() so that the dismiss listener reports the accepted state.
            status = IConfigBridge.Status.GO_EARN_POINTS
            dismiss()
        }
        findViewById<View>(R.id.btn_cancel).setOnClickListener {
            RewardAnalytics.trackFromEvent(activity, from, "${trackingKey}_cancel")
            dismiss()
        }

        // A Dialog holds only one dismiss listener, so a caller that sets its own would replace
        // this status report.
        setOnDismissListener {
            onStatusChanged.invoke(status)
        }
    }

    /**
     * Replaces the no-op default and returns the dialog for chaining. It must be set before
     * dismissal to receive the status.
     */
    fun withCallback(callback: (IConfigBridge.Status) -> Unit): FreeMethodDialog {
        onStatusChanged = callback
        return this
    }
}
