/*
 * Fetches one page of a platform's work orders, filtered by status, on the IO dispatcher; force
 * sets the flag and chooses the client.
 */
package com.melteno.pvops.agent

import android.content.Context
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun getWorkspaceWorkOrders(
    platform: String,
    status: String,
    force: Boolean,
    context: Context,
    page: Int,
    pageSize: Int,
): JSONObject? = withContext(Dispatchers.IO) {
    // platform and status are URL-encoded, but page and pageSize go in as plain numbers; for
    // example, page 2 with size 50 gives "page=2&page_size=50".
    val p = URLEncoder.encode(platform, "UTF-8")
    val s = URLEncoder.encode(status, "UTF-8")
    val f = if (force) "force=1" else "force=0"
    val client = if (force) ApiClient.todoClient else ApiClient.client
    ApiClient.getWorkspaceJson(
        context,
        "/api/agent/workspace/platform-progress/$p/work-orders?status=$s&page=$page&page_size=$pageSize&$f",
        client,
    )
}
