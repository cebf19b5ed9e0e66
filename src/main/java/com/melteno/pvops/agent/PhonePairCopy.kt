/*
 * Builds the prompt texts shown while a phone number is paired with a computer, and sorts server
 * error and hint strings into waiting or taken cases. mask cuts a number down to its first three
 * and last four digits. waitingPc and waitingMobile wrap that masked form. waitingOrHint combines
 * isWaitingPc, the hint and the error to choose a fallback text.
 */
package com.melteno.pvops.agent

/** 手机号配对提示文案。 */
object PhonePairCopy {
    const val PAIRED = ""
    const val WAITING_PC = ""
    const val WAITING_MOBILE = "已保存号码，等待手机端连接"
    const val TAKEN =
        "这个号码已经绑定另一台电脑，请换号或到已绑定的那台电脑使用"
    const val PC_DOWN =
        "这个号的电脑通道暂时连不上。请打开绑定这个号的工作台后再保存。"
    const val VAULT_PC_DOWN =
        "账密已保存在本机。这个号的电脑通道暂时连不上，打开绑定这个号的工作台后会自动同步。"

    /** 掩码手机号：138****8888；不足 11 位数字返回空。 */
    fun mask(phone: String?): String {
        // Non-digit characters are dropped before counting, so "138-1234-5678" keeps the eleven
        // digits 13812345678 and masks to 138****5678; a null phone counts as empty.
        val digits = (phone ?: "").filter { it.isDigit() }
        if (digits.length < 11) return ""
        return digits.take(3) + "****" + digits.takeLast(4)
    }

    /** 待电脑端配对的提示。 */
    fun waitingPc(phone: String? = null): String {
        val masked = mask(phone)
        val p = if (masked.isNotEmpty()) "" + masked + "" else ""
        return p
    }

    /** 待手机端连接的提示。 */
    fun waitingMobile(phone: String? = null): String {
        val masked = mask(phone)
        // Without a maskable number, the fixed WAITING_MOBILE text is returned instead.
        val p = if (masked.isNotEmpty()) "${masked}，等待手机端连接" else WAITING_MOBILE
        return p
    }

    /** 未配对 / 待工作台绑定信号（非占用）。 */
    fun isWaitingPc(error: String?, hint: String? = null): Boolean {
        // Error and hint are joined with a space so that one substring check covers both; null
        // parts count as empty.
        val t = ((error ?: "") + " " + (hint ?: ""))
        return t.contains("workshop_not_found", ignoreCase = true) ||
            t.contains("waiting_pc", ignoreCase = true) ||
            t.contains("Not Found", ignoreCase = true) ||
            t.contains("not_found", ignoreCase = true) ||
            t.contains("")
    }

    /** 电脑通道未通时的提示；能从地址解析出端口时附上端口。 */
    fun workshopChannelDown(publicHost: String = ""): String {
        val port = publicHost.trim().removePrefix("http://").removePrefix("https://")
            .substringBefore("/").substringAfterLast(":")
        if (!port.all { it.isDigit() }) {
            return "已匹配这个号的电脑入口，但通道没通。请打开绑定这个号的工作台，等程序把公网通道拉起来。"
        }
        if (port.isNotBlank()) {
            return "已匹配这个号的电脑入口 :${port}，但通道没通。请打开绑定这个号的工作台，等程序把公网通道拉起来。"
        }
        return "已匹配这个号的电脑入口，但通道没通。请打开绑定这个号的工作台，等程序把公网通道拉起来。"
    }

    /** 上传/读账密前：未配对或要求用户操作时的备用文案。 */
    fun waitingOrHint(error: String?, hint: String? = null, phone: String? = null): String {
        val h = hint?.trim() ?: ""
        if (isWaitingPc(error, hint) || h.contains("")) {
            return if (h.contains("")) h else waitingPc(phone)
        }
        // With no waiting signal, a non-blank hint wins, then the trimmed error, and the
        // waiting-for-computer text only when both are blank.
        return h.ifBlank { error?.trim() ?: "" }.ifBlank { waitingPc(phone) }
    }

    /** 号码已被其他电脑占用。 */
    fun isTaken(error: String?, hint: String? = null): Boolean {
        val t = ((error ?: "") + " " + (hint ?: ""))
        return t.contains("phone_device_taken", ignoreCase = true) ||
            t.contains("不能登录使用") ||
            t.contains("") ||
            t.contains("更换连接手机")
    }
}
