/*
 * Joins a phone number to a pairing hub. It normalizes the number, logs in once through
 * loginForJoin, then posts a join request to each candidate hub base in turn until one returns a
 * usable public workshop address. The work runs on Dispatchers.IO. The address fields are reset
 * for every hub, while token, tokenReloginDone, lastError and waitingPc carry across hubs. A
 * failed response can recover the token and retry the same path once. On success the token is
 * saved and the address returned; otherwise the last message is returned with a waiting-for-PC
 * flag.
 */
package com.melteno.pvops.agent

import android.content.Context
import com.melteno.pvops.agent.ApiClient.PhoneJoinResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun ApiClient.joinByPhone(
    context: Context,
    phone: String,
    savedPublic: String,
    password: String,
): PhoneJoinResult = withContext(Dispatchers.IO) {
    val normalized = PhoneBindLogic.normalize(phone)
    // A number that normalizes to blank is rejected before any preferences are read or any network
    // call is made.
    if (normalized.isBlank()) {
        return@withContext PhoneJoinResult(false, "请输入11位手机号")
    }
    val deviceId = Prefs.phoneDeviceId(context)
    val androidId = Prefs.phoneAndroidId(context)
    // distinct keeps a hub base from being contacted twice when several sources yield the same
    // prefix.
    val hubPrefixes = PhonePairHubs.joinBases(savedPublic).map { it.trimEnd(*charArrayOf()) }.distinct()
    val login = loginForJoin(context, normalized, hubPrefixes, password)
    // A non-blank rejection from the login step ends the join at once, passing its retryAfter
    // value through.
    login.rejected.takeIf { it.isNotBlank() }?.let { rejected ->
        return@withContext PhoneJoinResult(false, rejected, retryAfter = login.retryAfter)
    }
    var token = login.token
    var tokenReloginDone = false
    // Seeding lastError with the waiting-PC text gives exception handling and the final result a
    // message even if no hub ever answers.
    var lastError = PhonePairCopy.waitingPc(normalized)
    var waitingPc = false
    // Each entry is "METHOD path"; it is split at the first space below, so "POST
    // /api/phone-pair/join" yields method POST and that URL suffix on the prefix.
    val joinPaths = listOf("POST /api/phone-pair/join")
    for (prefix in hubPrefixes) {
        var triedPublicHub = false
        var stopPaths = false
        var publicHost = ""
        var pairPin = ""
        var agentToken = ""
        var apiBase = ""
        for (path in joinPaths) {
            val method = path.substringBefore(" ")
            val fullUrl = prefix + path.substringAfter(" ")
            // A second attempt is only made after the token was recovered.
            for (attempt in 0 until 2) {
                // The request is rebuilt on every attempt so that a token recovered in the
                // previous attempt goes into the join body.
                val request = if (method == "POST") {
                    val body = HubAccount.joinJson(normalized, deviceId, androidId, token)
                        .toString()
                        .toRequestBody("application/json; charset=utf-8".toMediaType())
                    Request.Builder().url(fullUrl).post(body).build()
                } else {
                    Request.Builder().url(fullUrl).get().build()
                }
                // Only a successful token recovery sets nextRound; in every other case the attempt
                // loop breaks after this round.
                var nextRound = false
                try {
                    pairClient.newCall(request).execute().use { response ->
                        val raw = response.body?.string().orEmpty()
                        // A body that is not JSON becomes an empty object, so every later
                        // optString read yields an empty value.
                        val json = try {
                            JSONObject(raw)
                        } catch (_: Exception) {
                            JSONObject()
                        }
                        val error = json.optString("error")
                        val pairState = json.optString("pair_state")
                        val looksJoin = PhoneJoinLogic.looksLikePairJson(
                            json.has(""),
                            error,
                            pairState,
                        )
                        // A reply that looks like pairing JSON means this hub speaks the protocol;
                        // stopPaths skips the remaining paths and triedPublicHub feeds
                        // shouldTryNextHub.
                        if (looksJoin) {
                            triedPublicHub = true
                            stopPaths = true
                        }
                        if (response.isSuccessful && json.optBoolean("", false)) {
                            WorkshopHealth.clearAccountHold()
                            persistOfficialFeatures(context, json)
                            FeatureCatalog.remember(FeatureCatalog.openFromOfficialStatus(json))
                            val rawHost = json.optString("public_host", "")
                                .ifBlank { json.optString("public_url", "") }
                                .replace("http://", "")
                                .replace("https://", "")
                                .trim()
                                .trimEnd(*charArrayOf())
                            val pin = json.optString("pair_pin", "").trim()
                            // The priority is the reverse of rawHost: public_url first, falling
                            // back to public_host.
                            val publicUrl = json.optString("public_url", "").trim()
                                .ifBlank { json.optString("public_host", "").trim() }
                            val canonical = PairRoutes.canonicalWorkshopUrl(publicUrl)
                            // A loopback address leaves publicHost blank, so this hub does not
                            // count as a success and only lastError changes.
                            if (canonical.isNotBlank() &&
                                !PhonePairHubs.isLoopback(publicUrl) &&
                                !PhonePairHubs.isLoopback(rawHost)
                            ) {
                                // The host comes from the canonical URL, falling back to the
                                // stripped raw host when no host can be parsed.
                                publicHost = PairRoutes.hostFromUrl(canonical).ifBlank { rawHost }
                                pairPin = pin
                                agentToken = json.optString("agent_token", "").trim()
                                apiBase = canonical
                            } else {
                                lastError = "不要填 127.0.0.1。请按同一个手机号连接登记了该号的那台电脑"
                            }
                            // This return leaves only the use block; success is detected
                            // afterwards by checking publicHost.
                            return@use
                        }
                        val hint = json.optString("hint")
                        // Each blank source falls through to the next, ending at the previous
                        // lastError so a bare failure keeps the earlier message.
                        val msg = hint
                            .ifBlank { error }
                            .ifBlank { json.optString("detail") }
                            .ifBlank { lastError }
                        if (response.code != 401 &&
                            !msg.contains("") && !raw.contains("") && !msg.contains("")
                        ) {
                            // The order matters: an account hold wins over a taken number, then
                            // waiting-for-PC. Not-found replies are also treated as waiting for
                            // the PC.
                            when {
                                WorkshopHealth.isAccountHoldError(error) -> {
                                    WorkshopHealth.setAccountHold(
                                        error = error,
                                        label = json.optString("connection_label"),
                                        hint = msg,
                                        contact = json.optString("admin_contact"),
                                    )
                                    FeatureCatalog.rememberDenied()
                                    // An account hold also records the feature denial and clears
                                    // the saved open platforms.
                                    Prefs.setOpenPlatforms(context, emptyList())
                                    lastError = msg
                                    waitingPc = false
                                }
                                PhonePairCopy.isTaken(error, hint) || PhonePairCopy.isTaken(msg, raw) -> {
                                    lastError = "这个号码已经绑定另一台电脑，请换号或到已绑定的那台电脑使用"
                                    waitingPc = false
                                }
                                PhonePairCopy.isWaitingPc(error, hint) || PhonePairCopy.isWaitingPc(msg) -> {
                                    lastError = PhonePairCopy.waitingOrHint(error, hint, normalized)
                                    waitingPc = true
                                }
                                msg.equals("Not Found", ignoreCase = true) ||
                                    msg.equals("not_found", ignoreCase = true) -> {
                                    lastError = PhonePairCopy.waitingPc(normalized)
                                    waitingPc = true
                                }
                                else -> {
                                    lastError = msg
                                }
                            }
                            return@use
                        }
                        // Only the first recovery in the whole call, and only without a password,
                        // passes userRequested = true. The flag is not reset between hubs.
                        val recovered = if (tokenReloginDone.not() && password.isBlank()) {
                            tokenReloginDone = true
                            recoverOrRequireRelogin(context, normalized, msg, listOf(prefix), userRequested = true)
                        } else {
                            recoverOrRequireRelogin(context, normalized, msg, listOf(prefix), userRequested = false)
                        }
                        // A blank recovery clears both lastError and waitingPc, so the final
                        // failure carries an empty message.
                        if (recovered.isBlank()) {
                            lastError = ""
                            waitingPc = false
                            return@use
                        }
                        token = recovered
                        nextRound = true
                    }
                } catch (e: Exception) {
                    // A network failure is turned into a user message, with the previous lastError
                    // as fallback. nextRound stays false, so it is not retried.
                    lastError = NetErrorCopy.userMessage(e.message, lastError)
                }
                if (!nextRound) break
            }
            // The token is persisted only on success and only when non-blank.
            if (publicHost.isNotBlank()) {
                if (token.isNotBlank()) {
                    Prefs.saveUserToken(context, normalized, token)
                }
                return@withContext PhoneJoinResult(
                    ok = true,
                    error = "",
                    publicHost = publicHost,
                    pairPin = pairPin,
                    agentToken = agentToken,
                    apiBase = apiBase,
                )
            }
            if (stopPaths) break
        }
        // shouldTryNextHub gets whether the hub replied with pairing JSON, whether an address was
        // found, and the waiting state; false stops the hub loop.
        if (!PhoneJoinLogic.shouldTryNextHub(triedPublicHub, publicHost.isNotBlank(), waitingPc)) break
    }
    // waitingPc is also reported when the final message itself reads as a waiting-for-PC message.
    PhoneJoinResult(
        ok = false,
        error = lastError,
        waitingPc = waitingPc || PhonePairCopy.isWaitingPc(lastError),
    )
}
