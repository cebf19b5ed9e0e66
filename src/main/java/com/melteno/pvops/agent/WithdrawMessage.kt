/*
 * Asks the server to withdraw a message by its id, then reloads the fragment.
 */
package com.melteno.pvops.agent

import android.content.Context

import org.json.JSONObject

/** Withdraw a message via the server, then reload. */
internal suspend fun withdrawMessage(
    app: Context,
    message: JSONObject,
    fragment: PvAgentFragment,
) {
    ApiClient.postPvAgentAction(
        app,
        "/api/agent/workspace/agent/message/withdraw",
        JSONObject().put("id", message.optString("id")),
    )
    // Reached only after the post call returns; an exception from it skips the reload.
    fragment.reload(true)
}
