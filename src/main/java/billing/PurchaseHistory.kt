/*
 * Implements the app's billing interface on top of AppStore. Each method forwards to one AppStore
 * call and turns the answer its callback receives into the piping bill types, then hands that to
 * the caller's callback. Store orders become PurchaseItem through one shared mapping, so purchases
 * and the history report the same three fields.
 */
package billing

import android.app.Activity

import appstore.AppStore

import indi.shinado.piping.bill.IBillManager
import indi.shinado.piping.bill.PurchaseHistoryCallback
import indi.shinado.piping.bill.PurchaseItem
import indi.shinado.piping.bill.PurchaseItemCallback
import indi.shinado.piping.bill.SkuItem
import indi.shinado.piping.bill.SkusQueryCallback

/**
 * The app's bill manager: SKU queries, purchases and the purchase history, handed on to the app store.
 */
class PurchaseHistory(val activity: Activity) : IBillManager {

    override fun query(skus: List<String>, type: String, callback: SkusQueryCallback) {
        AppStore.query(type, skus) { products ->
            callback.onSkuDetailsResponse(products.map { SkuItem(it.sku, it.price) })
        }
    }

    override fun startPurchase(sku: String, callback: PurchaseItemCallback): Boolean {
        return AppStore.purchase(sku) { order ->
            if (order == null) {
                // A null order counts as cancelled, and the reported item carries only the
                // requested sku, with no order id and no price.
                callback.onPurchaseCancelled(PurchaseItem("", sku, ""), PurchaseItem.CODE_CANCELLED)
            } else {
                callback.onPurchasesUpdated(toItem(order))
            }
        }
    }

    fun queryHistory(activity: Activity, callback: PurchaseHistoryCallback) {
        AppStore.history { orders ->
            callback.onPurchasesUpdated(orders.map { toItem(it) }.toMutableList())
        }
    }

    private fun toItem(order: AppStore.Order) = PurchaseItem(order.orderId, order.sku, order.price)
}
