/*
 * An EventBus message carrying the new premium state, which AppConfig copies.
 */
package com.ss.berris.events

class PremiumChangedEvent(val isPremium: Boolean)
