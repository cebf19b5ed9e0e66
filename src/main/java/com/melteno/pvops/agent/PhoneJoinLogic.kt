/*
 * Makes small workshop-joining decisions: whether a saved public address no longer covers the
 * joined host, whether a reply looks like pairing JSON, and whether to try the next candidate hub.
 */
package com.melteno.pvops.agent

object PhoneJoinLogic {
    /**
     * 已加入的主机不在保存的公网地址中时，视为旧车间记录，应清掉。
     * 任一项为空时不清。
     */
    fun shouldDropStaleWorkshop(savedPublic: String, joinedHost: String): Boolean {
        val host = joinedHost.trim().lowercase()
            .removePrefix("http://")
            .removePrefix("https://")
            .substringBefore("/")
            .trimEnd('/')
        if (host.isBlank()) return false
        val saved = savedPublic.trim().lowercase()
        if (saved.isBlank()) return false
        return !saved.contains(host)
    }

    /** 有 ok 键、error 或 pair_state 任一项，即视为车间配对回包。 */
    fun looksLikePairJson(okKey: Boolean, error: String, pairState: String): Boolean {
        if (okKey) return true
        if (error.isNotBlank()) return true
        return pairState.isNotBlank()
    }

    /**
     * 未进圈时遍历候选 hub 的判定：
     * - 已 matched：停
     * - 仍 waiting_pc：继续下一个候选
     * - hub 未应答：继续下一个候选
     * - 其它已应答情形：停
     */
    fun shouldTryNextHub(hubAnswered: Boolean, matched: Boolean, waitingPc: Boolean = false): Boolean {
        if (matched) return false
        if (waitingPc) return true
        return !hubAnswered
    }
}
