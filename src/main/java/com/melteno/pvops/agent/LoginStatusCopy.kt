/*
 * Turns login-status JSON rows into short Chinese strings for chips, table cells, warnings and
 * toasts. Status rows are read by onlineFromRows, tailsFromRows and wechatFromRows, and their
 * results become a Chip list via chips(). warnLine, okLine and collectPrompt then summarise that
 * list. Per-row text goes through rowDetailLine, which joins rowDetailBody (account from
 * rowAccountLine plus status) with remainClock. Platform rows match either the long constant keys
 * or the short aliases "ops", "hyyw" and "skyworth", and WeChat rows match WECHAT or "pc_wechat".
 * The object keeps no state: functions read only their arguments and, for the clock checks, the
 * current epoch second by default.
 */
package com.melteno.pvops.agent

import org.json.JSONArray
import org.json.JSONObject

/** 登录状态芯片 / 表格用户可读文案。 */
object LoginStatusCopy {
    const val OPS = "platform_ops"
    const val HYYW = "platform_hyyw"
    const val SKYWORTH = "platform_skyworth"
    const val WECHAT = "wechat"

    const val OFFLINE_HINT = "未登录"

    const val DAY_OVER_HINT = "已满 24 小时，建议重新登录"

    fun tailLine(accountTail: String?): String {
        val t = accountTail?.trim().orEmpty()
        if (t.isEmpty()) return ""
        return "尾号$t"
    }

    fun nickLine(accountNick: String?): String {
        val n = accountNick?.trim().orEmpty()
        if (n.isEmpty()) return ""
        // Names longer than 8 characters keep 7 characters plus an ellipsis, so a 10-character
        // nick becomes 8 characters shown. A name of exactly 8 is kept whole.
        return if (n.length > 8) n.take(7) + "…" else n
    }

    data class Chip(
        val key: String,
        val shortName: String,
        val online: Boolean?,
        val accountTail: String = "",
    ) {
        /**
         * Recomputed on every read and passes no nick, so a chip shows either its tail or the
         * status verb.
         */
        val line: String
            get() = chipLine(shortName, online, accountTail)
    }

    fun chipLine(
        shortName: String,
        online: Boolean?,
        accountTail: String = "",
        accountNick: String = "",
    ): String {
        // The verb is used only when there is neither nick nor tail, because either one replaces
        // the status on a second line. For example, chipLine("惠租", false, "1234") gives
        // "惠租\n尾号1234" and hides the offline state.
        val verb = when (online) {
            true -> "已登录"
            false -> OFFLINE_HINT
            else -> "检测中"
        }
        val nick = nickLine(accountNick)
        if (nick.isNotBlank()) return "$shortName\n$nick"
        val tail = tailLine(accountTail)
        if (tail.isBlank()) return "$shortName $verb"
        return "$shortName\n$tail"
    }

    /** 微信行的在线状态与昵称；无微信行时为 (null, "") */
    fun wechatFromRows(rows: JSONArray?): Pair<Boolean?, String> {
        if (rows == null) return Pair(null, "")
        // The first WeChat row found wins, and later WeChat rows are ignored.
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val key = row.optString("key")
            if (key != WECHAT && key != "pc_wechat") continue
            // A missing "online" field stays null, so "unknown" remains distinct from "logged
            // out".
            val online = if (row.has("online")) row.optBoolean("online") else null
            val nick = row.optString("account_nick").trim()
            return Pair(online, nick)
        }
        return Pair(null, "")
    }

    /**
     * Chips are always ordered ops, hyyw, skyworth, and warnLine and collectPrompt list names in
     * that order.
     */
    fun chips(
        ops: Boolean?,
        hyyw: Boolean?,
        skyworth: Boolean?,
        opsTail: String = "",
        hyywTail: String = "",
        skyworthTail: String = "",
    ): List<Chip> = listOf(
        Chip(OPS, "惠租", ops, opsTail),
        Chip(HYYW, "生活", hyyw, hyywTail),
        Chip(SKYWORTH, "电力小维", skyworth, skyworthTail),
    )

    /** 三平台尾号（惠租、生活、电力小维）；缺失时为空 */
    fun tailsFromRows(rows: JSONArray?): Triple<String, String, String> {
        var ops = ""
        var hyyw = ""
        var sky = ""
        if (rows == null) return Triple(ops, hyyw, sky)
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val key = row.optString("key")
            val tail = row.optString("account_tail").trim()
            // A later row with a non-empty tail overwrites an earlier one, but empty tails never
            // clear a value already found.
            when (key) {
                "ops", OPS -> if (tail.isNotEmpty()) ops = tail
                "hyyw", HYYW -> if (tail.isNotEmpty()) hyyw = tail
                "skyworth", SKYWORTH -> if (tail.isNotEmpty()) sky = tail
                else -> {}
            }
        }
        return Triple(ops, hyyw, sky)
    }

    fun collectPrompt(items: JSONArray?): String {
        val (ops, hyyw, sky) = onlineFromRows(items)
        // Only an explicit false counts as offline, so platforms with unknown (null) status are
        // left out of the prompt.
        val offline = chips(ops, hyyw, sky).filter { it.online == false }
        if (offline.isEmpty()) return ""
        return offline.joinToString("、") { it.shortName } + "没有登录，数据可能会不全"
    }

    fun warnLine(chips: List<Chip>): String {
        val known = chips.filter { it.online != null }
        if (known.isEmpty()) return ""
        val offline = known.filter { it.online == false }
        if (offline.isEmpty()) return ""
        val names = offline.joinToString("、") { it.shortName }
        // Platforms with unknown status are excluded, so this means every known platform is
        // offline. For example, two false plus one null gives the "nothing works" message.
        if (offline.size >= known.size) {
            return "${names}$OFFLINE_HINT，采集 / 派单 / 填表现在不能用"
        }
        return "${names}$OFFLINE_HINT，该平台采集 / 派单不能用；其余平台可用"
    }

    /** 已知状态的平台均已登录时返回一句提示；有未登录或全未知则返回空 */
    fun okLine(chips: List<Chip>): String {
        val known = chips.filter { it.online != null }
        if (known.isEmpty()) return ""
        if (known.any { it.online == false }) return ""
        return "平台已登录，可以正常使用"
    }

    fun rowAccountLine(row: JSONObject): String {
        val key = row.optString("key")
        val nick = row.optString("account_nick").trim()
        val tail = row.optString("account_tail").trim()
        if (key == WECHAT || key == "pc_wechat") return nickLine(nick)
        return tailLine(tail)
    }

    fun isPlatformRow(key: String): Boolean =
        key == OPS || key == HYYW || key == SKYWORTH || key == "ops" || key == "hyyw" || key == "skyworth"

    /** 登录时长已用完：计时为手动（clock_mode=manual）不算耗尽 */
    fun isDayUsedUp(row: JSONObject, nowSec: Long = System.currentTimeMillis() / 1000): Boolean {
        // Offline rows and rows under vendor maintenance never count as used up.
        if (!row.optBoolean("online") || row.optBoolean("vendor_maintenance")) return false
        val clockMode = row.optString("clock_mode").trim()
        if (clockMode == "manual") return false
        val expiresAt = if (row.has("login_expires_at") && !row.isNull("login_expires_at")) {
            row.optLong("login_expires_at")
        } else {
            0L
        }
        // An absolute expiry takes precedence, and expiry at or before now counts as used up. A
        // missing, null or zero expiry falls through to the relative seconds.
        if (expiresAt > 0L) return (expiresAt - nowSec) <= 0L
        val remainSec = if (row.has("login_remaining_sec") && !row.isNull("login_remaining_sec")) {
            row.optLong("login_remaining_sec")
        } else {
            null
        }
        // With neither an expiry nor a remaining count reported, the day is not treated as used
        // up.
        return remainSec != null && remainSec <= 0
    }

    /** 登录 24 小时倒计时剩余；无上报则空 */
    fun remainClock(row: JSONObject, nowSec: Long = System.currentTimeMillis() / 1000): String {
        if (!row.optBoolean("online") || row.optBoolean("vendor_maintenance")) return ""
        val clockMode = row.optString("clock_mode").trim()
        if (clockMode == "manual") return ""
        val expiresAt = if (row.has("login_expires_at") && !row.isNull("login_expires_at")) {
            row.optLong("login_expires_at")
        } else {
            0L
        }
        val remainSec: Long
        if (expiresAt > 0L) {
            // A past expiry is clamped to 0, which selects the day-over text below rather than a
            // negative clock.
            remainSec = (expiresAt - nowSec).coerceAtLeast(0L)
        } else {
            remainSec = if (row.has("login_remaining_sec") && !row.isNull("login_remaining_sec")) {
                row.optLong("login_remaining_sec").coerceAtLeast(0L)
            } else {
                return ""
            }
        }
        if (remainSec <= 0) return "已满 24 小时，建议重新登录"
        // Hours are not capped, so remainSec 3725 gives 1 h, 2 min, 5 s and the text "剩余 1:02:05".
        val h = remainSec / 3600
        val m = (remainSec % 3600) / 60
        val s = remainSec % 60
        return "剩余 %d:%02d:%02d".format(h, m, s)
    }

    /** 账号（微信昵称 / 平台尾号）+ 状态 + 剩余时长 */
    fun rowDetailLine(row: JSONObject): String {
        val base = rowDetailBody(row)
        val clock = remainClock(row)
        // The clock is skipped when the body already contains the same text, which avoids showing
        // it twice.
        if (clock.isBlank() || base.contains(clock)) return base
        return if (base.isBlank()) clock else "$base · $clock"
    }

    private fun rowDetailBody(row: JSONObject): String {
        val key = row.optString("key")
        val account = rowAccountLine(row)
        val mismatch = row.optBoolean("account_mismatch")
        val maintenance = row.optBoolean("vendor_maintenance")
        val status = when {
            // Priority is mismatch, then maintenance, then online, then offline platform, then
            // other offline rows. Only the first matching case sets the status.
            mismatch -> row.optString("detail").ifBlank { "PC登录与数据库微信不一致" }
            maintenance -> row.optString("detail").ifBlank { "系统维护" }
            row.optBoolean("online") -> {
                val d = row.optString("detail").ifBlank { "已登录" }
                // Online detail that mentions "再登录" or merely repeats the page title collapses to
                // the plain logged-in word.
                if (d.contains("再登录") || d == row.optString("webpage_title")) "已登录" else d
            }
            // Offline platform rows ignore their detail, while other rows such as WeChat show
            // their detail if present.
            isPlatformRow(key) -> OFFLINE_HINT
            else -> row.optString("detail").ifBlank { OFFLINE_HINT }
        }
        if (account.isBlank()) return status
        // 状态为常见词或与账号相同时只显示账号，避免重复；异常仍附带状态
        val detail = when {
            mismatch || maintenance -> "$account · $status"
            // Offline platform rows always carry the offline word after the account, even though
            // the status-set rule below would otherwise drop it.
            !row.optBoolean("online") && isPlatformRow(key) -> "$account · $OFFLINE_HINT"
            status in setOf("已登录", OFFLINE_HINT, "检测中…", "检测中", account) -> account
            else -> "$account · $status"
        }
        return detail
    }

    fun keepAccountHint(rows: JSONArray?): String {
        val (ops, hyyw, sky) = tailsFromRows(rows)
        // The WeChat nick is truncated by nickLine here, but platform tails are not.
        val nick = nickLine(wechatFromRows(rows).second)
        val parts = mutableListOf<String>()
        if (ops.isNotEmpty()) parts.add("惠租${tailLine(ops)}")
        if (hyyw.isNotEmpty()) parts.add("生活${tailLine(hyyw)}")
        if (sky.isNotEmpty()) parts.add("电力小维${tailLine(sky)}")
        if (nick.isNotBlank()) parts.add("微信$nick")
        return parts.joinToString(" · ")
    }

    fun tailForSystem(rows: JSONArray?, systemKey: String): String {
        // Short aliases map to the long keys, but the raw systemKey is still accepted. The first
        // matching row returns its tail, even if that tail is empty.
        val pk = when (systemKey) {
            "ops" -> OPS
            "hyyw" -> HYYW
            "skyworth" -> SKYWORTH
            else -> systemKey
        }
        if (rows == null) return ""
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val key = row.optString("key")
            if (key == pk || key == systemKey) {
                return row.optString("account_tail").trim()
            }
        }
        return ""
    }

    /** 总开关与三平台开关均开启 */
    fun keepOn(master: Boolean, ops: Boolean?, hyyw: Boolean?, skyworth: Boolean?): Boolean =
        master && ops == true && hyyw == true && skyworth == true

    /** 刷新结果行是否视为已登录 */
    fun chipOnFromRefreshRow(row: JSONObject): Boolean =
        row.optBoolean("logged_in") ||
            row.optBoolean("stabilized") ||
            (row.optString("action") in setOf("hold", "restore_workbench", "finish_login"))

    /** sticky 为 true 时保持已登录，否则取 live */
    fun mergeSticky(live: Boolean?, sticky: Boolean?): Boolean? =
        if (sticky == true) true else live

    fun onlineFromRows(rows: JSONArray?): Triple<Boolean?, Boolean?, Boolean?> {
        if (rows == null) return Triple(null, null, null)
        var ops: Boolean? = null
        var hyyw: Boolean? = null
        var sky: Boolean? = null
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val key = row.optString("key")
            // Unlike tailsFromRows, a later row for the same platform overwrites the value, even
            // with null when it lacks "online".
            val online = if (row.has("online")) row.optBoolean("online") else null
            when (key) {
                "ops", OPS -> ops = online
                "hyyw", HYYW -> hyyw = online
                "skyworth", SKYWORTH -> sky = online
            }
        }
        return Triple(ops, hyyw, sky)
    }

    fun keepFlagsFromRows(rows: JSONArray?): Triple<Boolean?, Boolean?, Boolean?> {
        if (rows == null) return Triple(null, null, null)
        var ops: Boolean? = null
        var hyyw: Boolean? = null
        var sky: Boolean? = null
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val key = row.optString("key")
            // A later duplicate row overwrites the flag, and a missing "auto_recover" yields null.
            val keep = if (row.has("auto_recover")) row.optBoolean("auto_recover") else null
            when (key) {
                "ops", OPS -> ops = keep
                "hyyw", HYYW -> hyyw = keep
                "skyworth", SKYWORTH -> sky = keep
            }
        }
        return Triple(ops, hyyw, sky)
    }

    fun refreshAccepted(body: JSONObject?): Boolean {
        val items = body?.optJSONArray("items") ?: return false
        // A missing or empty items array counts as not accepted.
        return items.length() > 0
    }

    fun toastRefresh(body: JSONObject?): String {
        val items = body?.optJSONArray("items") ?: return "刷新失败，检查电脑连接"
        if (items.length() == 0) return "刷新失败，检查电脑连接"
        val names = mutableListOf<String>()
        var pushed = false
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val sys = item.optString("system_key")
            // Only short system keys get display names, and any other key is shown raw.
            val name = when (sys) {
                "ops" -> "惠租"
                "hyyw" -> "生活"
                "skyworth" -> "电力小维"
                else -> sys
            }
            val act = item.optString("action")
            val skipped = item.optString("skipped")
            names.add(
                name + when {
                    skipped == "need_credentials" -> "请先填账密"
                    item.optBoolean("logged_in") ||
                        item.optBoolean("stabilized") ||
                        act == "restore_workbench" ||
                        act == "finish_login" ||
                        act == "hold" -> "已登录"
                    act == "start_login" || act == "wait_hook" || act == "attach" -> {
                        // Any item in a login-start action switches the whole toast to the
                        // "completing login" prefix.
                        pushed = true
                        "正在登录"
                    }
                    act == "wait_phone" || item.optString("wait") == "phone" -> "等助手"
                    act == "switch_off" -> "已关自动恢复"
                    else -> "未登录"
                },
            )
        }
        val tail = names.joinToString("，")
        return if (pushed) "已刷新，正在完成登录：$tail" else "已刷新登录状态：$tail"
    }

    /**
     * Maintenance overrides the online flag.
     */
    fun rowStatus(online: Boolean, maintenance: Boolean = false): String = when {
        maintenance -> "系统维护"
        online -> "已登录"
        else -> OFFLINE_HINT
    }
}
