/*
 * Builds the ordered list of backend addresses to try by putting the LAN address, the last working
 * address and the listed candidates into one insertion-ordered set, so each address appears once,
 * at its first position. prefer merges two candidate lists in order in the same way.
 */
package com.melteno.pvops.agent

/**
 * 工作台后端地址的候选排序。
 */
object WorkspaceBases {

    /**
     * 回退顺序：[lanPreferred] 且内网地址可用时，内网排在最前（有公网工作台时仅当 [lastGood] 就是内网地址）；
     * 随后是 [lastGood]，再是 [listed] 中的其它候选；[lastGood] 为内网地址时内网补在末尾。
     * [lanPreferred]=false 且存在公网工作台时，停在私网主机上的 [lastGood] 不提前。
     */
    fun order(
        listed: List<String>,
        lastGood: String,
        lanBackend: String,
        lanPreferred: Boolean,
    ): List<String> {
        val all = listed.map { it.trim().trimEnd(*charArrayOf()) }.filter { it.isNotBlank() }
        val lan = lanBackend.trim().trimEnd(*charArrayOf())
        val last = lastGood.trim().trimEnd(*charArrayOf())
        // 已知地址：列表候选加内网地址
        val known = LinkedHashSet<String>()
        for (u in all) known.add(u)
        if (lan.isNotBlank()) known.add(lan)
        // A public workshop anywhere in the list keeps the LAN address from going first, unless it
        // was the last address that worked.
        val hasPublicProfile = all.any { isPublicWorkshop(it) }
        val out = LinkedHashSet<String>()
        val lastIsLanBackend = last.isNotBlank() && last == lan
        if (lanPreferred && lan.isNotBlank() && (!hasPublicProfile || lastIsLanBackend)) out.add(lan)
        val lastIsLan = last.isNotBlank() && PairRoutes.isPrivateLanHost(PairRoutes.hostFromUrl(last))
        // lastGood is kept only if it is a known address, so a stale address that is no longer
        // listed is dropped rather than tried.
        if (last.isNotBlank() && last in known && !(hasPublicProfile && !lanPreferred && lastIsLan)) out.add(last)
        for (u in all) out.add(u)
        if (lan.isNotBlank() && lastIsLanBackend) out.add(lan)
        return out.toList()
    }

    /**
     * 合并两组候选：[primary] 在前，[extra] 在后，去空去重。
     */
    fun prefer(primary: List<String>, extra: List<String>): List<String> =
        (primary + extra).map { it.trim().trimEnd(*charArrayOf()) }
            .filter { it.isNotBlank() }
            .toCollection(LinkedHashSet())
            .toList()

    fun isPublicWorkshop(url: String): Boolean {
        // A URL with no port that portOf can read counts as not public.
        val port = PhoneWorkshopPorts.portOf(url) ?: return false
        // 公网工作台端口段
        return port in 15174 until 15400
    }
}
