package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.getTodoHub(context: Context, force: Boolean): JSONObject? = withContext(Dispatchers.IO) {
    val f = if (force) "force=1" else "force=0"
    getWorkspaceJson(context, "/api/agent/workspace/todos/hub?$f", if (force) todoClient else client)
}
