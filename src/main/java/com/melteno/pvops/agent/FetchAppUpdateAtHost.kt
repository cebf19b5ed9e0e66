/*
 * Checks for an app update at one typed host rather than across the hub list, trying each backend
 * candidate resolved from that input in order. It always sends an agent token and uses the shared
 * ApiClient.client. The first reply that parses becomes the result, with the LAN and official
 * download lists left at their defaults. If nothing succeeds, it returns a non-update result
 * carrying the last error and the local version code.
 */
package com.melteno.pvops.agent

import android.content.Context
import okhttp3.Request
import org.json.JSONObject

/** 测试单个 IP / host 的更新接口（不并行扫 hub）。 */
internal suspend fun fetchAppUpdateAtHost(
    context: Context,
    hostInput: String,
): ApiClient.AppUpdateInfo {
    val localVer = ApiClient.localVersionCode(context)
    // A blank saved token is replaced by the built-in default from resources, so the header is
    // always present.
    val token = Prefs.agentToken(context).ifBlank { context.getString(R.string.default_agent_token) }
    // If the input resolves to no candidates, the saved backend URL is used instead; a blank saved
    // URL leaves the list empty and the loop never runs.
    val bases = ApiClient.resolveBackendCandidates(hostInput).ifEmpty {
        listOf(Prefs.backendUrl(context).trimEnd('/')).filter { it.isNotBlank() }
    }
    var lastErr = ""
    for (base in bases) {
        val root = base.trimEnd('/')
        val url = "$root/api/mobile/app-update?version_code=$localVer"
        try {
            val req = Request.Builder().url(url).header("X-Agent-Token", token).get().build()
            ApiClient.client.newCall(req).execute().use { resp ->
                val bodyStr = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // The base is added to the message so the user can tell which candidate gave
                    // that status.
                    lastErr = "HTTP ${resp.code} @ $base"
                    return@use
                }
                val roll = UpdateRollout.apply(JSONObject(bodyStr), Prefs.bindPhone(context))
                val remoteVer = roll.optInt("version_code", 0)
                val serverUpd = roll.optBoolean("", true)
                // This return leaves the whole function from inside the inline use block, so later
                // candidates are never tried.
                return ApiClient.AppUpdateInfo(
                    serverUpd,
                    roll.optString("notes", ""),
                    UpdateInstallGate.countsAsUpdate(
                        roll.has("update_available"),
                        roll.optBoolean("update_available", false),
                        remoteVer,
                        localVer,
                    ),
                    remoteVer,
                    roll.optString("version_name", ""),
                    localVer,
                    VersionGate.allowForce(roll.optBoolean("force", false), roll.optInt("min_pc_version", 0)),
                    roll.optString("sha256", ""),
                    roll.optLong("size_bytes", 0L),
                    roll.optString("notes", ""),
                )
            }
        } catch (e: Exception) {
            // Errors use userMessage with an empty fallback, unlike the update-specific wording in
            // fetchAppUpdate.
            lastErr = NetErrorCopy.userMessage(e.message, "")
        }
    }
    // With no candidates, or only failures that left no text, the message here is empty.
    return ApiClient.AppUpdateInfo(false, lastErr, localVersionCode = localVer)
}
