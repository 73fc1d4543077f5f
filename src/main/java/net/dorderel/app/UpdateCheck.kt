/*
 * Checks for an app update, stores it as JSON under an "android" key, records the check time and
 * asks the activity to show it.
 */
package net.dorderel.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun updateCheck(now: Long, activity: MainActivity) {
    val update = try {
        withContext(Dispatchers.IO) { updateFetch() }
    } catch (e: Exception) {
        // A failed fetch returns early, so lastUpdateCheck is not advanced and a later check can
        // retry.
        return
    }
    try {
        Store.updateJson =
            update?.let {
                JSONObject()
                    .put(
                        "android",
                        JSONObject()
                            .put("version", it.version)
                            .put("url", it.url)
                            .put("sha256", it.sha256)
                            .put("notes", it.notes),
                    )
                    .toString()
            }
        Store.lastUpdateCheck = now
        activity.showUpdate()
    } catch (_: Exception) {
        // storing or showing the update is non-fatal
    }
}
