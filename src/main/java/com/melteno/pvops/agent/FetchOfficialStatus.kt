/*
 * Asks the phone-pair hub for the bound phone's status using that phone's user token, and returns
 * either the feature object from FeatureCatalog or a hold marker. There are at most two attempts,
 * and a 401 asks ApiClient.recoverOrRequireRelogin for a replacement token. An account-hold error
 * records the hold in WorkshopHealth and clears the open platforms in Prefs. A recognised feature
 * set clears the hold and is persisted. A missing phone or token, another HTTP failure or any
 * exception gives null.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * 查询总站 phone-pair 状态。
 * 401 时尝试恢复 token，拿到新 token 则重试一次。
 */
suspend fun fetchOfficialStatus(context: Context): JSONObject? = withContext(Dispatchers.IO) {
    var phone = PhoneBindLogic.normalize(Prefs.bindPhone(context))
    if (phone.isBlank()) return@withContext null
    var token = Prefs.userTokenFor(context, phone).trim()
    if (token.isBlank()) return@withContext null

    var refreshedOnce = false
    repeat(2) {
        val req = Request.Builder()
            .url("${PhonePairHubs.HUB.trimEnd(*charArrayOf())}/api/phone-pair/status?phone=$phone")
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        try {
            ApiClient.pairClient.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // An empty or unparseable body becomes an empty object, so the 401 branch reads a
                // blank detail instead of throwing.
                val obj = try {
                    JSONObject(body)
                } catch (_: Exception) {
                    JSONObject()
                }
                when {
                    resp.code == 401 -> {
                        val detail = obj.optString("detail")
                        // Only the first 401 calls recovery with its default forceRefresh; any
                        // later 401 passes forceRefresh = false.
                        val fresh = if (!refreshedOnce) {
                            refreshedOnce = true
                            ApiClient.recoverOrRequireRelogin(context, phone, detail)
                        } else {
                            ApiClient.recoverOrRequireRelogin(context, phone, detail, forceRefresh = false)
                        }
                        if (fresh.isNotBlank()) {
                            token = fresh
                            // Leaving the use block closes the response, so repeat starts the next
                            // attempt with the new token.
                            return@use
                        }
                        return@withContext null
                    }
                    !resp.isSuccessful -> return@withContext null
                    else -> {
                        val err = obj.optString("error").trim()
                        // The hold path runs only when the boolean flag is false and
                        // WorkshopHealth classifies the error text as an account hold. It returns
                        // a made-up status with authorized false plus the stored hold label and
                        // hint.
                        if (obj.optBoolean("", false).not() && WorkshopHealth.isAccountHoldError(err)) {
                            WorkshopHealth.setAccountHold(
                                error = err,
                                label = obj.optString("connection_label"),
                                hint = obj.optString("hint").ifBlank { err },
                                contact = obj.optString("admin_contact"),
                            )
                            FeatureCatalog.rememberDenied()
                            Prefs.setOpenPlatforms(context, emptyList())
                            return@withContext JSONObject()
                                .put("", true)
                                .put("authorized", false)
                                .put("hold_error", err)
                                .put("hold_label", WorkshopHealth.accountHoldLabel)
                                .put("hold_hint", WorkshopHealth.accountHoldHint)
                        }
                        // When openFromOfficialStatus returns null, nothing is persisted, the hold
                        // is kept and null is returned.
                        val features = FeatureCatalog.openFromOfficialStatus(obj)
                        if (features != null) {
                            WorkshopHealth.clearAccountHold()
                            ApiClient.persistOfficialFeatures(context, obj)
                            FeatureCatalog.remember(features)
                            return@withContext features
                        }
                        return@withContext features
                    }
                }
            }
        } catch (_: Exception) {
            return@withContext null
        }
    }
    // This is reached only when both attempts got a 401 and each recovery produced a non-blank
    // token.
    null
}
