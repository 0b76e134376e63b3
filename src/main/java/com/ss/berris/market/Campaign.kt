/*
 * Reads a campaign from remote config and shows it as a dialog. CampaignLoader parses the JSON
 * under a key into a Campaign and hands it to exactly one of its two callbacks before returning.
 * CampaignDisplayer then shows that Campaign with a button that opens its url.
 */
package com.ss.berris.market

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri

import com.ss.berris.impl.AppConfigs
import com.ss.common.Logger
import config.RemoteConfig
import org.json.JSONException
import org.json.JSONObject

class Campaign(val id: String, val title: String, val message: String, val action: String, val url: String)

class CampaignLoader(val activity: Activity, val provider: AppConfigs) {
    /**
     * Reads the campaign kept in remote config under [key], as JSON; none or unreadable calls [onFailed].
     */
    fun load(key: String, onLoaded: (Campaign) -> Unit, onFailed: () -> Unit) {
        val campaign = try {
            // Text that is not a JSON object, or that lacks any of the five keys, throws
            // JSONException, which becomes null and routes to onFailed.
            JSONObject(RemoteConfig().getString(key)).run {
                Campaign(getString("id"), getString("title"), getString("message"), getString("action"), getString("url"))
            }
        } catch (e: JSONException) {
            null
        }
        if (campaign == null) onFailed() else onLoaded(campaign)
    }
}

class CampaignDisplayer(val activity: Activity, val placement: String, val campaign: Campaign) {
    /**
     * Shows the campaign in a dialog whose button opens its link; false when the activity can't show it.
     */
    fun display(): Boolean {
        if (activity.isFinishing) {
            return false
        }
        Logger.d("Campaign", "display ${campaign.id} at $placement")
        AlertDialog.Builder(activity)
                .setTitle(campaign.title)
                .setMessage(campaign.message)
                .setPositiveButton(campaign.action) { _, _ ->
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(campaign.url)))
                }
                .show()
        return true
    }
}
