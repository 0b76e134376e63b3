/*
 * Tests the login paths around the premium dialog. These are its login button, a VIP purchase that
 * first requires signing in, the promotion offered after a single purchase, and the retries when
 * writing purchase info fails. Each sign-in runs on a real LoginActivity built from the intent the
 * app just started.
 */
package billing

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

import appstore.AppStore
import cloud.CloudStore
import com.future.launcher.edex.R
import com.ss.berris.accounts.LoginActivity
import com.ss.berris.impl.AppConfig
import com.ss.berris.premium.PurchaseResult
import indi.shinado.piping.account.UserInfo
import indi.shinado.piping.account.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginTest : DialogTest() {
    private val results = ArrayList<PurchaseResult>()

    /**
     * Opens the dialog for source unlockWidget, with the reported results collected in order.
     */
    private fun open(): PremiumDialog {
        PremiumDialog.showPremium(activity, "unlockWidget") { results.add(it) }
        idle()
        return latest() as PremiumDialog
    }

    /** Signs in on the LoginActivity that the app just started. */
    private fun signIn(name: String): LoginActivity {
        // Fails the test unless the last started activity is LoginActivity.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get().also { enterName(it, name) }
    }

    private fun enterName(login: LoginActivity, name: String) {
        login.findViewById<EditText>(R.id.login_name).setText(name)
        login.findViewById<View>(R.id.btn_login).performClick()
        idle()
    }

    @Test
    fun loginButtonSignsInAndReachesTheDialog() {
        val d = open()
        d.findViewById<View>(R.id.btn_login).performClick()
        // A blank name keeps the login screen open and shows the name_required toast.
        val login = signIn("")
        assertEquals(str(R.string.name_required), ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)

        // A real name finishes the screen and marks the dialog LOGGED_IN. It also hides the
        // dialog's login button, toasts a welcome and stores the nickname.
        enterName(login, "ann")
        assertTrue(login.isFinishing)
        assertEquals(PurchaseResult.LOGGED_IN, d.purchaseResult)
        assertEquals(View.GONE, d.findViewById<View>(R.id.btn_login).visibility)
        assertEquals(str(R.string.welcome_back), ShadowToast.getTextOfLatestToast())
        assertEquals("ann", UserManager(activity).getUser()!!.nickName)
    }

    @Test
    fun vipPurchaseSignsInAndMakesTheUserVip() {
        AppStore.pays = true
        val d = open()
        // With no user stored, Go premium starts the login screen, which signIn then checks.
        d.findViewById<View>(R.id.btn_go_premium).performClick()
        idle()
        signIn("bob")

        // The paid VIP purchase is written once under the new user's id, and the Users record for
        // bob is marked VIP.
        val user = UserManager(activity).getUser()!!
        val record = CloudStore.find("Purchases", "uId", user.id).values.single()
        assertEquals(Skus.vipSku(), record["sku"])
        assertEquals(true, CloudStore.find("Users", "name", "bob")[user.id]!!["isVIP"])
        assertEquals(listOf(PurchaseResult.PURCHASED_VIP), results)
        // Success also makes AppConfig premium and shows a dialog containing the became_vip text.
        assertTrue(AppConfig.isPremium())
        val becameVip = ArrayList<View>()
        latest().window!!.decorView.findViewsWithText(becameVip, str(R.string.became_vip), View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, becameVip.size)

        // Starting LoginActivity directly and signing in as bob again yields a stored user with
        // the VIP flag.
        activity.startActivity(Intent(activity, LoginActivity::class.java))
        signIn("bob")
        assertTrue(UserManager(activity).getUser()!!.isVIPPremium)
    }

    @Test
    fun promotionLoginBuysThePromotion() {
        AppStore.pays = true
        val d = open()
        // Buying the single option leads to a follow-up dialog whose login button signs in. After
        // that, the promotion SKU is bought for that user and reported as VIP.
        d.findViewById<View>(R.id.premium_selection_single).performClick()
        d.findViewById<View>(R.id.btn_go_premium).performClick()
        idle()
        latest().findViewById<View>(R.id.btn_login).performClick()
        signIn("cid")

        val user = UserManager(activity).getUser()!!
        assertEquals(Skus.promotionSku(), CloudStore.find("Purchases", "uId", user.id).values.single()["sku"])
        assertEquals(listOf(PurchaseResult.PURCHASED_VIP), results)
    }

    @Test
    fun failedUserWriteRetriesThenOffersEmail() {
        // With this stored user, the write of the purchase info fails.
        UserManager(activity).setUser(UserInfo("no-such-user", "dan", false, false))
        AppStore.pays = true
        open().findViewById<View>(R.id.btn_go_premium).performClick()
        idle()

        // Five toasts appear, and the last is the retry message formatted with 4. The result is
        // then PURCHASE_FAILED, and an alert shows the failed-write message.
        assertEquals(5, ShadowToast.shownToastCount())
        assertEquals(str(R.string.retry_on_failure_to_write_purchase_info, 4), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(PurchaseResult.PURCHASE_FAILED), results)
        assertEquals(str(R.string.failed_to_write_purchase_info), (latest() as AlertDialog).text(android.R.id.message))
    }
}
