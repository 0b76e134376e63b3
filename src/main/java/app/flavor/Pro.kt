/*
 * Reports whether this build is the Pro one, and here isPro always returns false.
 */
package app.flavor

object Pro {
    /**
     * This flavour is not the Pro one.
     */
    fun isPro() = false
}
