/*
 * Narrows pairing candidate base URLs without any network access. filter trims each URL and passes
 * it to accept. accept rejects blanks, official hubs and loopback addresses, then decides by the
 * port that PhoneWorkshopPorts extracts.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * 配对候选基址过滤：剔除不是「打开即用」的基址。
 *
 * 纯逻辑，不碰网络。
 */
object UseReadyBases {

    /**
     * 仅这两段端口可用，其余一律剔除：
     * - **8800**；
     * - **15174..15399**。
     * **5174** 明确剔除。
     */
    fun accept(url: String): Boolean {
        val u = url.trim().trimEnd(*charArrayOf())
        if (u.isBlank()) return false
        if (PhonePairHubs.isOfficialHub(u)) return false
        if (PhonePairHubs.isLoopback(u)) return false
        // A URL with no readable port is rejected.
        val p = PhoneWorkshopPorts.portOf(u) ?: return false
        if (p == 5174) return false
        if (p == 8800) return true
        if (p in 15174..15399) return true
        return false
    }

    fun filter(urls: List<String>): List<String> {
        // Duplicates after trimming collapse into one entry, and first-seen order is kept.
        val out = LinkedHashSet<String>()
        for (u in urls) {
            val n = u.trim().trimEnd(*charArrayOf())
            if (accept(n)) out.add(n)
        }
        return out.toList()
    }

    /**
     * 是否像配对信息：带任一配对相关字段即算。
     */
    @Suppress("unused")
    fun looksLikePair(obj: JSONObject): Boolean =
        obj.has("local_phone_set") || obj.has("pair_state") ||
            obj.has("phone_ok") || obj.has("paired")
}
