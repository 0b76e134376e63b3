/*
 * Holds the fixed product ids and the type string passed to store queries, plus a discounted VIP
 * price that every setDiscountedVipPrice call overwrites.
 */
package billing

/**
 * The store's product ids of the premium dialog, all of the in-app type.
 */
object Skus {
    private var discountedVipPrice: String? = null

    fun singleSku() = "premium_single"

    fun vipSku() = "premium_vip"

    fun promotionSku() = "premium_vip_promotion"

    fun discountedVipSku() = "premium_vip_discounted"

    fun inAppType() = "inapp"

    fun setDiscountedVipPrice(price: String) {
        discountedVipPrice = price
    }
}
