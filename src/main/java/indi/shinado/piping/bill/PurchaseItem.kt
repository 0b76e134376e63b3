/*
 * A purchase's order id, sku and price, plus the result codes that purchase records store as
 * states.
 */
package indi.shinado.piping.bill

class PurchaseItem(val orderId: String, val skuId: String, val price: String) {
    companion object {
        const val CODE_SUCCEED = 0
        const val CODE_CANCELLED = 1
        const val ERROR_CODE_INVALID_ID = -202
    }
}
