/*
 * Checks order ids against the store format and shows purchase dialogs at full width.
 */
package purchase

import android.app.Dialog
import android.view.ViewGroup

object PurchaseHelper {
    /**
     * The store's order ids: "GPA." and four groups of digits, 4-4-4-5, with "..N" on a renewal.
     */
    private val ORDER_ID = Regex("GPA\\.\\d{4}-\\d{4}-\\d{4}-\\d{5}(\\.\\.\\d+)?")

    /**
     * matches needs the whole string, so a last group of four digits fails, and so does any extra
     * prefix or suffix.
     */
    fun isValidOrderId(orderId: String) = ORDER_ID.matches(orderId)

    /**
     * Fits a purchase dialog to the screen's width and shows it.
     */
    fun showDialog(dialog: Dialog) {
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (!dialog.isShowing) {
            dialog.show()
        }
    }
}
