/*
 * Small pairing decisions: a disconnect never clears a pairing, a typed PIN wins over a parsed
 * one, and liveness checks get an ordered, de-duplicated list of base URLs.
 */
package com.melteno.pvops.agent

object PairingPolicy {
    /** 断线时不清除本地配对。 */
    fun shouldClearPairingOnDisconnect(): Boolean = false

    /** 优先手动填写的 PIN，空则用解析出的 pin。 */
    fun effectivePin(typedPin: String?, parsedPin: String?): String? {
        // Both inputs are trimmed; a blank or null typed PIN falls through, and null comes back
        // when neither has text.
        val typed = typedPin?.trim().orEmpty()
        if (typed.isNotBlank()) return typed
        val parsed = parsedPin?.trim().orEmpty()
        return parsed.takeIf { it.isNotBlank() }
    }

    /** 用于存活判定：底座 / 公网 / 前端根（去掉 /agent 后缀）。 */
    fun healthBases(lanBackend: String, publicBackend: String, frontend: String): List<String> {
        val out = linkedSetOf<String>()
        lanBackend.trim().trimEnd('/').takeIf { it.isNotBlank() }?.let(out::add)
        publicBackend.trim().trimEnd('/').takeIf { it.isNotBlank() }?.let(out::add)
        // Unlike the first two bases, the frontend root is added only if it starts with http,
        // after the same /agent stripping as frontendOrigin.
        frontend.trim().trimEnd('/').takeIf { it.isNotBlank() }?.let { raw ->
            val root = when {
                raw.endsWith("/agent") -> raw.removeSuffix("/agent")
                raw.contains("/agent") -> raw.substringBefore("/agent").ifBlank { raw }
                else -> raw
            }.trimEnd('/')
            if (root.startsWith("http")) out.add(root)
        }
        return out.toList()
    }
}
