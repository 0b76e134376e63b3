/*
 * A product id with its store-formatted price, such as $1.99.
 */
package indi.shinado.piping.bill

class SkuItem(val sku: String, val price: String)
