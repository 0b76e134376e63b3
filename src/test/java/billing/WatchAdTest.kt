/*
 * Tests, under Robolectric, how earning points by watching an ad turns each ad outcome into
 * points, a closed earn-point dialog, toasts and log lines. Each test sets the stub ad network's
 * fill flags, then earnPoints opens the earn-point dialog and clicks its button. The test then
 * moves the main looper clock and closes the ad at a chosen moment. The stub rewards a video only
 * after AdNetwork.PLAY_TIME of looper time, so when the ad is closed decides whether points are
 * earned. Points are read back from the "app_configs" preferences.
 */
package billing

import android.app.AlertDialog
import android.view.View

import adnetwork.AdNetwork
import com.future.launcher.edex.R
import com.ss.berris.impl.AppConfigs
import com.ss.berris.store.UnlockDialog
import config.RemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import remoteconfig.ConfigServer
import java.util.concurrent.TimeUnit

class WatchAdTest : DialogTest() {

    /**
     * The stub answers ad loads by posting to the main looper, so the ad only appears once the
     * looper runs.
     */
    private fun earnPoints(): EarnPointDialog {
        val d = EarnPointDialog(activity, "store")
        d.showDialog()
        d.findViewById<View>(R.id.btn_earn_points).performClick()
        idle()
        return d
    }

    /**
     * Defaults to 0, so a test that earns nothing reads 0.
     */
    private fun points() = activity.getSharedPreferences("app_configs", 0).getInt(AppConfigs.KEY_POINTS, 0)

    /**
     * Matches a whole message under the WatchAdDialog tag, not a substring.
     */
    private fun watchAdLogged(msg: String) = ShadowLog.getLogsForTag("WatchAdDialog").any { it.msg == msg }

    @Test
    fun watchedVideoIsRewardedOnClose() {
        val d = earnPoints()
        val ad = latest()
        // Identity check: the shown ad is a separate dialog from the earn-point dialog.
        assertTrue(ad !== d && ad.isShowing)
        // The full play time runs the stub's delayed reward before the ad is closed.
        ShadowLooper.idleMainLooper(AdNetwork.PLAY_TIME, TimeUnit.MILLISECONDS)
        ad.dismiss()
        idle()

        assertEquals(UnlockDialog.REWARD_POINTS, points())
        assertFalse(d.isShowing)
        assertTrue(d.rewardTime > 0)
        assertTrue(logged("EP4 event=f_store_getR"))
    }

    @Test
    fun videoClosedEarlyIsNotRewarded() {
        val d = earnPoints()
        // Half the play time, 7,500 of 15,000 ms, leaves the reward pending. Closing the ad
        // removes it, so the later full PLAY_TIME of idling shows it never fires.
        ShadowLooper.idleMainLooper(AdNetwork.PLAY_TIME / 2, TimeUnit.MILLISECONDS)
        latest().dismiss()
        ShadowLooper.idleMainLooper(AdNetwork.PLAY_TIME, TimeUnit.MILLISECONDS)

        assertEquals(0, points())
        assertTrue(d.isShowing)
        assertTrue(watchAdLogged("onNotRewarded"))
    }

    @Test
    fun interstitialIsTheFallbackAndRewardsOnClose() {
        // The reward video load now answers NO_FILL, so an interstitial is expected in its place.
        // An interstitial has no play time, so closing it at once still rewards.
        AdNetwork.rewardVideoFill = false
        val d = earnPoints()
        assertTrue(d.hasLoadedAd)
        latest().dismiss()
        idle()

        assertEquals(UnlockDialog.REWARD_POINTS, points())
        assertFalse(d.isShowing)
        assertTrue(logged("EP4 event=f_store_reF"))
        assertTrue(logged("AD event=impression_1"))
    }

    @Test
    fun adErrorShowsTheCampaignOrReportsTheFailure() {
        AdNetwork.rewardVideoFill = false
        AdNetwork.interstitialFill = false
        var d = earnPoints()
        assertEquals(str(R.string.failed), ShadowToast.getTextOfLatestToast())
        assertFalse(d.isShowing)
        assertTrue(watchAdLogged("onAdLoadFailed"))
        assertFalse(watchAdLogged("onCampaignDisplayed"))

        // Clearing the log keeps the first round's onAdLoadFailed from passing the second round's
        // checks.
        ShadowLog.clear()
        // With these values, a failed load is expected to show the campaign instead of the failure
        // toast; its url is what the last assertion expects to open.
        ConfigServer.values[RemoteConfig.keyShowCampaignOnAdError()] = "true"
        ConfigServer.values[RemoteConfig.keyRewardCampaign()] =
                """{"id":"c1","title":"Try our clock","message":"A clock widget","action":"Get it","url":"https://clock.example"}"""
        d = earnPoints()
        assertFalse(d.isShowing)
        assertTrue(watchAdLogged("onCampaignDisplayed"))
        assertFalse(watchAdLogged("onAdLoadFailed"))
        val campaign = latest() as AlertDialog
        campaign.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("https://clock.example", shadowOf(activity).nextStartedActivity.dataString)
    }
}
