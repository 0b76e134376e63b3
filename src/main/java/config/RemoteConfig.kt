/*
 * Looks up a key first in the ConfigServer values and then in DEFAULTS, and a key found in neither
 * yields an empty string.
 */
package config

import remoteconfig.ConfigServer

/**
 * Remote config: the values the server serves, else the in-app defaults.
 */
class RemoteConfig {
    fun getString(key: String): String = ConfigServer.values[key] ?: DEFAULTS[key] ?: ""

    /**
     * Only the text true, in any case, gives true, so a server value of false overrides the
     * default true of watch_ad_open.
     */
    fun getBoolean(key: String): Boolean = getString(key).toBoolean()

    companion object {
        private val DEFAULTS = mapOf(
                keyWatchAdOpen() to "true",
                keyShowCampaignOnAdError() to "false",
                FeatureFlags.Key.SHOW_ORIGINAL_PRICE.configKey to "true",
                FeatureFlags.Key.PROMOTION_ACTIVE.configKey to "true",
                FeatureFlags.Key.REQUIRE_LOGIN_FOR_VIP.configKey to "false")

        fun keyWatchAdOpen() = "watch_ad_open"

        fun keyWatchAdConfig() = "watch_ad_config"

        fun keyShowCampaignOnAdError() = "show_campaign_on_ad_error"

        fun keyRewardCampaign() = "reward_campaign"
    }
}
