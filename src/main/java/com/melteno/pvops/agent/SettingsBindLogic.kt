/*
 * Pure helpers for the phone-binding settings screen: choosing which phone number to show,
 * deciding whether a refreshed value may overwrite the input box, and building display lines for
 * the current account and the saved-account history. Phone values pass through
 * PhoneBindLogic.normalize before they are compared or shown. No state is shared between calls.
 */
package com.melteno.pvops.agent

object SettingsBindLogic {
    const val EMPTY_HISTORY = "电脑还没同步账号。连上电脑后下拉刷新。"
    const val PICKED_HINT = "已填入，点保存号码连接这台电脑"

    data class HistoryLine(val phone: String, val label: String)

    /**
     * A saved profile value wins when it normalizes to something non-blank; otherwise the
     * normalized server value is returned, which may itself be blank.
     */
    fun pickPhone(saved: String, server: String): String {
        val profile = PhoneBindLogic.normalize(saved)
        if (profile.isNotBlank()) return profile
        return PhoneBindLogic.normalize(server)
    }

    /**
     * True only when the trimmed incoming value is non-blank, the box is neither focused nor
     * dirty, and the trimmed box text differs; for example, a box holding " 138 " with incoming
     * "138" gives false, so nothing is rewritten.
     */
    fun shouldApplyIncoming(boxText: String, incoming: String, focused: Boolean, dirty: Boolean): Boolean {
        val next = incoming.trim()
        if (next.isBlank()) return false
        // A focused or edited box keeps the user's typing from being replaced by a refresh.
        if (focused || dirty) return false
        return boxText.trim() != next
    }

    fun currentAccountLine(username: String, hasPassword: Boolean): String {
        val phone = username.trim()
        if (phone.isBlank()) return "电脑还没记这个平台的账号"
        return if (hasPassword) "当前 $phone · 密码已保存" else "当前 $phone"
    }

    /**
     * Walks groups before history, so when the same number appears in both, the groups entry is
     * kept and comes first.
     */
    fun historyLines(
        groups: List<WorkshopPlatformsLogic.Group>,
        history: List<WorkshopPlatformsLogic.Group>,
    ): List<HistoryLine> {
        val seen = LinkedHashSet<String>()
        val out = ArrayList<HistoryLine>()
        fun add(group: WorkshopPlatformsLogic.Group) {
            val normalized = PhoneBindLogic.normalize(group.phone)
            val key = if (normalized.isNotBlank()) normalized else group.phone.trim()
            // The dedupe key falls back from the normalized phone, to the trimmed raw phone, to
            // the trimmed tail; a group with all three blank is skipped.
            val dedupe = if (key.isNotBlank()) key else group.tail.trim()
            if (dedupe.isBlank() || !seen.add(dedupe)) return
            val names = group.platforms.map { it.username.trim() }.filter { it.isNotBlank() }
            val phoneLine = when {
                key.isNotBlank() -> key
                group.tail.isNotBlank() -> "尾号 ${group.tail}"
                else -> return
            }
            val kind = when {
                group.primary -> "本机号"
                group.source == "isolated" -> "历史账号"
                else -> "已存账号"
            }
            // Non-blank usernames are joined with " / "; with none, the account kind word is shown
            // instead.
            val who = if (names.isNotEmpty()) names.joinToString(" / ") else kind
            // The phone field holds the key, which is blank for groups that are known only by
            // their tail.
            out.add(HistoryLine(phone = key, label = "$phoneLine  ·  $who"))
        }
        groups.forEach(::add)
        history.forEach(::add)
        return out
    }
}
