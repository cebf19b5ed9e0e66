/*
 * Loads the workshop platform account list on the IO dispatcher by combining three sources: a
 * cached response stored in Prefs, accounts held in AccountVault, and a live fetch from the
 * workspace API bases. If no base is configured, it returns the cache and vault merged under a
 * not-connected message. Otherwise it tries each base in order, and the first response that is ok
 * and has accounts is merged with the cache and vault and returned. If every base fails, the last
 * failure is merged with the cache and vault instead.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun fetchWorkshopPlatformsBody(context: Context): WorkshopPlatformsLogic.Info = withContext(Dispatchers.IO) {
        var cached: WorkshopPlatformsLogic.Info? = WorkshopPlatformsLogic.parse(Prefs.workshopPlatformsCacheJson(context))
        // A cache with no accounts is dropped, so mergeCache later receives null rather than an
        // empty list.
        if (!WorkshopPlatformsLogic.hasAccounts(cached!!)) cached = null
        // This vault snapshot serves only the no-base and all-failed paths.
        val vault = WorkshopPlatformsLogic.vaultItems(AccountVault.platforms(context))
        val bases = ApiClient.workspaceApiBases(context)
        if (bases.isEmpty()) {
            return@withContext WorkshopPlatformsLogic.mergeVault(
                WorkshopPlatformsLogic.mergeCache(WorkshopPlatformsLogic.empty(message = "未连接电脑"), cached),
                vault,
            )
        }
        var lastFail: WorkshopPlatformsLogic.Info = WorkshopPlatformsLogic.empty(message = "读取失败")
        // Try each workspace base until one returns a usable account list.
        for (base in bases) {
            val req = with(ApiClient) {
                Request.Builder().url("${base.trimEnd('/')}/api/external-login/workshop-platforms").relayAuth(context)
            }.get().build()
            try {
                // The body is read before the status check, and use closes the response on every
                // path.
                val success = ApiClient.workspaceHttp(base, ApiClient.client).newCall(req).execute().use { resp ->
                    val text = resp.body?.string() ?: ""
                    if (!resp.isSuccessful) {
                        lastFail = WorkshopPlatformsLogic.empty(message = "HTTP ${resp.code}")
                        return@use null
                    }
                    val parsed = WorkshopPlatformsLogic.parse(text)
                    if (WorkshopPlatformsLogic.shouldReplaceCache(parsed, cached)) {
                        Prefs.cacheWorkshopPlatformsJson(context, text)
                    }
                    AccountVault.rememberFromInfo(context, parsed)
                    // Any successful HTTP response marks this base as remembered, even if the
                    // payload is then rejected.
                    ApiClient.rememberWorkspaceBase(base)
                    // A payload that is not ok or has no accounts becomes the fallback result, and
                    // the next base is tried.
                    if (!parsed.ok || !WorkshopPlatformsLogic.hasAccounts(parsed)) {
                        lastFail = parsed
                        return@use null
                    }
                    WorkshopPlatformsLogic.mergeVault(
                        WorkshopPlatformsLogic.mergeCache(parsed, cached),
                        WorkshopPlatformsLogic.vaultItems(AccountVault.platforms(context)),
                    )
                }
                if (success != null) return@withContext success
            } catch (e: Exception) {
                // Network or parsing exceptions become a user-facing failure message, and the loop
                // moves to the next base.
                lastFail = WorkshopPlatformsLogic.empty(message = NetErrorCopy.userMessage(e.message, "读取失败"))
            }
        }
        WorkshopPlatformsLogic.mergeVault(WorkshopPlatformsLogic.mergeCache(lastFail, cached), vault)
    }
