// Stand-in for the app store's billing service, which is not rebuilt here. It holds the product list with
// prices; a purchase answers unpaid unless a test's own call sets `pays`; a paid purchase gets a fresh order id
// in the store's format and joins the purchase history. Answers come on the main looper.
package appstore

import android.os.Handler
import android.os.Looper
import java.util.Random

object AppStore {
    class Product(val sku: String, val type: String, val price: String)

    class Order(val orderId: String, val sku: String, val price: String)

    private val products = listOf(
            Product("premium_single", "inapp", "\$1.99"),
            Product("premium_vip", "inapp", "\$9.99"),
            Product("premium_vip_promotion", "inapp", "\$4.99"),
            Product("premium_vip_discounted", "inapp", "\$6.99"))

    /** Whether purchases are paid; only a test's own call sets it. */
    var pays = false

    /** The order id of the next paid purchase instead of a fresh one; only a test's own call sets it. */
    var nextOrderId: String? = null

    private val orders = ArrayList<Order>()
    private val random = Random()
    private val main = Handler(Looper.getMainLooper())

    fun query(type: String, skus: List<String>, callback: (List<Product>) -> Unit) {
        val found = products.filter { it.type == type && it.sku in skus }
        main.post { callback(found) }
    }

    /** Returns false for an unknown product; else answers the paid order, or null when unpaid. */
    fun purchase(sku: String, callback: (Order?) -> Unit): Boolean {
        val product = products.find { it.sku == sku } ?: return false
        main.post {
            val order = if (pays) Order(nextOrderId ?: newOrderId(), sku, product.price) else null
            if (order != null) {
                nextOrderId = null
                orders.add(order)
            }
            callback(order)
        }
        return true
    }

    fun history(callback: (List<Order>) -> Unit) {
        val copy = orders.toList()
        main.post { callback(copy) }
    }

    private fun newOrderId() = "GPA." + listOf(4, 4, 4, 5).joinToString("-") { n ->
        (1..n).joinToString("") { random.nextInt(10).toString() }
    }
}
