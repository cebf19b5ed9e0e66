package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun getWorkspaceTodos(context: Context): JSONObject? =
    withContext(Dispatchers.IO) {
        // Sent with no query options; a null result goes straight back to the caller.
        ApiClient.getWorkspaceJson(context, "/api/agent/workspace/todos")
    }
