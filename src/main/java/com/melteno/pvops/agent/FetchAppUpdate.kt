/*
 * Asks each configured update hub in turn for the newest app build and returns the first answer
 * that parses, or the last error if every hub fails. Bases come from PhonePairHubs in order, and
 * each is tried with a GET that carries the local version code. A successful body is passed
 * through UpdateRollout with the bound phone number, and every field of the result is read from
 * that output. Only non-official hubs get the agent token and get remembered as the workspace
 * base.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** 依次尝试各更新地址，返回第一个成功的更新信息；全部失败时返回最后一次的错误。 */
internal suspend fun fetchAppUpdate(context: Context): ApiClient.AppUpdateInfo = withContext(Dispatchers.IO) {
    val token = Prefs.agentToken(context)
    val localVer = ApiClient.localVersionCode(context)
    // The set drops repeated bases while keeping first-seen order, so a hub listed twice is
    // queried once.
    val bases = LinkedHashSet<String>()
    PhonePairHubs.updateBases(Prefs.updateHubUrl(context)).forEach { bases.add(it) }
    // With no bases there is nothing to ask, so this returns a non-update result with an empty
    // message and makes no network call.
    if (bases.isEmpty()) return@withContext ApiClient.AppUpdateInfo(false, "")

    // Stays the result if no base is ever tried or answered; every later failure overwrites it.
    var lastErr = ApiClient.AppUpdateInfo(false, "更新服务器暂时连不上")
    for (base in bases) {
        val url = "${base.trimEnd('/')}/api/mobile/app-update?version_code=$localVer"
        val req = Request.Builder().url(url).get().apply {
            // The token goes only to non-official hubs, and only when a token is saved.
            if (token.isNotBlank() && !PhonePairHubs.isOfficialHub(base)) header("X-Agent-Token", token)
        }.build()
        try {
            ApiClient.smsClientForBase(base).newCall(req).execute().use { resp ->
                val bodyStr = resp.body?.string().orEmpty()
                // On a non-2xx reply the code is kept as the error and the loop moves on to the
                // next base; use still closes the response.
                if (!resp.isSuccessful) {
                    lastErr = ApiClient.AppUpdateInfo(false, "HTTP ${resp.code}")
                    return@use
                }
                // A body that is not JSON throws here and falls to the catch below, so that base
                // counts as failed.
                val root = UpdateRollout.apply(JSONObject(bodyStr), Prefs.bindPhone(context))
                // Entries are trimmed, and only those starting with "http" are kept; blanks and
                // other schemes are dropped.
                val localHints = buildList {
                    val arr = root.optJSONArray("lan_apk_urls")
                    if (arr != null) for (i in 0 until arr.length()) {
                        val u = arr.optString(i, "").trim()
                        if (u.startsWith("http")) add(u)
                    }
                }
                val officialHints = buildList {
                    val arr = root.optJSONArray("official_apk_urls")
                    if (arr != null) for (i in 0 until arr.length()) {
                        val u = arr.optString(i, "").trim()
                        if (u.startsWith("http")) add(u)
                    }
                }
                // The base is recorded only after its reply parsed, so an unreachable or broken
                // hub is never remembered.
                if (!PhonePairHubs.isOfficialHub(base)) {
                    ApiClient.rememberWorkspaceBase(base)
                }
                val remoteVer = root.optInt("version_code", 0)
                val serverUpd = root.optBoolean("", true)
                // Returning from withContext ends the loop at the first hub that answered with
                // parseable JSON.
                return@withContext ApiClient.AppUpdateInfo(
                    serverUpd,
                    root.optString("notes", ""),
                    UpdateInstallGate.countsAsUpdate(
                        root.has("update_available"),
                        root.optBoolean("update_available", false),
                        remoteVer,
                        localVer,
                    ),
                    remoteVer,
                    root.optString("version_name", ""),
                    localVer,
                    VersionGate.allowForce(root.optBoolean("force", false), root.optInt("min_pc_version", 0)),
                    root.optString("sha256", ""),
                    root.optLong("size_bytes", 0L),
                    root.optString("notes", ""),
                    root.optString("fast_download_path", "/mobile-updates/PVagent-Mobile.apk"),
                    localHints,
                    root.optString("download_hint", ""),
                    root.optString("primary_lan_apk_url", ""),
                    root.optBoolean("official", false),
                    officialApkUrls = officialHints,
                )
            }
        } catch (e: Exception) {
            // A network or parse failure becomes a user-facing message, with a fixed fallback when
            // the exception has no usable text.
            lastErr = ApiClient.AppUpdateInfo(
                false,
                NetErrorCopy.updateMessage(e.message, "更新服务器暂时连不上"),
            )
        }
    }
    // Reached only when no base returned, so this reports the failure from the last base tried.
    lastErr
}
