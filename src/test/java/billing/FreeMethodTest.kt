/*
 * Tests the free-method dialog: which texts each type and source shows, what its OK button starts,
 * and which status its callback reports.
 */
package billing

import android.provider.Settings
import android.view.View

import com.future.launcher.edex.R
import indi.shinado.piping.bridge.IConfigBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FreeMethodTest : DialogTest() {
    private val statuses = ArrayList<IConfigBridge.Status>()

    /**
     * Every opened dialog appends its statuses to one shared list, so a test sees them in the
     * order they were reported.
     */
    private fun open(from: String, type: Int) = FreeMethodDialog(activity, from, type).withCallback { statuses.add(it) }.apply { show() }

    private fun clickAndIdle(d: FreeMethodDialog, id: Int) {
        d.findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun setDefaultOpensTheHomeSettings() {
        val d = open("store", FreeMethodDialog.getSetDefaultType())
        assertEquals(str(R.string.set_default_home), d.text(R.id.free_method_title))
        assertEquals(str(R.string.unlock_widget_for_free_set_default_home, str(R.string.app_name)), d.text(R.id.free_method_content))
        clickAndIdle(d, R.id.btn_ok)

        // OK on the set-default type records the request in app_configs, opens the home settings
        // and reports GO_EARN_POINTS. It also logs both the show and the OK with source store.
        assertTrue(activity.getSharedPreferences("app_configs", 0).getBoolean("default_launcher_requested", false))
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertEquals(listOf(IConfigBridge.Status.GO_EARN_POINTS), statuses)
        assertTrue(logged("P3_f event=set_default_show source=store"))
        assertTrue(logged("P3_f event=set_default_ok source=store"))
    }

    @Test
    fun cancelAndBackReportNone() {
        clickAndIdle(open("store", FreeMethodDialog.getSetDefaultType()), R.id.btn_cancel)
        open("store", FreeMethodDialog.getEarnPointsType()).onBackPressed()
        idle()
        // Cancel on one dialog and back on another each report NONE exactly once.
        assertEquals(listOf(IConfigBridge.Status.NONE, IConfigBridge.Status.NONE), statuses)
    }

    @Test
    fun earnPointsOpensTheStore() {
        // The config and applyTheme sources share the customization texts, while the store source
        // gets the widget texts.
        for (from in listOf("config", "applyTheme")) {
            open(from, FreeMethodDialog.getEarnPointsType()).apply {
                assertEquals(str(R.string.unlock_customization), text(R.id.free_method_title))
                assertEquals(str(R.string.unlock_customization_for_free_earn_points), text(R.id.free_method_content))
            }
        }
        val d = open("store", FreeMethodDialog.getEarnPointsType())
        assertEquals(str(R.string.unlock_widget), d.text(R.id.free_method_title))
        assertEquals(str(R.string.unlock_widget_for_free_earn_points), d.text(R.id.free_method_content))
        clickAndIdle(d, R.id.btn_ok)

        // OK on earn points makes an EarnPointDialog the newest shown dialog, logs its show line
        // and reports GO_EARN_POINTS.
        assertTrue((latest() as EarnPointDialog).isShowing)
        assertTrue(logged("EP4 event=f_store_free_show"))
        assertEquals(listOf(IConfigBridge.Status.GO_EARN_POINTS), statuses)
    }
}
