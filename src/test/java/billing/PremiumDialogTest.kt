package billing

import android.graphics.Paint
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView

import appstore.AppStore
import cloud.CloudStore
import com.future.launcher.edex.R
import com.nostra13.universalimageloader.core.ImageLoader
import com.ss.berris.events.PremiumChangedEvent
import com.ss.berris.impl.Settings
import com.ss.berris.premium.PurchaseResult
import indi.shinado.piping.bill.PurchaseItem
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import purchase.PurchaseHelper
import java.util.concurrent.TimeUnit

/**
 * Tests the premium dialog: the texts chosen by the source, prices and option selection, limits on
 * the single option, the banner, and what each purchase outcome records in CloudStore, logs and
 * reports. Results reach the shared list through the dialog's callback.
 */
class PremiumDialogTest : DialogTest() {
    private val results = ArrayList<PurchaseResult>()

    /**
     * Shows the dialog for a source, runs queued main-thread work, then returns the newest dialog.
     */
    private fun open(source: String): PremiumDialog {
        PremiumDialog.showPremium(activity, source) { results.add(it) }
        idle()
        return latest() as PremiumDialog
    }

    private fun PremiumDialog.option(id: Int) = findViewById<CardView>(id)

    /**
     * Reads a text inside an option's card. This is the main price by default, and
     * purchase_price_original, purchase_price_promotion and purchase_desc select the other lines.
     */
    private fun PremiumDialog.price(option: Int, id: Int = R.id.purchase_price) = option(option).findViewById<TextView>(id).text.toString()

    private fun purchases(sku: String) = CloudStore.find("Purchases", "sku", sku).values

    @Test
    fun textsFollowTheSource() {
        // Each source's expected subtitle: feedAd and Ads share one, as do applyTheme and
        // configTheme.
        val subtitles = mapOf("unlockWidget" to R.string.item_locked_content, "selectWidget" to R.string.item_locked_widget,
                "feedAd" to R.string.remove_ads_n_unlock_widget, "Ads" to R.string.remove_ads_n_unlock_widget,
                "applyTheme" to R.string.theme_contains_locked_feature, "configTheme" to R.string.theme_contains_locked_feature,
                "features" to R.string.feature_require_premium, "tooManyVideos" to R.string.unlock_widget_promotion)
        for ((source, subtitle) in subtitles) {
            assertEquals(source, str(subtitle), open(source).text(R.id.premium_dialog_subtitle_tv))
        }
        // Some sources also change the title or the first privilege line, and themes hides the
        // subtitle.
        assertEquals(str(R.string.too_many_ads), open("feedAd").text(R.id.premium_dialog_title_tv))
        assertEquals(str(R.string.tired_of_videos), open("tooManyVideos").text(R.id.premium_dialog_title_tv))
        assertEquals(str(R.string.premium_privilege_single_0_widget), open("selectWidget").text(R.id.vip0Tv))
        assertEquals(View.GONE, open("themes").findViewById<View>(R.id.premium_dialog_subtitle_tv).visibility)

        // config hides privilege_1 and labels the single option's description as not applicable.
        open("config").apply {
            assertEquals(View.GONE, findViewById<View>(R.id.privilege_1).visibility)
            assertEquals(str(R.string.not_applicatable), price(R.id.premium_selection_single, R.id.purchase_desc))
        }
        // applyTheme relabels the free option as cancel, and features hides it.
        assertEquals(str(R.string.cancel), open("applyTheme").text(R.id.btn_free_option))
        assertEquals(View.GONE, open("features").findViewById<View>(R.id.btn_free_option).visibility)
    }

    @Test
    fun pricesComeFromTheStoreAndVipIsSelected() {
        val d = open("unlockWidget")
        // The prices come from the store: $1.99 for single and $9.99 for VIP, with $6.99 as the
        // VIP card's original-price line.
        assertEquals("\$1.99", d.price(R.id.premium_selection_single))
        assertEquals("\$9.99", d.price(R.id.premium_selection_multiple))
        assertEquals("\$6.99", d.price(R.id.premium_selection_multiple, R.id.purchase_price_original))
        // With no start time stored yet, getStartTime stores the current time, which leaves nearly
        // the whole day, so the countdown reads 23:59 and some seconds.
        assertTrue(d.price(R.id.premium_selection_multiple, R.id.purchase_price_promotion).startsWith("Ends in 23:59:"))
        // Option 1 is VIP, selected by default, and option 0 is single.
        assertEquals(1, d.selectedOption)
        assertEquals(str(R.string.go_premium), d.text(R.id.btn_go_premium))

        // Picking single renames the button to unlock and colours its card blue. It also strikes
        // through the privilege_3 text but not vip0Tv, and going back to VIP removes the strike.
        d.option(R.id.premium_selection_single).performClick()
        assertEquals(0, d.selectedOption)
        assertEquals(str(R.string.unlock), d.text(R.id.btn_go_premium))
        assertEquals(activity.getColor(R.color.blue), d.option(R.id.premium_selection_single).cardBackgroundColor.defaultColor)
        val privilege = d.findViewById<LinearLayout>(R.id.privilege_3).getChildAt(1) as TextView
        assertTrue(privilege.paint.flags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals(0, d.findViewById<TextView>(R.id.vip0Tv).paint.flags and Paint.STRIKE_THRU_TEXT_FLAG)

        d.option(R.id.premium_selection_multiple).performClick()
        assertEquals(1, d.selectedOption)
        assertEquals(0, privilege.paint.flags and Paint.STRIKE_THRU_TEXT_FLAG)
    }

    @Test
    fun restrictedSourcesAndPremiumUsersCannotPickSingle() {
        // For config, the single card ignores clicks and VIP stays selected.
        open("config").apply {
            option(R.id.premium_selection_single).performClick()
            assertEquals(1, selectedOption)
        }
        // In EventBus's default thread mode, a registered subscriber such as AppConfig gets this
        // before post returns. The next dialog then finds a premium user: it shows you_are_premium
        // on the single card and again keeps VIP selected.
        EventBus.getDefault().post(PremiumChangedEvent(true))
        open("unlockWidget").apply {
            assertEquals(str(R.string.you_are_premium), price(R.id.premium_selection_single))
            option(R.id.premium_selection_single).performClick()
            assertEquals(1, selectedOption)
        }
    }

    @Test
    fun bannerShowsForTheSingleOption() {
        val url = "drawable://" + R.drawable.banner_unlock_widget
        PremiumDialog.showPremiumWithBanner(activity, "unlockWidget", url) { results.add(it) }
        idle()
        val d = latest() as PremiumDialog
        d.option(R.id.premium_selection_single).performClick()
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(d.findViewById<ImageView>(R.id.banner)).startsWith(url))
    }

    @Test
    fun singlePurchaseShowsThePromotion() {
        // With pays set, the purchase completes; left false, as in unpaidPurchaseIsCancelled, it
        // ends cancelled.
        AppStore.pays = true
        // Counting before and after keeps the check valid even if the table already holds records
        // with this sku.
        val before = purchases(Skus.singleSku()).size
        val d = open("unlockWidget")
        d.option(R.id.premium_selection_single).performClick()
        d.findViewById<View>(R.id.btn_go_premium).performClick()
        idle()

        val records = purchases(Skus.singleSku())
        assertEquals(before + 1, records.size)
        // The new record carries the success code as states and an order id in the store format,
        // and a PurchaseTime_level_1 line is logged.
        assertEquals(PurchaseItem.CODE_SUCCEED, records.last()["states"])
        assertTrue(PurchaseHelper.isValidOrderId(records.last()["orderId"] as String))
        assertTrue(logged("PurchaseTime_level_1"))

        val promotion = latest()
        // The follow-up dialog offers VIP at $4.99 against the $6.99 original and shows a login
        // button.
        assertEquals("Become VIP for \$4.99 instead of \$6.99", promotion.text(R.id.purchase_msg_promotion))
        assertEquals(View.VISIBLE, promotion.findViewById<View>(R.id.btn_login).visibility)
        promotion.cancel()
        idle()
        assertEquals(listOf(PurchaseResult.PURCHASED_SINGLE), results)
    }

    @Test
    fun unpaidPurchaseIsCancelled() {
        // pays stays false from setUp, so the default VIP purchase ends cancelled and is logged
        // both as P3_cancel_1 and as a sourced cancelVIP event.
        val d = open("unlockWidget")
        d.findViewById<View>(R.id.btn_go_premium).performClick()
        idle()
        assertEquals(PurchaseResult.PURCHASE_CANCELLED, d.purchaseResult)
        assertTrue(logged("P3_cancel_1"))
        assertTrue(logged("P3_f event=cancelVIP source=unlockWidget"))
        // The cancel button then hands that result to the callback.
        d.findViewById<View>(R.id.btn_cancel).performClick()
        assertEquals(listOf(PurchaseResult.PURCHASE_CANCELLED), results)
    }

    @Test
    fun invalidOrderIdIsRecordedAndReported() {
        AppStore.pays = true
        // This order id is outside the GPA format, so the purchase fails. A record with this id is
        // still written, with states set to ERROR_CODE_INVALID_ID, and an alert explains the
        // failure.
        AppStore.nextOrderId = "1299976316905470.5758"
        val d = open("unlockWidget")
        d.option(R.id.premium_selection_single).performClick()
        d.findViewById<View>(R.id.btn_go_premium).performClick()
        idle()

        assertEquals(PurchaseResult.PURCHASE_FAILED, d.purchaseResult)
        val record = CloudStore.find("Purchases", "orderId", "1299976316905470.5758").values.single()
        assertEquals(PurchaseItem.ERROR_CODE_INVALID_ID, record["states"])
        val alert = latest() as AlertDialog
        assertEquals(str(R.string.failed_to_purchase_invalid_id), alert.text(android.R.id.message))
    }

    @Test
    fun promotionCountsDownThenEnds() {
        // The promotion now ends 1.5 s from now: end = start + 86,400,000 = now + 1,500 ms.
        val start = System.currentTimeMillis() - Settings.PROMOTION_DURATION + 1500
        // commit writes synchronously, and because the key now exists, getStartTime keeps this
        // value instead of storing the current time.
        activity.getSharedPreferences("settings", 0).edit().putLong(Settings.KEY_START_TIME, start).commit()
        val d = open("unlockWidget")
        // With under two seconds left, both countdowns read 00:00:0 followed by one digit.
        assertTrue(d.price(R.id.premium_selection_multiple, R.id.purchase_price_promotion).startsWith("Ends in 00:00:0"))
        assertTrue(d.text(R.id.last_minute_counting).startsWith("Last-minute discount ends in 00:00:0"))

        // Real time passes the end, and then the looper runs the tasks due in the next two
        // seconds, so the countdown reaches its over state.
        Thread.sleep(1600)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(str(R.string.promotion_is_over), d.price(R.id.premium_selection_multiple, R.id.purchase_price_promotion))
        assertEquals(str(R.string.promotion_is_over), d.text(R.id.last_minute_counting))

        // once over, the VIP card offers the discounted SKU's price
        open("unlockWidget").apply {
            // The price here is $6.99, against $9.99 while the promotion ran.
            assertEquals("\$6.99", price(R.id.premium_selection_multiple))
            assertEquals(str(R.string.promotion_is_over), price(R.id.premium_selection_multiple, R.id.purchase_price_promotion))
        }
    }

    @Test
    fun cancelDismissesWithTheCurrentResult() {
        var cancelled = false
        val callback = object : PremiumDialog.PurchaseCancelCallback {
            override fun onCancelAction() {
                cancelled = true
            }

            override fun onPurchaseCancelled(item: PurchaseItem, code: Int) {}

            override fun onPurchasesUpdated(purchase: PurchaseItem) {}
        }
        // The dialog is built directly rather than through showPremium, so the dismiss callback is
        // attached here.
        val d = PremiumDialog(activity, PurchaseHistory(activity), "unlockWidget", callback).setDismissCallback { results.add(it) }
        d.show()
        d.findViewById<View>(R.id.btn_cancel).performClick()
        assertTrue(cancelled)
        assertFalse(d.isShowing)

        open("applyTheme").findViewById<View>(R.id.btn_free_option).performClick()
        // Both dismissals, by cancel and by applyTheme's free option, report NONE.
        assertEquals(listOf(PurchaseResult.NONE, PurchaseResult.NONE), results)
    }

    @Test
    fun orderIdsFollowTheStoreFormat() {
        // A valid id has groups of 4, 4, 4 and 5 digits, optionally followed by ..N, while a short
        // last group or a bare number fails.
        assertTrue(PurchaseHelper.isValidOrderId("GPA.1234-5678-9012-34567"))
        assertTrue(PurchaseHelper.isValidOrderId("GPA.1234-5678-9012-34567..2"))
        assertFalse(PurchaseHelper.isValidOrderId("GPA.1234-5678-9012-3456"))
        assertFalse(PurchaseHelper.isValidOrderId("1299976316905470.5758"))
        assertFalse(PurchaseHelper.isValidOrderId(""))
    }
}
