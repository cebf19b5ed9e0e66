/*
 * Tracks, per key and only in memory, a 24-hour login window whose expiry is start + DAY_SEC.
 * Three maps share the key: sawOffline, startedAt and lastAnchor. sync sets the start from a
 * reported expiry, note restarts it at nowSec on the first online report after an offline one, and
 * clear and reset drop the state.
 */
package com.melteno.pvops.agent

import java.util.HashMap

/**
 * 按本机记录连接账号登录的 24 小时有效期：到期 = 起算 + 24h。
 * 记得到掉线后，下次在线即为新的起算。状态仅存内存，进程重启即清零。
 */
object LoginProbeClock {
    const val DAY_SEC = 86400L

    private val sawOffline = HashMap<String, Boolean>()      // key → 是否记得到掉线过
    private val startedAt = HashMap<String, Long>()          // key → 24h 起算（秒）
    private val lastAnchor = HashMap<String, Long>()         // key → 上次同步时的锚点（秒）

    /** 清空全部 */
    fun reset() {
        sawOffline.clear(); startedAt.clear(); lastAnchor.clear()
    }

    /** 清空单个 key */
    fun clear(key: String) {
        if (key.isBlank()) return
        sawOffline.remove(key); startedAt.remove(key); lastAnchor.remove(key)
    }

    /**
     * 用给出的到期时刻（秒）校正起算。
     * 锚点没有比上次前进、也没记得到掉线时，到期只取已知的较早值。
     * @return 采用的到期秒；参数无效时返回已知起算
     */
    fun sync(key: String, expiresAtSec: Long, anchorAtSec: Long = 0L): Long? {
        if (key.isBlank() || expiresAtSec <= 0L) return startedAt[key]
        val prev = lastAnchor[key]
        // Advanced means the anchor moved more than 1 s past the stored one: 1000 → 1002 counts
        // and 1001 does not. The first anchor never counts, because prev is null.
        val advanced = anchorAtSec > 0L && prev != null && anchorAtSec > prev + 1L
        if (anchorAtSec > 0L) lastAnchor[key] = anchorAtSec
        val known = expiresAt(key)
        var exp = expiresAtSec
        // A later expiry is ignored unless the anchor advanced or offline was seen: with known
        // 50000 and given 60000, exp stays 50000.
        if (!advanced && sawOffline[key] != true && known != null && exp > known) exp = known
        sawOffline[key] = false
        startedAt[key] = exp - DAY_SEC
        return exp
    }

    /**
     * 记一次在线状态：掉线则记下；掉过又在线 = 新的 24h，起算改为 [nowSec]。
     * @return 该 key 的起算秒；未知 → null
     */
    fun note(key: String, known: Boolean, online: Boolean, nowSec: Long): Long? {
        if (key.isBlank() || !known) return startedAt[key]
        if (!online) {
            sawOffline[key] = true
        } else {
            if (sawOffline[key] == true) {   // 掉过又在线 = 新的 24h
                startedAt[key] = nowSec
                sawOffline[key] = false
            }
        }
        return startedAt[key]
    }

    /** 该 key 的到期秒，未知 → null */
    fun expiresAt(key: String): Long? = startedAt[key]?.plus(DAY_SEC)
}
