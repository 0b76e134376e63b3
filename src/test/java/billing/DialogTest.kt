/*
 * Base for the dialog tests. Before each test it builds a fresh Activity, sets AppStore.pays
 * false, clears the next order id, turns both ad fills on, and clears the server config values so
 * RemoteConfig serves its defaults. It also posts a non-premium event. After each test it
 * dismisses every shown dialog. The helpers run queued main-thread work, fetch the newest dialog,
 * format strings, read texts and match logged analytics lines.
 */
package billing

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.widget.TextView

import adnetwork.AdNetwork
import appstore.AppStore
import com.ss.berris.analytics.Analytics
import com.ss.berris.events.PremiumChangedEvent
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import remoteconfig.ConfigServer

/**
 * A plain Activity that opens the dialogs, with the stand-ins set back to their defaults.
 */
@RunWith(RobolectricTestRunner::class)
abstract class DialogTest {
    lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppStore.pays = false
        AppStore.nextOrderId = null
        AdNetwork.interstitialFill = true
        AdNetwork.rewardVideoFill = true
        ConfigServer.values.clear()
        EventBus.getDefault().post(PremiumChangedEvent(false))
    }

    /** Dismissed dialogs leave the EventBus, so no later test's event reaches them. */
    @After
    fun tearDown() {
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
    }

    /**
     * Work posted to the main looper runs only when this is called, so tests call it after clicks.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun latest(): Dialog = ShadowDialog.getLatestDialog()

    fun str(id: Int, vararg args: Any): String = activity.getString(id, *args)

    fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Matches only whole lines, such as AD event=filled_1.
     */
    fun logged(line: String) = ShadowLog.getLogsForTag(Analytics.TAG).any { it.msg == line }
}
