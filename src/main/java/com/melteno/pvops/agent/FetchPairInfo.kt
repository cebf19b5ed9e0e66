/*
 * Asks a desktop machine for its pairing details over HTTP and turns the reply into a PairInfo
 * inside a ConnectResult. The input is normalised into a host, and PhoneWorkshopPorts supplies the
 * candidate base URLs. Each base is tried in order on the IO dispatcher, and the first successful
 * JSON reply ends the function. A failed status or a thrown exception only replaces `last` and
 * moves on to the next base. Once every base has failed, a hint is chosen from the host and from
 * whether the last failure looked like a timeout.
 */
package com.melteno.pvops.agent

import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** GET {base}/api/system/mobile-pair — 从电脑端拉取配对信息 */
internal suspend fun fetchPairInfo(input: String, pin: String?): ApiClient.ConnectResult = withContext(Dispatchers.IO) {
    val trimmed = ApiClient.normalizeConnectInput(input)
    val host = ApiClient.normalizeHost(trimmed)
    // A blank host fails at once, with no request made.
    if (host.isBlank()) return@withContext ApiClient.ConnectResult(false, "请输入 IP 或公网域名", null)

    // A whitespace-only PIN counts as absent, so no X-Pair-Pin header is sent. The raw `pin` still
    // goes to effectivePin below.
    val safePin = pin?.trim()?.takeIf { it.isNotBlank() }
    val hostQuery = if (ApiClient.isIpv4(host)) "?host=$host" else ""
    // Keeps only the most recent failure. Every base either returns success or sets this, so it is
    // non-null after the loop.
    var last: Exception? = null
    val bases = PhoneWorkshopPorts.pairBases(trimmed)
    if (bases.isEmpty()) {
        return@withContext ApiClient.ConnectResult(false, "请先用同一个11位电话号经官网匹配电脑入口，不要猜端口", null)
    }

    for (base in bases) {
        val pairUrl = "$base/api/system/mobile-pair$hostQuery"

        // 构建配对请求
        val builder = Request.Builder().url(pairUrl).get()
        // 如果用户输入了 PIN，随请求一起带上
        if (safePin != null) builder.header("X-Pair-Pin", safePin)
        WorkshopAuth.apply(builder)
        val req = builder.build()
        // Bases that PairRoutes marks for the LAN health probe use ApiClient.client, and all
        // others use pairClient.
        val useClient = if (PairRoutes.useLanHealthProbe(base)) ApiClient.client else ApiClient.pairClient

        try {
            // `use` closes the response. `return@use` leaves only this block, so the loop
            // continues with the next base.
            useClient.newCall(req).execute().use { resp ->
                val bodyText = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // Uses the JSON "detail" field, or the whole body when it is missing. A body
                    // that is not JSON is used as it is, or "HTTP <code>" when blank.
                    val msg = try { JSONObject(bodyText).optString("detail", bodyText) } catch (_: Exception) { if (bodyText.isBlank()) "HTTP ${resp.code}" else bodyText }
                    last = RuntimeException("无法连接电脑：$msg")
                    return@use
                }
                // A non-JSON success body throws here, is caught below and recorded, and the next
                // base is tried.
                val json = JSONObject(bodyText)
                val backendUrl = json.optString("backend_url", "").trimEnd('/')
                var frontendUrl = json.optString("frontend_agent_url", "").trimEnd('/')
                val baseTrim = base.trimEnd('/')
                // 经公网入口连接，或所填地址不是局域网地址
                val viaPublic = PairRoutes.isPublicEntryUrl(baseTrim) ||
                    (!ApiClient.isPrivateLanHost(host) && baseTrim.contains(host))
                // The server's backend_url is used only for a non-public route whose base is not
                // the :5174 front-end port. Otherwise the base itself is the gateway.
                val gatewayUrl =
                    if (!viaPublic && backendUrl.isNotBlank() && !baseTrim.contains(":5174")) backendUrl else baseTrim
                // Public routes always use base + "/agent", ignoring frontend_agent_url. LAN
                // routes fall back to port 5174 on the host.
                if (viaPublic) {
                    frontendUrl = "$baseTrim/agent"
                } else if (frontendUrl.isBlank()) {
                    frontendUrl = "http://$host:5174/agent"
                }
                // Fallback order is public_url, then backend_url when it is a public entry, then
                // the base when viaPublic. Otherwise the value is blank, and blank becomes null
                // below.
                val publicUrl = json.optString("public_url", "").trim().trimEnd('/')
                    .ifBlank { backendUrl.takeIf { PairRoutes.isPublicEntryUrl(it) } ?: "" }
                    .ifBlank { if (viaPublic) baseTrim else "" }
                val lanHost = json.optString("", "").trim()
                val lanBackendUrl = json.optString("lan_backend_url", "").trim().trimEnd('/')
                    .ifBlank { if (lanHost.isNotBlank() && ApiClient.isPrivateLanHost(lanHost)) "http://$lanHost:8800" else "" }
                val lanFrontendUrl = json.optString("lan_frontend_agent_url", "").trim().trimEnd('/')
                    .ifBlank { if (lanHost.isNotBlank() && ApiClient.isPrivateLanHost(lanHost)) "http://$lanHost:5174/agent" else "" }

                // Arguments are positional. Blank optional fields become null, and "host" falls
                // back to the normalised host.
                val info = PairInfo(
                    json.optString("host", host),
                    gatewayUrl,
                    frontendUrl,
                    json.optString("agent_token", ""),
                    lanBackendUrl.ifBlank { null },
                    lanFrontendUrl.ifBlank { null },
                    publicUrl.ifBlank { null },
                    json.optString("workstation_id", "").trim().ifBlank { null },
                    json.optString("workstation_name", "").trim().ifBlank { null },
                    json.optString("workshop_tail", "").trim().ifBlank { null },
                    json.optString("update_hub_url", "").trim().ifBlank { null },
                    PairingPolicy.effectivePin(pin, json.optString("pair_pin", "")),
                )
                val accessMode = json.optString("access_mode", if (viaPublic) "public" else "")
                val proxyNote = if (baseTrim.contains(":5174")) "（经前端代理 :5174）" else ""
                val accessLabel = if (accessMode != "public" && !viaPublic) "" else ""
                // Exits the whole function on the first success, so later bases are never tried.
                return@withContext ApiClient.ConnectResult(true, "$accessLabel${info.host}$proxyNote", info)
            }
        } catch (e: Exception) {
            last = e
        }
    }

    val err = (last?.message ?: "")
    // Counts as a timeout either by exception type or by a case-insensitive match on the message
    // text.
    val timeout = last is SocketTimeoutException || last is ConnectException ||
        err.contains("timeout", true) || err.contains("timed out", true) ||
        err.contains("failed to connect", true)
    val hint = when {
        // Loopback input gets its own hint, whatever the error was.
        host in listOf("", "localhost") || host.startsWith("127.") ->
            "不要填 127.0.0.1。请用同一个11位电话号经服务器连接"
        timeout && ApiClient.isPrivateLanHost(host) -> ""
        // A timeout against a non-LAN host takes its wording from PhonePairCopy, using the
        // normalised input.
        timeout -> PhonePairCopy.workshopChannelDown(trimmed)
        else -> {
            ApiClient.isIpv4(host)
            "请确认电脑程序已打开，并用同一个11位电话号连接"
        }
    }
    ApiClient.ConnectResult(false, "$hint", null)
}
