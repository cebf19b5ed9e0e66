/*
 * Turns a /health response body into an Inspect of flags and version numbers, then fromBody maps
 * that to a Verdict carrying a Chinese status message. inspect returns all flags false for a
 * non-OK response, an empty body, a body starting with "<", or unparseable JSON. A body with
 * workshop_open or link_state always counts as the program being up; any other body counts only
 * when service equals "pv-ops-backend". The shared volatile fields hold a relogin flag and an
 * account hold (error, label, hint, contact), which setAccountHold and clearAccountHold overwrite
 * together.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * 工坊 /health 响应 → 连接状态判定。
 * - program：pv-ops-backend 在线
 * - workshopOpen：工坊通道已连上（link_state 或 workshop_open）
 * - phoneOk：手机侧已就绪（phone_ok / link_state）
 */
object WorkshopHealth {

    const val NOT_PROGRAM = "未连接"
    const val PROGRAM_OPEN = "连接中"
    const val PROGRAM_CLOSED = "未连接"
    const val UNREACHABLE = "未连接"
    const val OFFLINE = "未连接"
    const val CONNECTING = "连接中"
    const val CONNECTED = "已连接"
    const val PASSWORD_CHANGED = "账号密码不对，请重新输入账号密码。"

    @Volatile
    var passwordChanged: Boolean = false

    @Volatile
    var accountHoldError: String = ""

    @Volatile
    var accountHoldLabel: String = ""

    @Volatile
    var accountHoldHint: String = ""

    @Volatile
    var accountHoldContact: String = ""

    private val HOLD_ERRORS = setOf(
        "usage_paused",
        "usage_expired",
        "not_allowed",
        "bridge_not_open",
        "forced_offline"
    )

    fun isAccountHoldError(error: String): Boolean {
        return HOLD_ERRORS.contains(error.trim())
    }

    fun defaultHoldLabel(error: String): String {
        return when (error.trim()) {
            "usage_paused" -> "使用权已暂停"
            "usage_expired" -> "可用时长已结束"
            "not_allowed" -> "使用已终止"
            "bridge_not_open" -> "未开通"
            "forced_offline" -> "电脑已下线"
            else -> ""
        }
    }

    /**
     * The label falls back to the code's default and the hint falls back to the label, so
     * setAccountHold("usage_expired", "", "") sets both to "可用时长已结束".
     */
    fun setAccountHold(error: String, label: String, hint: String, contact: String = "") {
        val code = error.trim()
        accountHoldError = code
        accountHoldLabel = label.trim().ifEmpty { defaultHoldLabel(code) }
        accountHoldHint = hint.trim().ifEmpty { accountHoldLabel }
        accountHoldContact = contact.trim()
    }

    fun clearAccountHold() {
        accountHoldError = ""
        accountHoldLabel = ""
        accountHoldHint = ""
        accountHoldContact = ""
    }

    data class Inspect(
        val program: Boolean,
        val workshopOpen: Boolean,
        val phoneOk: Boolean,
        val hasWorkshopOpen: Boolean = false,
        val relogin: Boolean = false,
        val apiLevel: Int = 0,
        val minPhoneVersion: Int = 0,
        val pcVersion: Int = 0
    )

    data class Verdict(val ok: Boolean, val message: String)

    fun inspect(body: String, httpOk: Boolean): Inspect {
        if (!httpOk) return Inspect(false, false, false)
        val raw = body.trim()
        if (raw.isEmpty() || raw.startsWith("<")) return Inspect(false, false, false)
        return try {
            val obj = JSONObject(raw)
            if (obj.has("workshop_open") || obj.has("link_state")) {
                val linkState = obj.optString("link_state")
                val phoneFlag: Boolean? = if (obj.has("phone_ok")) obj.optBoolean("phone_ok", false) else null
                // Offline, connecting or phone_ok false give false, and phone_ok true gives true
                // only with an empty or "online" state. Otherwise only "online" with phone_ok
                // absent is true, so phone_ok true with state "degraded" gives false.
                val phoneOk = when {
                    linkState == "offline" || linkState == "connecting" || phoneFlag == false -> false
                    phoneFlag == true && (linkState.isEmpty() || linkState == "online") -> true
                    else -> linkState == "online" && phoneFlag == null
                }
                // An explicit workshop_open wins; otherwise online or connecting count as open,
                // and any other state falls back to phoneOk.
                val workshopOpen = when {
                    obj.has("workshop_open") -> obj.optBoolean("workshop_open", false)
                    linkState == "online" || linkState == "connecting" -> true
                    else -> phoneOk
                }
                val relogin = obj.optBoolean("relogin", false)
                Inspect(
                    program = true,
                    workshopOpen = workshopOpen,
                    phoneOk = phoneOk,
                    hasWorkshopOpen = true,
                    relogin = relogin,
                    apiLevel = obj.optInt("api_level", 0),
                    minPhoneVersion = obj.optInt("min_phone_version", 0),
                    pcVersion = obj.optInt("patch_rev", 0)
                )
            } else {
                // Without link fields, only the service name decides program, and the connection
                // flags stay false.
                Inspect(
                    program = obj.optString("service") == "pv-ops-backend",
                    workshopOpen = false,
                    phoneOk = false,
                    relogin = false,
                    apiLevel = obj.optInt("api_level", 0),
                    minPhoneVersion = obj.optInt("min_phone_version", 0),
                    pcVersion = obj.optInt("patch_rev", 0)
                )
            }
        } catch (e: Exception) {
            Inspect(false, false, false)
        }
    }

    fun fromBody(body: String, httpOk: Boolean): Verdict {
        if (!httpOk) return Verdict(false, UNREACHABLE)
        val v = inspect(body, true)
        if (!v.program) return Verdict(false, UNREACHABLE)

        // relogin is checked before link state, so relogin true with link_state "online" still
        // yields PASSWORD_CHANGED and sets passwordChanged.
        if (v.relogin) {
            passwordChanged = true
            return Verdict(false, PASSWORD_CHANGED)
        }

        // link_state is read again because Inspect does not keep it; a missing key gives "" and
        // falls through to the flag-based cases.
        val linkState = try {
            JSONObject(body.trim()).optString("link_state")
        } catch (e: Exception) {
            ""
        }

        // For example, {"link_state":"online"} makes phoneOk true because phone_ok is absent,
        // giving CONNECTED; adding "phone_ok":false gives CONNECTING.
        return when {
            linkState == "online" && v.phoneOk -> Verdict(true, CONNECTED)
            linkState == "online" -> Verdict(false, CONNECTING)
            linkState == "connecting" -> Verdict(false, CONNECTING)
            linkState == "offline" -> Verdict(false, OFFLINE)
            // These cases are reached only when link_state is empty or unrecognized, and phoneOk
            // alone then counts as connected.
            v.workshopOpen && v.phoneOk -> Verdict(true, CONNECTED)
            v.workshopOpen -> Verdict(false, CONNECTING)
            v.phoneOk -> Verdict(true, CONNECTED)
            else -> Verdict(false, OFFLINE)
        }
    }
}
