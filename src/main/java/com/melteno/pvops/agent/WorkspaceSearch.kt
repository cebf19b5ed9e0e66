/*
 * Starts a workspace search job on the backend with a time budget in seconds, then suspends on the
 * IO dispatcher until the job's result is returned.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 工作台资料检索：提交搜索任务并等待任务结果。
 */
suspend fun workspaceSearch(context: Context, query: String, budgetSec: Double): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("query", query)
        .put("budget_sec", budgetSec)
    val start = ApiClient.postWorkspaceJson(context, "/api/agent/workspace/search", body)
    // The job's start response goes straight to the waiter, whose JSON becomes this function's
    // result.
    ApiClient.waitWorkspaceJob(context, start)
}
