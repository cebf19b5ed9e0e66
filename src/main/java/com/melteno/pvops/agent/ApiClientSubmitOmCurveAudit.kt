/*
 * Submits an audit decision for the curve named by guid, then hands the post's reply to
 * waitWorkspaceJob and returns what that gives back.
 */
package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun ApiClient.submitOmCurveAudit(context: Context, guid: String, action: String, confirm: Boolean, remark: String?, wcId: Int?): JSONObject {
    return withContext(Dispatchers.IO) {
        // A null remark leaves the key out, because org.json's put with a null value removes the
        // mapping instead of storing JSON null.
        val payload = JSONObject()
            .put("guid", guid)
            .put("action", action)
            .put("confirm", confirm)
            .put("remark", remark)
        // wc_id is sent only when positive; for example, wcId = 0 or -3 posts no wc_id key at all.
        if (wcId != null && wcId > 0) payload.put("wc_id", wcId)
        waitWorkspaceJob(
            context,
            postWorkspaceJson(context, "/api/agent/workspace/automation/curve/skyworth/submit", payload)
        )
    }
}
