/*
 * Base dialog that loads an ad and shows it at once, then tells subclasses through open hooks
 * whether the user earned a reward. loadAd picks the reward video or the interstitial path from
 * useInterstitial. A reward video that fails to load falls back to the interstitial path. An
 * interstitial error may show a campaign and always dismisses the dialog. Both paths disable the
 * earn button and show progress while loading, log steps through EarnPointsAnalytics keyed by
 * from, and record rewardTime, and dismiss releases both ad objects.
 */
package billing

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.Toast

import com.future.launcher.edex.R
import com.ss.berris.ads.AdUnits
import com.ss.berris.analytics.AdAnalytics
import com.ss.berris.impl.AppConfigs
import com.ss.berris.market.CampaignDisplayer
import com.ss.berris.market.CampaignLoader
import com.ss.common.Logger
import com.ss.common.ads.AdProviders
import com.ss.common.ads.InterstitialProvider
import com.ss.common.ads.RewardVideoListener

import config.RemoteConfig

/**
 * 看广告的dialog
 */
abstract class WatchAdDialog(val activity: Activity, val from: String,
                             val useInterstitial: Boolean) : Dialog(activity, R.style.MGDialog) {


    /**
     * Created once per dialog and used for every reward video load. It is released in dismiss.
     */
    val rewardVideoAd = AdProviders.createRewardVideo()

    /**
     * Notified at construction through onWatchAdDialogCreated, and passed to CampaignLoader when
     * an interstitial error shows a campaign.
     */
    val campaignProvider = AppConfigs(activity)

    /**
     * Holds a fresh provider for each interstitial load. It is cleared in dismiss.
     */
    var interstitialAd: InterstitialProvider? = null
        private set

    init {
        RemoteConfig().getString(RemoteConfig.keyWatchAdOpen())
        campaignProvider.onWatchAdDialogCreated()
        RemoteConfig().getString(RemoteConfig.keyWatchAdConfig())
    }


    /**
     * Entry point for subclasses. With useInterstitial false, the reward video path runs, but its
     * load failure still leads to the interstitial path.
     */
    fun loadAd() {
        if (useInterstitial) {
            loadInterstitialAd()
        } else {
            loadRewardVideo()
        }
    }

    private fun loadInterstitialAd() {
        // Null-checked because findViewById returns null when the subclass layout lacks the view.
        // The button stays disabled until resetLoadingState runs.
        findViewById<View>(R.id.btn_earn_points)?.isEnabled = false
        findViewById<View>(R.id.progress_earn_point)?.visibility = View.VISIBLE

        logMessage("loadInterstitialAd")

        val adType = AdUnits.getInterstitialType()

        val adTrack = AdAnalytics(context)

        val adUnitId = AdUnits.getAdUnitId(context, adType)
        // AdLoadCallback later reads this field back to show the ad.
        interstitialAd = AdProviders.createInterstitial()
        interstitialAd?.also { ad ->
            ad.setup(activity, adUnitId)
            trackStep("loadIt")
            adTrack.logRequest(adType)
            logMessage("loading ad....")
            // AdLoadCallback either shows the ad as soon as it loads or handles the error and
            // dismisses this dialog.
            ad.load(
                AdLoadCallback(adTrack, adType)
            )
        }
    }

    /**
     * Open so subclasses can change this path. It shares the loading UI, the step tracking and the
     * onRewarded/onNotRewarded hooks with the interstitial path.
     */
    open fun loadRewardVideo() {
        logMessage("loadRewardVideo")

        findViewById<View>(R.id.btn_earn_points)?.isEnabled = false
        findViewById<View>(R.id.progress_earn_point)?.visibility = View.VISIBLE

        trackStep("loadV")

        // The listener shows the video as soon as it loads, so callers have no separate show step.
        rewardVideoAd.load(activity, AdUnits.getAdUnitId(context, AdUnits.getRewardVideoType()), object : RewardVideoListener {

            // Set by onRewarded during playback and read when the video closes. It is cleared
            // after use, so a repeated close does not reward twice.
            private var rewarded = false

            override fun onRewardedVideoAdLoaded() {
                logMessage("onRewardedVideoAdLoaded")
                resetLoadingState()
                trackStep("showV")
                rewardVideoAd.show()
                onRewardedAdLoaded()
            }

            override fun onRewardedVideoAdOpened() {
                logMessage("onRewardedVideoAdOpened")
            }

            override fun onRewardedVideoStarted() {
                logMessage("onRewardedVideoStarted")
            }

            override fun onRewardedVideoAdClosed() {
                logMessage("onRewardedVideoAdClosed")
                // The reward reaches subclasses only on close, not when onRewarded fires, so they
                // act after the video is gone.
                if (rewarded) {
                    rewarded = false
                    trackStep("getR")
                    onRewarded()
                } else {
                    trackStep("closeR")
                    onNotRewarded()
                }
            }

            override fun onRewarded(nRewardAmount: Int) {
                // rewardTime is stamped at the reward callback, before the video closes.
                setRewardTime(System.currentTimeMillis())
                logMessage("onRewarded:$nRewardAmount")
                rewarded = true
            }

            override fun onRewardedVideoAdLeftApplication() {
                logMessage("onRewardedVideoAdLeftApplication")
            }

            override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
                logMessage("onRewardedVideoAdFailedToLoad:$errorCode")
                trackStep("reF")
                // A failed reward video retries with an interstitial whatever useInterstitial
                // says. It reuses the same loading UI and error handling.
                loadInterstitialAd()
            }

            override fun onRewardedVideoCompleted() {
                logMessage("onRewardedVideoCompleted")
            }
        }
        )
    }

    /**
     * An inner class so it can reach the dialog's tracking, hooks and interstitialAd. tracker and
     * adType come from the load that created it.
     */
    inner class AdLoadCallback(private val tracker: AdAnalytics, private val adType: Int) : InterstitialProvider.LoadListener {
        override fun onAdLoaded(ad: InterstitialProvider) {
            logMessage("ad loaded")
            resetLoadingState()
            trackStep("loadedIt")
            tracker.logFilled(adType)
            tracker.logLoaded(adType)
            // Shows the provider stored in interstitialAd, not the ad argument.
            interstitialAd!!.show(object : InterstitialProvider.ShowListener {

                // Unlike the reward video, an interstitial counts as rewarded once it is shown.
                // Closing a shown interstitial calls onRewarded, and closing one that was never
                // shown calls onNotRewarded.
                private var rewarded = false

                override fun onAdClicked(ad: InterstitialProvider) {
                    logMessage("adClicked")
                    tracker.logClick(adType)
                }

                override fun onAdClosed() {
                    logMessage("adClosed")

                    if (rewarded) {
                        rewarded = false
                        trackStep("getIt")
                        onRewarded()
                    } else {
                        onNotRewarded()
                    }
                }

                override fun onAdShown(ad: InterstitialProvider) {
                    logMessage("adShow")
                    trackStep("showIt")
                    setRewardTime(System.currentTimeMillis())
                    rewarded = true
                    tracker.logImpression(adType)
                }
            })
            // These run right after show is requested, before the ad closes. hasLoadedAd is set
            // here only, never for a reward video.
            onRewardedAdLoaded()
            setAdLoaded(true)
        }

        /**
         * Resets the loading UI and shows a failure toast. It then tries a campaign when the
         * remote flag keyShowCampaignOnAdError is on, or reports onAdLoadFailed otherwise.
         */
        override fun onAdError(msg: String) {
            logMessage("ad error")
            trackStep("itF")
            tracker.logError(adType, msg)
            resetLoadingState()

            Toast.makeText(context, R.string.failed, Toast.LENGTH_LONG).show()
            if (RemoteConfig().getBoolean(RemoteConfig.keyShowCampaignOnAdError())) {
                trackStep("showCP")
                CampaignLoader(
                    activity,
                    campaignProvider
                )
                    .load(RemoteConfig.keyRewardCampaign(), {
                        val displayCampaign = CampaignDisplayer(activity, "reward", it).display()
                        logMessage("display campaign -> ${it.id}: $displayCampaign")
                        // A campaign that loads but does not display is handled like no campaign,
                        // so onAdLoadFailed runs.
                        if (!displayCampaign) {
                            onAdLoadFailed()
                        } else {
                            onCampaignDisplayed()
                            trackStep("cp_show")
                        }
                    }) {
                        // Runs when no campaign is loaded for keyRewardCampaign.
                        logMessage("not displaying campaign")
                        onAdLoadFailed()
                    }
            } else {
                onAdLoadFailed()
            }

            // Every error path dismisses, right after any campaign load has been started, which
            // also releases both ad objects.
            dismiss()
        }
    }

    /**
     * Overridden so every way of closing the dialog frees the ads. Clearing interstitialAd means a
     * later load creates a new provider.
     */
    override fun dismiss() {
        super.dismiss()

        interstitialAd?.destroy()
        interstitialAd = null
        rewardVideoAd.destroy(activity)
    }

    /**
     * Undoes the loading state set at the start of either path. It runs when either ad loads and
     * when an interstitial fails.
     */
    private fun resetLoadingState() {
        findViewById<View>(R.id.btn_earn_points)?.isEnabled = true
        findViewById<View>(R.id.progress_earn_point)?.visibility = View.GONE
    }

    /**
     * Joins the source and the step, so from "store" with step "loadV" logs "f_store_loadV".
     */
    private fun trackStep(step: String) {
        EarnPointsAnalytics.trackEvent(activity, "f_${from}_$step")
    }

    open fun onRewardedAdLoaded() {
        logMessage("onRewardedAdLoaded")
    }

    open fun onNotRewarded() {
        logMessage("onNotRewarded")
    }

    /**
     * The only abstract hook. It runs after a rewarded video, or any shown interstitial, closes.
     */
    abstract fun onRewarded()
    open fun onAdLoadFailed() {
        logMessage("onAdLoadFailed")
    }

    open fun onCampaignDisplayed() {
        logMessage("onCampaignDisplayed")
    }

    fun logMessage(msg: String) {
        Logger.d("WatchAdDialog", msg)
    }

    /**
     * Written only through setAdLoaded, which this class calls only after an interstitial loads.
     */
    var hasLoadedAd = false
        private set

    /**
     * Epoch milliseconds of the last reward callback or interstitial impression, and 0 until one
     * happens.
     */
    var rewardTime = 0L
        private set

    fun setAdLoaded(loaded: Boolean) {
        hasLoadedAd = loaded
    }

    fun setRewardTime(time: Long) {
        rewardTime = time
    }
}
