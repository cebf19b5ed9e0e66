/*
 * Normalizes bound phone numbers. tail gives the last four characters, or an empty string when
 * there are fewer than four.
 */
package com.melteno.pvops.agent

/** 手机号规范化：只留数字，取末 11 位且须以 1 开头，否则为空。 */
object PhoneBindLogic {
    fun normalize(raw: String?): String {
        val d = (raw ?: "").filter { it.isDigit() }
        val tail = if (d.length >= 11) d.takeLast(11) else d
        if (tail.length != 11 || !tail.startsWith("1")) return ""
        return tail
    }

    fun tail(phone: String): String = if (phone.length >= 4) phone.takeLast(4) else ""
}
