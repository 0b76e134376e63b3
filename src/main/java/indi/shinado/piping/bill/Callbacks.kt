/*
 * Callback contracts for billing results: the SKU query list may be null, while the history always
 * arrives as a mutable list.
 */
package indi.shinado.piping.bill

interface PurchaseItemCallback {
    fun onPurchaseCancelled(item: PurchaseItem, code: Int)

    fun onPurchasesUpdated(purchase: PurchaseItem)
}

interface SkusQueryCallback {
    fun onSkuDetailsResponse(items: List<SkuItem>?)
}

interface PurchaseHistoryCallback {
    fun onPurchasesUpdated(records: MutableList<PurchaseItem>)
}
