/*
 * Sets and reads the desktop agent's permit mode at one workspace path, POST to set and GET to
 * read, both on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 设置电脑端智能体的权限模式。 */
suspend fun setAgentPermit(context: Context, mode: String): JSONObject = withContext(Dispatchers.IO) {
    ApiClient.postWorkspaceJson(context, "/api/agent/workspace/agent/permit", JSONObject().put("mode", mode))
}

/**
 * Read counterpart of setAgentPermit.
 */
internal suspend fun agentPermit(context: Context): JSONObject =
    withContext(Dispatchers.IO) {
        ApiClient.getWorkspaceJson(context, "/api/agent/workspace/agent/permit")
    }
