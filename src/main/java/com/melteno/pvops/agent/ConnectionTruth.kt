/*
 * Holds pure rules for online state, retry timing and when to refresh or log in again. Nothing is
 * stored: callers pass failure counts, HTTP codes, ages and timestamps in, and read a boolean or
 * delay back.
 */
package com.melteno.pvops.agent

/** 连接状态判定规则。 */
object ConnectionTruth {

    /** fresh 超过 10 分钟视为失效 */
    const val DEAD_FRESH_SEC = 600.0

    const val LIVE_SEC = 90.0

    /** 重连等待上限（毫秒） */
    const val RECONNECT_CAP_MS = 30_000L

    /** 确认窗（毫秒） */
    const val CONFIRM_MS = 5_000L

    /** 對 PC 心跳連敗達此數才降成斷開。 */
    const val OFFLINE_AFTER_FAILURES = 3

    /** 優先用後一次含 workshopOpen 的探測結果。 */
    fun probeOnline(hit: WorkshopHealth.Inspect, after: WorkshopHealth.Inspect): Boolean {
        // The later probe is used only when it actually carried a workshopOpen value; otherwise
        // the earlier hit decides.
        val src = if (after.hasWorkshopOpen) after else hit
        return healthConnected(src.workshopOpen, src.phoneOk)
    }

    /** API 返回 HTTP 2xx 即心跳接收成功。 */
    fun heartbeatMeansOnline(code: Int): Boolean = code in 200..299

    /** 硬關閉、改密或連敗滿閾值才顯示離線。 */
    fun showOffline(
        consecutiveFailures: Int,
        hardClosed: Boolean,
        passwordChanged: Boolean
    ): Boolean =
        hardClosed || passwordChanged || consecutiveFailures >= OFFLINE_AFTER_FAILURES

    /** 僅 403 需刷新 pin。 */
    fun mustRefreshPin(heartbeatHttp: Int): Boolean = heartbeatHttp == 403

    /** 僅密碼驗證相關才要求重新登入。 */
    fun mustRelogin(message: String, passwordChanged: Boolean): Boolean =
        passwordChanged || message == "账号密码不对，请重新输入账号密码。"

    fun shouldForceHubRefresh(pinRefused: Boolean, workshopSeen: Boolean): Boolean =
        pinRefused || !workshopSeen

    fun freshIsDead(ageSec: Double): Boolean = ageSec > DEAD_FRESH_SEC

    /**
     * A healthy link polls every 25 s, and failures 1 and 2 retry after 5 s. From the third
     * failure on, the exponential reconnect delay applies.
     */
    fun nextProbeDelayMs(consecutiveFailures: Int, unit: Double = 0.0): Long {
        if (consecutiveFailures <= 0) return 25_000L
        if (consecutiveFailures < OFFLINE_AFTER_FAILURES) return 5_000L
        return reconnectDelayMs(consecutiveFailures, unit)
    }

    fun reconnectDelayMs(consecutiveFailures: Int, unit: Double = 0.0): Long {
        if (consecutiveFailures <= 0) return 2_000L
        // The shift stops at 4, so failures 1 to 5 give 2, 4, 8, 16 and 32 s, and the cap cuts
        // that to 30 s. A unit in 0..1 trims up to 20%: 3 failures with unit 0.5 gives 8000 × 0.9
        // = 7200 ms.
        val base = 2_000L * (1 shl minOf(consecutiveFailures - 1, 4))
        val capped = minOf(base, RECONNECT_CAP_MS)
        val spread = (capped * (1.0 - 0.2 * unit.coerceIn(0.0, 1.0))).toLong()
        return spread.coerceIn(1_000L, RECONNECT_CAP_MS)
    }

    fun immediateReconnect(foreground: Boolean, networkUp: Boolean): Boolean =
        foreground || networkUp

    fun afterHeartbeat(workshopOpen: Boolean, heartbeatOk: Boolean): Boolean =
        workshopOpen && heartbeatOk

    fun healthConnected(workshopOpen: Boolean, phoneOk: Boolean): Boolean =
        workshopOpen && phoneOk

    fun toolbarOnline(
        heartbeatOk: Boolean,
        healthConnected: Boolean,
        freshAgeSec: Double?
    ): Boolean =
        heartbeatOk && healthConnected && (freshAgeSec == null || freshAgeSec >= 0.0)

    fun persistOnlineValid(lastConfirmedAtMs: Long, nowMs: Long): Boolean =
        lastConfirmedAtMs > 0L && nowMs - lastConfirmedAtMs <= 90_000L
}
