/*
 * The billing contract for SKU lookups and for starting purchases, which PurchaseHistory
 * implements.
 */
package indi.shinado.piping.bill

interface IBillManager {
    fun query(skus: List<String>, type: String, callback: SkusQueryCallback)

    /**
     * Returns false when the purchase can't be started.
     */
    fun startPurchase(sku: String, callback: PurchaseItemCallback): Boolean
}
