// Stand-in for the ad network's SDK, which is not rebuilt here. Loads answer on the main looper with a fill,
// unless a test's own call turns the fill of that format off; show opens a plain placeholder ad dialog. An
// interstitial reports shown, clicked and closed; a rewarded video reports opened and started, then completed
// and rewarded once its play time has passed, and closed when its dialog closes.
package adnetwork

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.widget.TextView

import com.ss.common.ads.InterstitialProvider
import com.ss.common.ads.RewardVideoListener
import com.ss.common.ads.RewardVideoProvider

object AdNetwork {
    var interstitialFill = true
    var rewardVideoFill = true

    const val NO_FILL = 3
    const val PLAY_TIME = 15_000L
    const val REWARD_AMOUNT = 1

    val main = Handler(Looper.getMainLooper())

    fun showPlaceholder(activity: Activity, onClick: () -> Unit, onClose: () -> Unit) {
        Dialog(activity).apply {
            setContentView(TextView(activity).apply {
                text = "Ad"
                setOnClickListener { onClick() }
            })
            setOnDismissListener { onClose() }
            show()
        }
    }
}

class NetworkInterstitial : InterstitialProvider {
    private lateinit var activity: Activity

    override fun setup(activity: Activity, adId: String) {
        this.activity = activity
    }

    override fun load(listener: InterstitialProvider.LoadListener) {
        AdNetwork.main.post {
            if (AdNetwork.interstitialFill) listener.onAdLoaded(this) else listener.onAdError("no fill")
        }
    }

    override fun show(listener: InterstitialProvider.ShowListener) {
        AdNetwork.showPlaceholder(activity, { listener.onAdClicked(this) }, { listener.onAdClosed() })
        listener.onAdShown(this)
    }

    override fun destroy() {}
}

class NetworkRewardVideo : RewardVideoProvider {
    private var activity: Activity? = null
    private var listener: RewardVideoListener? = null
    private val reward = Runnable {
        listener?.onRewardedVideoCompleted()
        listener?.onRewarded(AdNetwork.REWARD_AMOUNT)
    }

    override fun load(activity: Activity, adId: String, listener: RewardVideoListener) {
        this.activity = activity
        this.listener = listener
        AdNetwork.main.post {
            if (AdNetwork.rewardVideoFill) listener.onRewardedVideoAdLoaded()
            else listener.onRewardedVideoAdFailedToLoad(AdNetwork.NO_FILL)
        }
    }

    override fun show() {
        val listener = listener ?: return
        AdNetwork.showPlaceholder(activity!!, { listener.onRewardedVideoAdLeftApplication() }, {
            AdNetwork.main.removeCallbacks(reward)
            listener.onRewardedVideoAdClosed()
        })
        listener.onRewardedVideoAdOpened()
        listener.onRewardedVideoStarted()
        AdNetwork.main.postDelayed(reward, AdNetwork.PLAY_TIME)
    }

    override fun destroy(activity: Activity) {
        AdNetwork.main.removeCallbacks(reward)
        listener = null
    }
}
