/*
 * Keeps an in-memory premium flag that only PremiumChangedEvent posts change.
 */
package com.ss.berris.impl

import com.ss.berris.events.PremiumChangedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

object AppConfig {
    private var premium = false

    init {
        // Registration happens on first access to the object, so events posted before that never
        // reach it.
        EventBus.getDefault().register(this)
    }

    fun isLite() = false

    fun isPremium() = premium

    fun getVersion() = "1.0"

    @Subscribe
    fun onPremiumChanged(event: PremiumChangedEvent) {
        premium = event.isPremium
    }
}
