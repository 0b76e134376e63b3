/*
 * The outcomes the premium dialog reports, and tests see NONE after a plain cancel.
 */
package com.ss.berris.premium

enum class PurchaseResult {
    NONE,
    LOGGED_IN,
    PURCHASED_SINGLE,
    PURCHASED_VIP,
    PURCHASE_CANCELLED,
    PURCHASE_FAILED
}
