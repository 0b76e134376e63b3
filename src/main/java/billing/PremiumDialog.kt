/*
 * Shows a premium upsell dialog with two purchase cards, a single unlock and a VIP plan, and
 * tailors its title, subtitle and cards to the `source` string. It queries SKU prices from the
 * IBillManager and starts purchases through startPurchase callbacks. A single purchase is recorded
 * and then followed by a discounted-VIP promotion dialog. A VIP purchase is recorded, and then the
 * user's isVIP flag is written with a bounded number of retries. Login is handed to LoginActivity,
 * and the stored loginCallback resumes the pending step when a UserLoginEvent arrives over
 * EventBus, which is subscribed only between show() and dismiss(). The outcome builds up in
 * purchaseResult and is handed to the dismiss callback whenever dismiss() runs.
 */
package billing

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Handler
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView

import com.future.launcher.edex.R
import com.ss.berris.accounts.LoginActivity
import com.ss.berris.impl.Settings
import com.ss.berris.impl.AppConfig
import com.ss.berris.saas.LCObject
import com.ss.common.Logger
import com.ss.common.WrapImageLoader

import indi.shinado.piping.account.UserInfo
import indi.shinado.piping.account.UserLoginEvent
import indi.shinado.piping.account.UserManager
import indi.shinado.piping.bill.IBillManager
import indi.shinado.piping.bill.PurchaseHistoryCallback
import indi.shinado.piping.bill.PurchaseItem
import indi.shinado.piping.bill.PurchaseItemCallback
import indi.shinado.piping.bill.SkuItem
import indi.shinado.piping.bill.SkusQueryCallback
import indi.shinado.piping.saas.ISucceedCallback

import com.ss.berris.premium.PurchaseResult
import com.ss.berris.dialogs.ProgressDialogs
import com.ss.berris.stats.StatsLogger
import com.ss.berris.events.PremiumChangedEvent
import config.FeatureFlags
import purchase.PurchaseHelper
import app.flavor.Pro
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import java.util.HashMap

/**
 * The constructor does all of the view setup. When purchaseCallback is given, it is told about
 * every purchase outcome alongside the dialog's own handling. When it also implements
 * PurchaseCancelCallback, it hears the cancel button too.
 */
class PremiumDialog(val activity: Activity, val billingManager: IBillManager,
                    val source: String,
                    val purchaseCallback: PurchaseItemCallback? = null) :
    Dialog(activity, R.style.MGDialog) {

    /**
     * Upper bound for retryCount in updateVipStatus. With 5, a failing isVIP write is attempted
     * six times (counts 0 through 5) before handleMaxRetry gives up.
     */
    private val maxRetry: Int = 5

    /**
     * 0 means the single card is selected and 1 the VIP card. It decides which SKU btn_go_premium
     * buys and whether a login may be required first.
     */
    var selectedOption: Int = 0
        private set

    /**
     * Holds only the step passed to the most recent startLogin. It is not cleared after running,
     * so a later UserLoginEvent while the dialog is shown runs it again.
     */
    private var loginCallback: () -> Unit = NoOpAction

    /**
     * Loaded from UserManager near the end of init and replaced by onUserLoggedIn. saveRecord and
     * updateVipStatus read it when they run, not when they were scheduled.
     */
    var currentUser: UserInfo? = null
        private set

    val settings: Settings = Settings(activity)

    /**
     * Consulted only when the single card becomes selected. Because setBannerUrl is chained after
     * construction, the initial setSelection(1) in init never sees it.
     */
    private var bannerUrl: String? = null

    /**
     * Last known outcome. Purchase, login and failure paths overwrite it, and it is delivered to
     * dismissCallback on every dismiss().
     */
    var purchaseResult: PurchaseResult = PurchaseResult.NONE

    private var dismissCallback: (PurchaseResult) -> Unit = NoOpResultHandler

    /**
     * Filled by the SKU query and keyed by sku id. showPromotionDialog reads the promotion and
     * discounted VIP entries from here.
     */
    val skuMap: HashMap<String, SkuItem> = HashMap()

    /**
     * This flag and the two below are read once when the dialog is built, so changing them later
     * has no effect on an open dialog.
     */
    val showOriginalPrice = FeatureFlags().isEnabled(FeatureFlags.Key.SHOW_ORIGINAL_PRICE)

    val promotionActive = FeatureFlags().isEnabled(FeatureFlags.Key.PROMOTION_ACTIVE)

    val requireLoginForVip = FeatureFlags().isEnabled(FeatureFlags.Key.REQUIRE_LOGIN_FOR_VIP)

    /**
     * Loaded by initPromotionTime. isPromotionDue and startCountdown compare it with
     * System.currentTimeMillis().
     */
    var promotionEndTime: Long = 0//in miliseconds

    /**
     * Set by the "config", "feedAd" and "Ads" sources before the card styling below runs. While
     * true, setSelection refuses option 0, so the single card can never be chosen.
     */
    private var restricted: Boolean = false

    init {
        setContentView(R.layout.dialog_go_premium)

        // Branches are tried in order, so the Pro subtitle appears only when source matches none
        // of the listed values.
        when {
            source == "unlockWidget" -> {
                findViewById<TextView>(R.id.premium_dialog_subtitle_tv).apply {
                    visibility = View.VISIBLE
                    setText(R.string.item_locked_content)
                }
            }

            source == "selectWidget" -> {
                findViewById<TextView>(R.id.premium_dialog_subtitle_tv).apply {
                    visibility = View.VISIBLE
                    setText(R.string.item_locked_widget)
                }

                findViewById<TextView>(R.id.vip0Tv).apply {
                    setText(R.string.premium_privilege_single_0_widget)
                }
            }

            // Only the restricted flag changes here; its effects are applied further down in init
            // and in setSelection.
            source == "config" -> {
                restricted = true
            }

            source == "feedAd" || source == "Ads" -> {
                restricted = true

                findViewById<TextView>(R.id.premium_dialog_title_tv).apply {
                    setText(R.string.too_many_ads)
                }

                findViewById<TextView>(R.id.premium_dialog_subtitle_tv).apply {
                    visibility = View.VISIBLE
                    setText(R.string.remove_ads_n_unlock_widget)
                }
            }

            source == "applyTheme" || source == "configTheme" -> {
                findViewById<TextView>(R.id.premium_dialog_subtitle_tv).apply {
                    visibility = View.VISIBLE
                    setText(R.string.theme_contains_locked_feature)
                }
            }

            source == "features" -> {
                findViewById<TextView>(R.id.premium_dialog_subtitle_tv).apply {
                    visibility = View.VISIBLE
                    setText(R.string.feature_require_premium)
                }
            }

            source == "tooManyVideos" -> {
                findViewById<TextView>(R.id.premium_dialog_title_tv).apply {
                    setText(R.string.tired_of_videos)
                }

                findViewById<TextView>(R.id.premium_dialog_subtitle_tv).apply {
                    visibility = View.VISIBLE
                    setText(R.string.unlock_widget_promotion)
                }
            }

            Pro.isPro() -> { // display special message for Pro version
                findViewById<TextView>(R.id.premium_dialog_subtitle_tv).apply {
                    visibility = View.VISIBLE
                    setText(R.string.pro_premium_explained)
                }
            }
        }

        // hide unavailable features
        if (AppConfig.isLite()) {
            // Only visibility changes. setSelection still restyles these rows, because it walks
            // every child of the privilege group.
            findViewById<View>(R.id.privilege_4).visibility = View.GONE
            findViewById<View>(R.id.privilege_5).visibility = View.GONE
        }

        setCanceledOnTouchOutside(true)

        // Runs before the click listeners exist and makes the VIP card the default. Because
        // selectedOption starts at 0, an initial setSelection(0) would return early and style
        // nothing.
        setSelection(1)

        val singleOption = findViewById<CardView>(R.id.premium_selection_single)

        val multipleOption = findViewById<CardView>(R.id.premium_selection_multiple)

        val freeBtn = findViewById<TextView>(R.id.btn_free_option)

        singleOption.apply {
            findViewById<TextView>(R.id.purchase_title).apply {
                setText(R.string.title_subscribe_single)
            }
        }

        // In restricted mode the single card stays visible but is greyed, its description replaced
        // and its price struck through, matching setSelection's refusal of option 0.
        if (restricted) {
            findViewById<View>(R.id.privilege_1).apply {
                visibility = View.GONE
            }

            //not applicable in restricted mode
            singleOption.apply {
                setCardBackgroundColor(context.resources.getColor(R.color.backgroundDialogDisabled))
            }

            singleOption.findViewById<TextView>(R.id.purchase_desc).apply {
                setText(R.string.not_applicatable)
            }

            singleOption.findViewById<TextView>(R.id.purchase_price).apply {
                // Assigning paint.flags replaces every existing paint flag with just
                // strike-through and anti-aliasing.
                paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
            }

        } else {
            singleOption.findViewById<TextView>(R.id.purchase_desc).apply {
                setText(R.string.access_single)
            }
        }

        freeBtn.apply {
            visibility = View.VISIBLE
        }

        multipleOption.apply {

            findViewById<TextView>(R.id.purchase_title).apply {
                setText(R.string.title_subscribe_vip)
            }

            findViewById<TextView>(R.id.purchase_desc).apply {
                setText(R.string.access_vip)
            }
        }

        // Premium users can't change the selection. Any view other than the VIP card asks for
        // option 0, which setSelection ignores when restricted.
        val selectListener = View.OnClickListener { v ->
            if (AppConfig.isPremium()) {
                return@OnClickListener
            }

            if (v.id == R.id.premium_selection_multiple) {
                setSelection(1)
            } else {
                setSelection(0)
            }
        }

        singleOption.setOnClickListener(selectListener)
        multipleOption.setOnClickListener(selectListener)

        // Only theme sources keep the extra button, relabelled as a plain cancel that dismisses.
        // Every other source hides it.
        if (source == "applyTheme" || source == "configTheme") {
            // replace "free" btn to "cancel"
            freeBtn.setText(R.string.cancel)

            freeBtn.setOnClickListener { dismiss() }
        } else {
            freeBtn.visibility = View.GONE
        }

        if (isVideoLimited()) {
            freeBtn.visibility = View.GONE
        }

        // handle promotion dedicated UIs
        findViewById<View>(R.id.premium_selection_single).findViewById<View>(R.id.purchase_price_promotion)
                .visibility = View.GONE

        initPromotionTime()

        // For "themes" only the VIP SKUs are queried, so skuMap then never holds the single or
        // promotion SKU. showPromotionDialog would dismiss at once if it were reached.
        val skusList = if (source == "themes") {
            listOf(Skus.vipSku(), Skus.discountedVipSku())
        } else {
            listOf(Skus.singleSku(), Skus.vipSku(), Skus.promotionSku(), Skus.discountedVipSku())
        }

        logDebug("query skus")

        // A null item list leaves the prices as laid out. Otherwise every item is stored in skuMap
        // first, and a second pass updates the cards SKU by SKU.
        billingManager.query(skusList, Skus.inAppType(), object : SkusQueryCallback{
            override fun onSkuDetailsResponse(items: List<SkuItem>?) {

                logDebug("query skus -> ${items?.size}")

                items?.let { skuList ->
                    skuList.forEach {
                        skuMap[it.sku] = it
                    }

                    skuList.forEach {
                        logDebug("sku: ${it.sku}")

                        when (it.sku) {
                            // Skipped for premium users so the "you are premium" text set after
                            // the query stays. When the source is video-limited, the regular price
                            // field is left untouched and only the original-price label may be
                            // filled.
                            Skus.singleSku() -> {
                                if (AppConfig.isPremium()) {
                                    return@forEach
                                }

                                if (isVideoLimited()) {
                                    findViewById<ViewGroup>(R.id.premium_selection_single).run {
                                        if (showOriginalPrice) {
                                            findViewById<TextView>(R.id.purchase_price_original).text =
                                                    Html.fromHtml(context.getString(R.string.promotion_original_price, it.price))
                                        }

                                    }

                                } else {
                                    findViewById<View>(R.id.premium_selection_single).findViewById<TextView>(R.id.purchase_price)
                                            .text = it.price
                                }


                            }
                            // The VIP and discounted VIP branches write the VIP card's price in
                            // complementary cases: regular VIP while the promotion isn't due,
                            // discounted once it is. The order of the returned items therefore
                            // doesn't matter.
                            Skus.vipSku() -> {
                                if (isPromotionDue()) {
                                    //do nothing
                                } else {
                                    findViewById<View>(R.id.premium_selection_multiple).findViewById<TextView>(R.id.purchase_price)
                                            .text = it.price
                                }

                            }
                            Skus.discountedVipSku() -> {
                                // The discounted price is handed to Skus whatever the promotion
                                // state is.
                                Skus.setDiscountedVipPrice(it.price)

                                findViewById<ViewGroup>(R.id.premium_selection_multiple).run {

                                    // isPromotionDue is true once promotionEndTime has passed, and
                                    // never for the video-limited source. The card then shows the
                                    // discounted price as its main price.
                                    if (isPromotionDue()) {//Has been over
                                        findViewById<TextView>(R.id.purchase_price).text = it.price

                                        if (promotionActive) {
                                            findViewById<TextView>(R.id.purchase_price_promotion).setText(R.string.promotion_is_over)
                                        }

                                    } else {
                                        if (showOriginalPrice) {
                                            findViewById<TextView>(R.id.purchase_price_original).text =
                                                    Html.fromHtml(context.getString(R.string.promotion_original_price, it.price))
                                        }

                                        // The first view lives inside the VIP card.
                                        // last_minute_counting is looked up from the dialog's
                                        // root, hence this@PremiumDialog; a missing view reaches
                                        // startCountdown as null and is skipped there.
                                        if (promotionActive && !isVideoLimited()) {
                                            startCountdown(false, findViewById(R.id.purchase_price_promotion),
                                                    this@PremiumDialog.findViewById(R.id.last_minute_counting))
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
        })

        // Greys the single card for premium users. The query callback's early return for the
        // single SKU keeps this text from being overwritten.
        if (AppConfig.isPremium()) {
            findViewById<CardView>(R.id.premium_selection_single).apply {
                setCardBackgroundColor(Color.GRAY)
                findViewById<TextView>(R.id.purchase_price).apply {
                    setText(R.string.you_are_premium)
                }
            }
        }

        findViewById<View>(R.id.btn_go_premium).apply {
            setOnClickListener {
                // Labels this attempt's analytics events, for example "startVIP" and later
                // "cancelVIP" or "failedVIP".
                val skuType = if (selectedOption == 0) "Single" else "VIP"

                RewardAnalytics.trackFromEvent(activity, source, "start$skuType")

                // Option 0 buys the single SKU. Option 1 buys the discounted VIP SKU once
                // isPromotionDue is true, otherwise the regular VIP SKU. With promotionEndTime at
                // 0, any source other than "tooManyVideos" gets the discounted SKU for option 1.
                val sku = if (selectedOption == 0) {
                    Skus.singleSku()
                } else if (isPromotionDue()) {
                    Skus.discountedVipSku()
                } else {
                    Skus.vipSku()
                }

                // The action reads currentUser when it is invoked, so running it after a login
                // sees the newly logged-in user. A user who is already VIP just closes the dialog.
                val action = {
                    if (currentUser?.isVIPPremium == true) {
                        dismiss()
                    } else {
                        val progressDialog = ProgressDialogs.create(activity, context.getString(R.string.purchase_in_progress),
                                context.getString(R.string.please_wait_until_dismiss))
                        // When startPurchase returns false, the purchase flow never began; the
                        // only step taken in that case is the "failed" event.
                        if (!billingManager.startPurchase(sku, object : PurchaseItemCallback {
                                    override fun onPurchaseCancelled(item: PurchaseItem, code: Int) {
                                        logDebug("cancelled: $code")
                                        // Only CODE_CANCELLED counts as a user cancel; every other
                                        // code is recorded as PURCHASE_FAILED.
                                        purchaseResult = if (code == PurchaseItem.CODE_CANCELLED) PurchaseResult.PURCHASE_CANCELLED else PurchaseResult.PURCHASE_FAILED
                                        RewardAnalytics.trackFromEvent(activity, source, "cancel$skuType")
                                        RewardAnalytics.trackCancel(activity, code)
                                        progressDialog.dismiss()
                                        onPurchaseAborted()

                                        purchaseCallback?.onPurchaseCancelled(item, code)
                                    }

                                    override fun onPurchasesUpdated(purchase: PurchaseItem) {
                                        // Buckets the time since settings' start time into a level
                                        // using integer division. For example, 45 minutes gives
                                        // hour 0 and level "5", and 150 minutes gives hour 2 and
                                        // level "7".
                                        val elapse = System.currentTimeMillis() - settings.getStartTime()
                                        val hourMS = 3600 * 1000
                                        val minuteMS = 60 * 1000
                                        val hour = elapse / hourMS
                                        val min = elapse / minuteMS
                                        val level = when {
                                            min < 5 -> "1"
                                            min < 10 -> "2"
                                            min < 20 -> "3"
                                            min < 30 -> "4"
                                            min < 60 -> "5"
                                            min < 120 -> "6"
                                            min < 180 -> "7"
                                            else -> "8"
                                        }
                                        StatsLogger.logValue(activity, "PurchaseTime", "hour", hour.toString())
                                        StatsLogger.logEvent(activity, "PurchaseTime_level_$level")

                                        handlePurchased(purchase, progressDialog)

                                    }
                                })) {
                            RewardAnalytics.trackFromEvent(activity, source, "failed$skuType")
                        }
                    }

                }


                // The login gate applies only to the VIP card. With requireLoginForVip off, a
                // logged-out user buys VIP directly, and handlePurchased asks for a login later,
                // before writing the record.
                if (selectedOption == 1) {
                    if (isLoggedIn()) {
                        action()
                    } else if (requireLoginForVip) {
                        RewardAnalytics.trackFromEvent(activity, source, "login4VIP")

                        startLogin {
                            action()
                        }
                    } else {
                        action()
                    }
                } else {
                    action()
                }
            }
        }



        // The lookup is null-tolerant because the layout may lack this button. The smart cast to
        // PurchaseCancelCallback works because purchaseCallback is a val.
        findViewById<View>(R.id.btn_cancel)?.setOnClickListener {
            if (purchaseCallback is PurchaseCancelCallback) {
                purchaseCallback.onCancelAction()
            }

            dismiss()

        }

        // Read after the click listeners are attached. This works because those listeners read
        // currentUser at click time.
        currentUser = UserManager(context).getUser()

        // The login link is shown only when no user was stored at construction. After logging in,
        // the dialog closes if settings now report premium; otherwise a welcome toast is shown.
        findViewById<TextView>(R.id.btn_login).apply {
            if (currentUser == null) {
                logDebug("user is null")

                setText(Html.fromHtml(context.getString(R.string.login_if_have_account)))

                visibility = View.VISIBLE

                setOnClickListener {
                    startLogin {
                        if (settings.isPremiumNow()) {
                            dismiss()
                        } else {
                            Toast.makeText(context, R.string.welcome_back, Toast.LENGTH_SHORT)
                                    .show()
                        }
                    }
                }

            } else {
                logDebug("how come user is not null??? ${currentUser?.nickName}")
                visibility = View.GONE
            }
        }



        // The event name embeds the source, e.g. "displayfeatures" for source "features".
        RewardAnalytics.trackFromEvent(activity, source, "display$source")
    }

    private fun initPromotionTime() {
        promotionEndTime = settings.getPromotionEndTime()
    }

    /**
     * Always false for the video-limited source, so that source keeps the regular VIP price and
     * buys vipSku.
     */
    private fun isPromotionDue(): Boolean {
        if (isVideoLimited()) {
            return false
        }

        return promotionEndTime < System.currentTimeMillis()
    }

    /**
     * UserLoginEvents reach this dialog only while it is shown, so a login that finishes after
     * dismiss() never runs loginCallback.
     */
    override fun show() {
        super.show()

        logDebug("show")

        EventBus.getDefault().register(this)
    }

    /**
     * Several paths call dismiss(): the max-retry path, the promotion dialog, refreshVipDialog and
     * the cancel button. Each call unregisters from EventBus and hands the current purchaseResult
     * to dismissCallback.
     */
    override fun dismiss() {
        super.dismiss()

        logDebug("dismiss")

        EventBus.getDefault().unregister(this)

        dismissCallback(purchaseResult)
    }

    private fun logDebug(msg: String) {
        Logger.d("PremiumDialog", msg)
    }

    /**
     * Only one pending step is kept; a second startLogin before the login event replaces the
     * first.
     */
    private fun startLogin(callback: () -> Unit) {
        loginCallback = callback
        context.startActivity(Intent(context, LoginActivity::class.java))
    }

    @Subscribe
    fun onUserLoggedIn(event: UserLoginEvent) {
        // Events without a user are ignored. currentUser is assigned before loginCallback runs
        // because the resumed steps (action, saveRecord, updateVipStatus) read it.
        event.user?.also {
            findViewById<View>(R.id.btn_login).visibility = View.GONE

            purchaseResult = if (it.isPremium || it.isVIPPremium) {
                PurchaseResult.PURCHASED_VIP
            } else {
                PurchaseResult.LOGGED_IN
            }

            currentUser = event.user
            loginCallback()
        }
    }

    /**
     * Returns true once retryCount reaches maxRetry. It then marks the purchase failed, reports a
     * cancel with code -203, closes the dialog and offers an email with a fixed error text.
     * Otherwise it returns false so the caller retries.
     */
    private fun handleMaxRetry(item: PurchaseItem, retryCount: Int): Boolean {
        if (retryCount >= maxRetry) {
            RewardAnalytics.trackFromEvent(activity, source, "MaxRetry")

            purchaseResult = PurchaseResult.PURCHASE_FAILED

            purchaseCallback?.onPurchaseCancelled(item, -203)
            dismiss()

            createAlertBuilder()
                    .setTitle(R.string.failed)
                    .setMessage(R.string.failed_to_write_purchase_info)
                    .setPositiveButton(R.string.send_email) { dialog: DialogInterface, _: Int ->
                        val emailIntent = Intent(Intent.ACTION_SENDTO)
                        emailIntent.type = "text/plain"
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "Error message: [max retry reached]")
                        emailIntent.putExtra(Intent.EXTRA_TITLE, "Aris Premium Error in purchasing VIP")
                        emailIntent.data = Uri.parse("mailto:support@app.example")
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
                        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_email)))
                        dialog.dismiss()
                    }.show()

            return true
        }

        return false
    }

    // Function to format a duration in milliseconds to a countdown string "hh:mm:ss"
    private fun formatDuration(durationMillis: Long): String {

        fun padTwoDigits(number: Int): String {
            return if (number < 10) {
                "0$number"
            } else {
                number.toString()
            }
        }

        // Leftover milliseconds are truncated, so 1,999 ms formats as "00:00:01".
        val totalSeconds = (durationMillis / 1000).toInt()
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds - hours * 3600) / 60
        val seconds = totalSeconds % 60

        return "${padTwoDigits(hours)}:${padTwoDigits(minutes)}:${padTwoDigits(seconds)}"
    }

    /**
     * Entry point after the billing flow reports a purchase, reached from both the main dialog and
     * the promotion dialog. It validates the order id, records the purchase and branches on
     * whether the SKU is the single SKU or any other.
     */
    private fun handlePurchased(purchase: PurchaseItem, progressDialog: Dialog) {

        // For an invalid order id, a record with ERROR_CODE_INVALID_ID is still saved. The user is
        // shown an alert whose email option includes the order id; the main dialog stays open.
        if (!PurchaseHelper.isValidOrderId(purchase.orderId)) {
            RewardAnalytics.trackFromEvent(activity, source, "invalidOrderId")

            // failed to purchase with invalid order id
            saveRecord(purchase, PurchaseItem.ERROR_CODE_INVALID_ID)

            purchaseResult = PurchaseResult.PURCHASE_FAILED

            purchaseCallback?.onPurchasesUpdated(purchase)
            progressDialog.dismiss()

            createAlertBuilder()
                    .setTitle(R.string.invalid_id)
                    .setMessage(R.string.failed_to_purchase_invalid_id)
                    .setPositiveButton(R.string.send_email) { dialog: DialogInterface, _: Int ->
                        val emailIntent = Intent(Intent.ACTION_SENDTO)
                        emailIntent.type = "text/plain"
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "Aris Premium Invalid Order id: ${purchase.orderId}")
                        emailIntent.putExtra(Intent.EXTRA_TITLE, "Aris Premium Invalid Order Id")
                        emailIntent.data = Uri.parse("mailto:support@app.example")
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
                        activity.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_email)))
                        dialog.dismiss()
                    }.show()

        } else {
            val skuType = if (purchase.skuId == Skus.singleSku()) "Single" else "VIP"
            RewardAnalytics.trackFromEvent(activity, source, "update$skuType")

            when (purchase.skuId) {
                // A single purchase needs no account write. After the record is saved and the
                // listener notified, the discounted-VIP offer is shown, and the main dialog stays
                // open until that offer resolves.
                Skus.singleSku() -> {
                    saveRecord(purchase, PurchaseItem.CODE_SUCCEED)

                    progressDialog.dismiss()

                    purchaseResult = PurchaseResult.PURCHASED_SINGLE

                    purchaseCallback?.onPurchasesUpdated(purchase)

                    showPromotionDialog()
                }

                else -> {

                    // Every SKU other than single, including the promotion SKU, takes this path.
                    // The pending flag is set before the asynchronous writes start.
                    settings.setPending(true)

                    // write the purchase record, logging in first if needed
                    if (currentUser == null) {
                        startLogin {
                            saveRecord(purchase, PurchaseItem.CODE_SUCCEED) {
                                updateVipStatus(purchase, 0, progressDialog)
                            }
                        }
                    } else {
                        saveRecord(purchase, PurchaseItem.CODE_SUCCEED) {
                            updateVipStatus(purchase, 0, progressDialog)
                        }
                    }

                    // Posted immediately, before the record or the isVIP write has finished.
                    EventBus.getDefault().post(PremiumChangedEvent(true))
                }
            }
        }
    }

    // Nothing to do when a purchase is cancelled
    private fun onPurchaseAborted() {}

    /**
     * Returns early when a restricted dialog asks for option 0 or when the option is already
     * selected. Otherwise it restyles the button text, banner, card colours and privilege rows.
     */
    private fun setSelection(selection: Int) {
        if (restricted && selection == 0) {
            return
        }

        if (this.selectedOption == selection) {
            return
        }

        val privilegeTable = findViewById<ViewGroup>(R.id.privilege_group)
        val singleOption = findViewById<CardView>(R.id.premium_selection_single)
        val multipleOption = findViewById<CardView>(R.id.premium_selection_multiple)
        val banner = findViewById<ImageView>(R.id.banner)

        if (selection == 0) {
            findViewById<TextView>(R.id.btn_go_premium).setText(R.string.unlock)

            // The single option shows the custom banner URL when one was set, falling back to the
            // bundled unlock banner. The VIP option always uses its bundled banner.
            bannerUrl?.also {
                if (banner != null) {
                    WrapImageLoader.getInstance().displayImage(it, banner)
                }
            } ?: run {
                banner?.setImageResource(R.drawable.banner_unlock_widget)
            }

        } else {
            findViewById<TextView>(R.id.btn_go_premium).setText(R.string.go_premium)
            banner?.setImageResource(R.drawable.banner_aris_skew)
        }

        if (selection == 0) {
            singleOption.setCardBackgroundColor(context.resources.getColor(R.color.blue))
            multipleOption.setCardBackgroundColor(context.resources.getColor(R.color.backgroundDialogDescend))
        } else {
            singleOption.setCardBackgroundColor(context.resources.getColor(R.color.backgroundDialogDescend))
            multipleOption.setCardBackgroundColor(context.resources.getColor(R.color.blue))
        }

        // Starts at index 1, so child 0 is never restyled. Each later child must be a ViewGroup
        // holding an ImageView then a TextView, or the casts throw. Option 0 crosses the rows out;
        // option 1 ticks them.
        for (i in 1 until privilegeTable.childCount) {
            val privilegeGroup = privilegeTable.getChildAt(i) as ViewGroup

            val privilegeImage = privilegeGroup.getChildAt(0) as ImageView
            val privilegeText = privilegeGroup.getChildAt(1) as TextView

            if (selection == 0) {
                privilegeText.setTextColor(context.resources.getColor(R.color.gray))
                privilegeText.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG

                privilegeImage.setImageResource(R.drawable.ic_premium_cross)
            } else {
                privilegeText.setTextColor(context.resources.getColor(R.color.white))
                privilegeText.paint.flags = 0

                privilegeImage.setImageResource(R.drawable.ic_premium_tick)
            }
        }

        // Assigned last, so the early returns above leave the previous selection in place.
        selectedOption = selection
    }

    /**
     * Chainable. The URL only takes effect when the user later selects the single card.
     */
    fun setBannerUrl(url: String): PremiumDialog {
        this.bannerUrl = url

        return this
    }

    // Chainable method to set the callback
    fun setDismissCallback(dismissCallback: (PurchaseResult) -> Unit): PremiumDialog {
        // Replaces the no-op default. The handler runs on every dismiss(), not just the first.
        this.dismissCallback = dismissCallback
        return this
    }

    private fun isLoggedIn(): Boolean {
        // A null user or an empty id both count as logged out.
        return currentUser?.id.orEmpty().isNotEmpty()
    }

    /**
     * Ticks once per second while promotionEndTime is in the future. Once it has passed, a
     * non-looping countdown writes the "over" text; a looping one pushes the end time an hour
     * forward and stops without posting another tick.
     */
    private fun startCountdown(looping: Boolean, promotionTv: TextView?, dialogLastMinutePromotionTv: TextView?) {
        // Handler() binds to the calling thread's Looper, so the runnable's text updates run on
        // that thread.
        val handler = Handler()

        val runnable = object : Runnable {
            override fun run() {
                // Recomputed on every tick from promotionEndTime, so changes to that field take
                // effect on the next tick.
                val remainingTime = promotionEndTime - System.currentTimeMillis()
                if (remainingTime > 0) {
                    promotionTv?.text = context.getString(R.string.promotion_ends_in, formatDuration(remainingTime))
                    dialogLastMinutePromotionTv?.text = Html.fromHtml(context.getString(R.string.last_minute_discount_content, formatDuration(remainingTime)))

                    // Update the countdown every second
                    handler.postDelayed(this, 1000)

                } else {
                    // The promotion has ended
                    if (looping) {
                        promotionEndTime += 60 * 60 * 1000 //add one hour
                        return
                    }

                    promotionTv?.setText(R.string.promotion_is_over)
                    dialogLastMinutePromotionTv?.setText(R.string.promotion_is_over)
                }
            }
        }

        // Start the countdown
        runnable.run()
    }

    /**
     * Saves one row in the "Purchases" table with the user, SKU, price, state code, app version,
     * package, order id and the stored original value. The callback receives true on success and
     * false on failure.
     */
    private fun saveRecord(item: PurchaseItem, states: Int, callback: (Boolean) -> Unit = NoOpBooleanCallback) {
        logDebug("updating purchase record....")

        val record = LCObject()
        record.setName("Purchases")
        // A purchase made before any login is saved with an empty uId.
        record.put("uId", currentUser?.id ?: "")
        record.put("sku", item.skuId)
        record.put("price", item.price)
        record.put("states", states)
        record.put("version", AppConfig.getVersion())
        record.put("packageName", context.packageName)
        record.put("orderId", item.orderId)
        record.put("original", settings.getOriginal() ?: "")

        logDebug("update purchase: ${currentUser?.id}, ${item.skuId}")

        record.save(object : ISucceedCallback {
            override fun onFail(error: String) {
                callback(false)
            }

            override fun onSucceed(id: String) {
                callback(true)
            }
        })
    }

    /**
     * Does nothing for the single SKU. Otherwise it sets isVIP on the current user's Users object,
     * so currentUser must be non-null here or the !! throws. On success the result becomes
     * PURCHASED_VIP and the became-VIP dialog replaces this one.
     */
    private fun updateVipStatus(purchase: PurchaseItem, retryCount: Int, progressDialog: Dialog?) {
        logDebug("updateing VIP states")

        if (purchase.skuId == Skus.singleSku()) {
            return
        }

        LCObject().apply {
            setName("Users")
            setObjectId(currentUser!!.id)
            put("isVIP", true)

            save(object : ISucceedCallback {
                override fun onSucceed(id: String) {
                    logDebug("update purchase succeed")

                    purchaseResult = PurchaseResult.PURCHASED_VIP

                    purchaseCallback?.onPurchasesUpdated(purchase)
                    progressDialog?.dismiss()


                    refreshVipDialog()
                }

                override fun onFail(error: String) {
                    logDebug("update purchase failed: $error")

                    RewardAnalytics.trackFromEvent(activity, source, "Retry")

                    // Failures retry immediately with no delay. Tracing from 0: counts 0 through 4
                    // each trigger another call, and a failure at count 5 hits handleMaxRetry,
                    // which closes everything.
                    if(!handleMaxRetry(purchase, retryCount)) {
                        updateVipStatus(purchase, retryCount + 1, progressDialog)
                        Toast.makeText(context, context.getString(R.string.retry_on_failure_to_write_purchase_info, retryCount), Toast.LENGTH_LONG).show()
                    } else {
                        progressDialog?.dismiss()
                    }
                }

            })
        }
    }

    /**
     * Offers the promotion SKU after a single purchase. Its message shows the discounted VIP price
     * alongside the promotion price.
     */
    private fun showPromotionDialog() {

        RewardAnalytics.trackFromEvent(activity, source, "displayPromotionDialog")

        val vip = skuMap[Skus.discountedVipSku()]
        val sku = skuMap[Skus.promotionSku()]

        // Both entries come from the SKU query. If either is missing, the main dialog simply
        // closes with the single purchase already recorded in purchaseResult.
        if (sku == null || vip == null) {
            dismiss()

            return
        }

        val promotionDialog = Dialog(activity, R.style.MGDialog)
        promotionDialog.setContentView(R.layout.dialog_promotion_vip)

        // Backing out of the offer closes the main dialog too, which delivers the current
        // purchaseResult.
        promotionDialog.setOnCancelListener {
            dismiss()
        }

        promotionDialog.show()

        promotionDialog.findViewById<TextView>(R.id.purchase_msg_promotion)?.also {
            it.text = Html.fromHtml(context.getString(R.string.promotion_go_premium_msg_discount,
                    vip.price, sku.price))
        }

        val btnLogin = promotionDialog.findViewById<View>(R.id.btn_login)
        val btnGoVip = promotionDialog.findViewById<View>(R.id.btn_go_vip)

        // Buys the promotion SKU. A cancel closes the main dialog. A success notifies the listener
        // and then goes through handlePurchased, which treats the promotion SKU like VIP.
        val purchaseAction = {
            val progressDialog = ProgressDialogs.create(activity, context.getString(R.string.purchase_in_progress),
                    context.getString(R.string.please_wait_until_dismiss))
            if (!billingManager.startPurchase(sku.sku, object : PurchaseItemCallback {
                        override fun onPurchaseCancelled(item: PurchaseItem, code: Int) {
                            RewardAnalytics.trackFromEvent(activity, source, "cancelPromotion")

                            purchaseCallback?.onPurchaseCancelled(item, code)

                            dismiss()
                        }

                        override fun onPurchasesUpdated(purchase: PurchaseItem) {
                            RewardAnalytics.trackFromEvent(activity, source, "updatePromotion")

                            purchaseCallback?.onPurchasesUpdated(purchase)

                            handlePurchased(purchase, progressDialog)
                        }
                    })) {
                RewardAnalytics.trackFromEvent(activity, source, "failedPromotion")
            }
        }

        // The offer closes at once while login proceeds. The main dialog is still shown, so its
        // EventBus subscription lets the login event resume purchaseAction.
        btnLogin?.also {
            it.setOnClickListener {
                RewardAnalytics.trackFromEvent(activity, source, "loginPromotion")

                startLogin {
                    purchaseAction()
                }

                promotionDialog.dismiss()
            }
        }

        btnGoVip?.also {
            it.setOnClickListener {
                RewardAnalytics.trackFromEvent(activity, source, "purchasePromotion")

                purchaseAction()

                promotionDialog.dismiss()

            }
        }

        // replace the button option by scenario
        when {
            // Logged-in users see only the buy button and logged-out users only the login button,
            // so buying from the offer always follows a login.
            isLoggedIn() -> {
                btnLogin?.visibility = View.GONE
                btnGoVip?.visibility = View.VISIBLE
            }

            else -> {
                btnLogin?.visibility = View.VISIBLE
                btnGoVip?.visibility = View.GONE
            }
        }
    }

    /**
     * Shows the became-VIP dialog and lets PurchaseHelper manage it, then closes this dialog,
     * which delivers PURCHASED_VIP.
     */
    private fun refreshVipDialog() {
        RewardAnalytics.trackFromEvent(activity, source, "displayVIPDialog")

        val vipDialog = Dialog(context, R.style.MGDialog)
        vipDialog.setContentView(R.layout.dialog_became_vip)

        vipDialog.show()

        PurchaseHelper.showDialog(vipDialog)

        dismiss()
    }

    private fun isVideoLimited(): Boolean {
        // Only the "tooManyVideos" source counts as video-limited. It suppresses the free button,
        // the countdown and the promotion-due logic.
        return source == "tooManyVideos"
    }

    /**
     * Both launchers build a PurchaseHistory manager and wait for its history query before
     * creating the dialog. Any exception from construction or show() is printed and swallowed.
     */
    companion object PremiumDialogLauncher {
        fun showPremiumWithBanner(activity: Activity, name: String, banner: String,
                                  callback: (PurchaseResult) -> Unit) {
            val billManager = PurchaseHistory(activity)

            billManager.queryHistory(activity, object : PurchaseHistoryCallback {
                override fun onPurchasesUpdated(records: MutableList<PurchaseItem>) {
                    try {
                        PremiumDialog(activity, billManager, name, null)
                                .setBannerUrl(banner)
                                .setDismissCallback(callback)
                                .show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        }

        /**
         * Default for showPremium, so callers may omit a result handler.
         */
        private object NoOpResultCallback : (PurchaseResult) -> Unit {
            override fun invoke(p1: PurchaseResult) {
                // No-op
            }
        }

        fun showPremium(activity: Activity, name: String,
                        callback: (PurchaseResult) -> Unit = NoOpResultCallback) {
            val billManager = PurchaseHistory(activity)

            billManager.queryHistory(activity, object : PurchaseHistoryCallback {
                override fun onPurchasesUpdated(records: MutableList<PurchaseItem>) {
                    try {
                        PremiumDialog(activity, billManager, name, null)
                                .setDismissCallback(callback)
                                .show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        }
    }

    private fun createAlertBuilder(): AlertDialog.Builder {
        // Alert dialogs use an AppCompat base dialog theme rather than the MGDialog style used by
        // this dialog.
        return AlertDialog.Builder(context, com.mopub.mobileads.R.style.Base_Theme_AppCompat_Dialog)
    }

    /**
     * Implemented by listeners that also want to hear when the user taps the cancel button, not
     * only billing cancellations.
     */
    interface PurchaseCancelCallback : PurchaseItemCallback {
        fun onCancelAction()
    }

    /**
     * These no-op objects are defaults that keep callback fields non-null, so they can be invoked
     * without null checks.
     */
    private object NoOpAction : () -> Unit {
        override fun invoke() {
            // No-op
        }
    }

    private object NoOpBooleanCallback : (Boolean) -> Unit {
        override fun invoke(p1: Boolean) {
            // No-op
        }
    }

    private object NoOpResultHandler : (PurchaseResult) -> Unit {
        override fun invoke(p1: PurchaseResult) {
            // No-op
        }
    }

}
