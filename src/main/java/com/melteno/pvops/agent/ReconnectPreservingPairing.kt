/*
 * Reconnects while keeping the stored pairing, unless the pairing policy forbids it. An online
 * heartbeat from the public URL ends the attempt at once. Otherwise session state, PIN freshness
 * and LAN reachability decide whether to re-check the backend, rejoin by phone, or re-pair with
 * the saved host and PIN.
 */
package com.melteno.pvops.agent

import android.content.Context

/** 断联后重连：保留本地配对信息，按公网心跳、局域网可达性决定重连方式。 */
suspend fun reconnectPreservingPairing(context: Context): ApiClient.ConnectResult {
    if (PairingPolicy.shouldClearPairingOnDisconnect()) {
        return ApiClient.ConnectResult(false, "配对策略禁止自动重连", null)
    }
    val phone = Prefs.bindPhone(context)
    val publicBase = Prefs.publicBackendUrl(context).trimEnd('/')
    val lanBase = Prefs.lanBackendUrl(context).trimEnd('/')
    // Both public checks are skipped when no public URL is stored, and the heartbeat then defaults
    // to -1.
    val inspect =
        if (publicBase.isNotBlank()) ApiClient.inspectHealthUrl(publicBase, context, false) else null
    val heartbeat = if (publicBase.isNotBlank()) ApiClient.heartbeatCode(context, publicBase, true) else -1
    if (ConnectionTruth.heartbeatMeansOnline(heartbeat)) {
        Prefs.setOnline(context, true)
        return ApiClient.ConnectResult(true, "已按手机号连上车间", null)
    }
    // A session counts as usable only if the inspection ran and reports both program and
    // workshopOpen.
    val sessionOk = inspect != null && inspect.program && inspect.workshopOpen
    val pinFresh = !ConnectionTruth.mustRefreshPin(heartbeat)
    val lanReachable = lanBase.isNotBlank() && ApiClient.pingHealthUrl(lanBase, context).ok
    return when (PhoneConnectLogic.nextAction(phone, sessionOk, lanReachable, pinFresh)) {
        PhoneConnectLogic.ReconnectAction.ALREADY_ONLINE -> {
            val ping = ApiClient.pingBackend(context, null)
            ApiClient.ConnectResult(
                ping.ok,
                if (ping.ok) {
                    if (sessionOk) "已按手机号连上车间" else "局域网已连通"
                } else {
                    ping.message
                },
                null,
            )
        }
        PhoneConnectLogic.ReconnectAction.JOIN_BY_PHONE ->
            ApiClient.connectAndSaveByPhone(context, phone)
        PhoneConnectLogic.ReconnectAction.LEGACY_HOST -> {
            val pin = Prefs.pairPin(context).trim().ifBlank { null }
            val host =
                Prefs.pcIp(context).ifBlank {
                    Prefs.backendUrl(context).removePrefix("http://").removePrefix("https://").substringBefore("/")
                }.trim()
            if (host.isBlank()) {
                return ApiClient.ConnectResult(false, "未配置电脑地址", null)
            }
            val ok = ApiClient.fetchPairInfo(host, pin)
            if (ok.ok && ok.info != null) {
                // The pairing is saved before the ping. The pair message is reported only if the
                // ping also succeeds.
                Prefs.savePairing(context, ApiClient.normalizeHost(host), ok.info, pin)
                val ping = ApiClient.pingBackend(context, null)
                ApiClient.ConnectResult(
                    ping.ok,
                    if (ping.ok) ok.message else ping.message,
                    ok.info,
                )
            } else {
                ok
            }
        }
    }
}
