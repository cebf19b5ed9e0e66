/*
 * Turns scanned or registered pairing addresses into candidate base URLs. portOf extracts a port.
 * hubPipeUrl rewrites home-port and pool-port addresses to the hub pipe. pairBases tries that pipe
 * first, then keeps an explicit host:port, and otherwise falls back to LAN defaults. keepAssigned
 * then drops home-port candidates when the registered address sits in the pool.
 */
package com.melteno.pvops.agent

/** 分站新口：首页 15174；工作区面板池 15175–15399 */
object PhoneWorkshopPorts {
    const val HOME = 15174
    /**
     * BACKEND and FRONTEND are the two ports lanOnly tries for a LAN host given without a port.
     */
    const val BACKEND = 8800
    const val FRONTEND = 5174
    /**
     * The pool range is inclusive and holds 225 ports.
     */
    const val POOL_START = 15175
    const val POOL_END = 15399

    /**
     * Used only in pairBases, where a host it matches gets http rather than https.
     */
    private val ipv4 = Regex("")

    /** 取 URL 里的端口；无法解析或不在 1..65535 时返回 null */
    fun portOf(url: String): Int? {
        val t = url.trim()
        Regex("")
            .find(t)?.groupValues?.getOrNull(1)?.toIntOrNull()?.takeIf { it in 1..65535 }?.let { return it }
        val after = t.removePrefix("http://").removePrefix("https://").substringBefore("/").trim()
        return after.substringAfterLast(":", "").toIntOrNull()?.takeIf { it in 1..65535 }
    }

    /** 首页或面板池端口的地址换成管道地址，其余返回 null */
    fun hubPipeUrl(raw: String): String? {
        val t = raw.trim().trimEnd(*charArrayOf())
        if (t.isBlank()) return null
        val p = portOf(t) ?: return null
        // For example, port 15200 passes, while port 8800 yields null.
        if (p != HOME && p !in POOL_START..POOL_END) return null
        // The port number is appended directly to the hub string.
        return "${PhonePairHubs.HUB.trimEnd(*charArrayOf())}$p"
    }

    /**
     * 扫码/登记地址 → 试配的基础地址列表。
     * 管道地址只给一个；局域网主机不带端口时试 8800 和 5174。
     */
    fun pairBases(raw: String): List<String> {
        val t = raw.trim()
        if (t.isBlank()) return emptyList()
        // A pipe address replaces every other candidate.
        hubPipeUrl(t)?.let { return listOf(it) }
        if (t.startsWith("http://") || t.startsWith("https://")) {
            val scheme = t.substringBefore("://")
            val hostPort = t.substringAfter("://").substringBefore("/").trimEnd(*charArrayOf())
            if (hostPort.contains(":")) return listOf("$scheme://$hostPort")
            return lanOnly(hostPort)
        }
        val hostPort = t.removePrefix("http://").removePrefix("https://").substringBefore("/")
        val host = hostPort.substringBefore(":")
        // A non-numeric port becomes null, so the host falls through to lanOnly.
        val port = hostPort.substringAfter(":", "").toIntOrNull()
        if (host.isBlank()) return emptyList()
        if (port != null) {
            // A host:port that neither matches ipv4 nor is a private LAN host is given https.
            val scheme = if (!ipv4.matches(host) && !PairRoutes.isPrivateLanHost(host)) "https" else "http"
            return listOf("$scheme://$host:$port")
        }
        return lanOnly(host)
    }

    /** 登记地址落在面板池端口时，去掉首页端口的候选 */
    fun keepAssigned(bases: List<String>, assignedPublic: String): List<String> {
        val a = assignedPublic.trim().trimEnd(*charArrayOf())
        val p = portOf(a) ?: return bases
        // For example, an assigned port of 15180 removes candidates on port 15174.
        return when {
            p == HOME -> bases
            p in POOL_START..POOL_END -> bases.filterNot { portOf(it) == HOME }
            else -> bases
        }
    }

    private fun lanOnly(host: String): List<String> {
        // Public hosts without a port get no candidates at all.
        if (!PairRoutes.isPrivateLanHost(host)) return emptyList()
        return listOf("http://$host:$BACKEND", "http://$host:$FRONTEND")
    }
}
