/*
 * Reads named on/off switches from RemoteConfig, and each Key carries its config key string.
 */
package config

class FeatureFlags {
    enum class Key(val configKey: String) {
        SHOW_ORIGINAL_PRICE("show_original_price"),
        PROMOTION_ACTIVE("promotion_active"),
        REQUIRE_LOGIN_FOR_VIP("require_login_for_vip")
    }

    fun isEnabled(key: Key) = RemoteConfig().getBoolean(key.configKey)
}
