/*
 * Pure string rules for pairing the phone with a PC. They pull a host or origin out of URLs,
 * decide whether pairing and relay apply, build ordered lists of candidate base URLs, and sort
 * URLs into loopback, private LAN, public and workshop entries. The candidate lists drop loopback
 * hosts and duplicates but keep the order in which URLs were first added. The workshop helpers
 * rewrite any port in 15174..15399 to a URL on PhonePairHubs.HUB.
 */
package com.melteno.pvops.agent

/** 配对 URL 解析与候选地址规则。 */
object PairRoutes {
    const val BACKEND_PORT = 8800
    const val FRONTEND_PORT = 5174

    fun hostFromUrl(url: String): String {
        val s = url.trim()
        if (s.isBlank()) return ""
        return s.removePrefix("http://").removePrefix("https://").substringBefore("/").substringBefore(":")
            .trim()
    }

    fun frontendOrigin(frontendUrl: String): String {
        var f = frontendUrl.trim().trimEnd(' ', '\n', '\r', '\t', '/')
        if (f.isBlank()) return ""
        f = when {
            f.endsWith("/agent") -> f.removeSuffix("/agent")
            f.contains("/agent") -> f.substringBefore("/agent").ifBlank { f }
            else -> f
        }
        return f.trimEnd('/')
    }

    fun isPaired(
        flagged: Boolean,
        pcIp: String,
        savedBackend: String?,
        savedFrontend: String?,
    ): Boolean {
        val hasConfig = !savedBackend.isNullOrBlank() || !savedFrontend.isNullOrBlank()
        val hasPc = pcIp.isNotBlank() || hostFromUrl(savedBackend.orEmpty()).isNotBlank() ||
            hostFromUrl(savedFrontend.orEmpty()).isNotBlank()
        // Any non-blank saved URL is enough on its own. With none saved, hasPc can only come from
        // pcIp, so the result reduces to flagged && pcIp non-blank.
        return (flagged || hasConfig) && (hasPc || hasConfig)
    }

    /** 须解析到以 1 开头的 11 位手机号才可挂 relay。 */
    fun canRelay(
        flagged: Boolean,
        pcIp: String,
        savedBackend: String?,
        savedFrontend: String?,
        bindPhone: String,
    ): Boolean {
        // Keeps the last 11 digits, so "+86 100-0000-0000" gives 13 digits, trimmed to
        // "10000000000", which passes.
        var digits = bindPhone.filter { it.isDigit() }
        if (digits.length >= 11) digits = digits.takeLast(11)
        return digits.length == 11 && digits.startsWith("1")
    }

    fun pendingBases(
        effectiveBackend: String,
        backend: String,
        publicBackend: String,
        frontend: String,
        lanBackend: String,
        pcIp: String,
        lanReachable: Boolean,
    ): List<String> {
        // Insertion order is the priority order, and a duplicate keeps its earliest position.
        val out = LinkedHashSet<String>()
        fun add(url: String) {
            val u = url.trim().trimEnd('/')
            // isLoopbackHost treats an empty host as loopback, so values with no host are rejected
            // here too.
            if (u.isBlank() || isLoopbackHost(hostFromUrl(u))) return
            out.add(u)
        }
        add(publicBackend)
        add(backend)
        frontend.takeIf { it.isNotBlank() }?.let { f ->
            frontendOrigin(f).takeIf { it.startsWith("http") }?.let(::add)
        }
        add(effectiveBackend)
        add(lanBackend)
        val ip = pcIp.substringBefore(":").trim()
        if (ip.isNotBlank() && !isLoopbackHost(ip)) {
            add("http://$ip:${FRONTEND_PORT}")
            add("http://$ip:${BACKEND_PORT}")
        }
        return out.toList()
    }

    /**
     * 电脑回传 trigger 候选（不含回环地址）。
     * 公网在前，内网为兜底。
     */
    fun hookBases(
        publicBackend: String,
        backend: String,
        frontend: String,
        lanBackend: String,
        pcIp: String,
    ): List<String> {
        // Same ordering and filtering as pendingBases, without effectiveBackend.
        val out = LinkedHashSet<String>()
        fun add(url: String) {
            val u = url.trim().trimEnd('/')
            if (u.isBlank() || isLoopbackHost(hostFromUrl(u))) return
            out.add(u)
        }
        add(publicBackend)
        add(backend)
        frontend.takeIf { it.isNotBlank() }?.let { f ->
            frontendOrigin(f).takeIf { it.startsWith("http") }?.let(::add)
        }
        add(lanBackend)
        val ip = pcIp.substringBefore(":").trim()
        if (ip.isNotBlank() && !isLoopbackHost(ip)) {
            add("http://$ip:$FRONTEND_PORT")
            add("http://$ip:$BACKEND_PORT")
        }
        return out.toList()
    }

    fun isLoopbackHost(host: String): Boolean {
        val h = host.trim().lowercase()
        return h == "localhost" || h == "" || h.startsWith("127.")
    }

    /**
     * 将 QR/深链里的 host 解析为工坊侦测地址。
     * 支持 <HUB>/w/<端口> 或 http(s)://<ip>:15174…15399；端口不在范围内时原样保留 http(s) 地址。
     */
    fun canonicalWorkshopUrl(raw: String, fallbackPort: Int = 0): String {
        val base = PhonePairHubs.HUB.trimEnd('/')
        val text = raw.trim().trimEnd('/')
        if (text.isBlank()) {
            // The default fallbackPort of 0 lies outside the range, so blank input normally yields
            // an empty string.
            if (fallbackPort in 15174..15399) return "$base/w/$fallbackPort"
            return ""
        }
        if (text.contains("/w/")) {
            val port = text.substringAfter("/w/").substringBefore("/").toIntOrNull()
            // A /w/ path must carry an in-range port or the result is empty, even when
            // fallbackPort is valid.
            if (port == null || port !in 15174..15399) return ""
            return "$base/w/$port"
        }
        val port = text.removePrefix("http://").removePrefix("https://")
            .substringBefore("/").substringAfterLast(":", "").toIntOrNull()
            ?: text.substringAfterLast(":", "").substringBefore("/").toIntOrNull()
            ?: fallbackPort
        if (port in 15174..15399) return "$base/w/$port"
        // Out-of-range http(s) addresses pass through unchanged; anything else is dropped.
        if (text.startsWith("http://") || text.startsWith("https://")) return text
        return ""
    }

    /**
     * 公网工坊入口不走内网健康探测。
     */
    fun useLanHealthProbe(url: String): Boolean = !isPublicBackendUrl(url)

    fun lanFastProbe(url: String, fast: Boolean): Boolean = fast && useLanHealthProbe(url)

    /**
     * 经公网或工坊中转映射的入口。
     * 含 `http(s)://<ip>:15174…15399` 形态，不含内网的 `http://192.168.x.y:8800`。
     */
    fun isPublicBackendUrl(url: String): Boolean {
        val u = url.trim().trimEnd('/')
        if (u.isBlank() || !u.startsWith("http")) return false
        val host = hostFromUrl(u).takeIf { it.isNotBlank() && !isLoopbackHost(it) } ?: return false
        if (u.contains("pair-hub.example/w/") || u.startsWith(PhonePairHubs.HUB.trimEnd('/') + "/")) return true
        // Without an explicit port, the text after the last colon is "//host...", which parses to
        // null.
        val port = u.substringAfterLast(":").substringBefore("/").toIntOrNull()
        if (port != null && port in 15174..15399) return true
        return !isPrivateLanHost(host)
    }

    /** 扫码直连用的公网入口，不接受内网地址与 8800/5174 端口。 */
    fun isPublicEntryUrl(url: String): Boolean {
        val u = url.trim().trimEnd('/')
        if (u.isBlank() || !u.startsWith("http")) return false
        val host = hostFromUrl(u).takeIf { it.isNotBlank() && !isLoopbackHost(it) } ?: return false
        if (isPrivateLanHost(host)) return false
        val port = u.substringAfterLast(":").substringBefore("/").toIntOrNull()
        if (port != null) {
            if (port in 15174..15399) return true
            if (port == BACKEND_PORT || port == FRONTEND_PORT) return false
        }
        return true
    }

    fun isPrivateLanHost(host: String): Boolean {
        val h = host.trim()
        if (isLoopbackHost(h)) return false
        // Non-numeric labels are dropped, so only a four-number dotted form can match and named
        // hosts return false.
        val parts = h.split(".").mapNotNull { it.toIntOrNull() }
        if (parts.size != 4) return false
        val a = parts[0]
        val b = parts[1]
        return a == 10 || (a == 192 && b == 168) || (a == 172 && b in 16..31)
    }
}
