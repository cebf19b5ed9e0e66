/*
 * Normalizes workspace platform lists and derives workspace identity and labels.
 * normalizePlatforms is the shared step: allows and Workspace.isFull both use its output, so
 * changing its trimming, lowercasing, filtering or fallback changes their results too. identityOf
 * and labelOf fall back field by field, from the explicit value to addresses and then to the host.
 */
package com.melteno.pvops.agent

import java.util.Locale

/**
 * 纯逻辑，不依赖 Android。
 */
object WorkspaceLogic {
    data class Workspace(
        val id: String,
        val label: String,
        val host: String,
        val backendUrl: String,
        val frontendUrl: String,
        val publicBackendUrl: String,
        val lanBackendUrl: String,
        val lanFrontendUrl: String,
        val agentToken: String,
        val pairPin: String,
        /** 该工作台要显示的平台。 */
        val platforms: List<String>,
        val accountTail: String = "",
        val updateHubUrl: String = "",
    ) {
        val opsOnly: Boolean get() = platforms == listOf("")
        fun isFull(): Boolean = normalizePlatforms(platforms, false) == ALL_PLATFORMS
    }

    /** [opsOnly]=仅基座。[open]: 可显示的平台集，为 null 时不限制。 */
    fun normalizePlatforms(
        raw: Collection<String>?,
        opsOnly: Boolean,
        open: Collection<String>? = null,
    ): List<String> {
        // Keys in open are normalized the same way as raw keys, and unknown keys are dropped; a
        // null open leaves allowed null, which means no restriction.
        val allowed = open?.map { it.trim().lowercase(Locale.ROOT) }
            ?.filter { it in ALL_PLATFORMS }
            ?.distinct()
        if (opsOnly) return listOf("").filter { allowed == null || it in allowed }
        // Raw keys are deduplicated in first-seen order. If none survive, the fallback is every
        // platform, or the allowed set when one is given.
        val base = raw.orEmpty().asSequence()
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it in ALL_PLATFORMS }
            .distinct()
            .toList()
            .ifEmpty { if (allowed == null) ALL_PLATFORMS else allowed }
        // The open set also filters explicitly listed raw keys.
        return base.filter { allowed == null || it in allowed }
    }

    val ALL_PLATFORMS = listOf("", "", "")

    /**
     * 平台卡片仅在显式显示集 [open] 含该键时显示。
     */
    fun settingsCardShown(key: String, open: Collection<String>?): Boolean {
        val k = key.trim().lowercase(Locale.ROOT)
        // Unlike normalizePlatforms, a null open hides every card.
        if (k !in ALL_PLATFORMS || open == null) return false
        return k in open.map { it.trim().lowercase(Locale.ROOT) }
    }

    /** 规范化后的平台集是否包含 [systemKey]。 */
    fun allows(platforms: List<String>, systemKey: String): Boolean {
        val k = systemKey.trim().lowercase(Locale.ROOT)
        if (k.isBlank()) return false
        // An empty platforms list falls back to all platforms, so it allows any known key.
        return k in normalizePlatforms(platforms, false).toSet()
    }

    /**
     * 是否用新平台集替换当前活跃工作台的设置：一律替换。
     */
    fun shouldReplaceActivePrefs(
        newPlatforms: List<String>,
        existing: List<Workspace>,
    ): Boolean = true

    /** 工作台标识：优先 workstationId，其次公网后端地址，再次主机名。 */
    fun identityOf(workstationId: String?, publicBackendUrl: String, host: String): String {
        val w = workstationId?.trim().orEmpty()
        if (w.isNotBlank()) return w
        val u = publicBackendUrl.trim().trimEnd(*charArrayOf()).lowercase(Locale.ROOT)
        // The prefix records which field the identity came from.
        if (u.isNotBlank()) return "url:$u"
        val h = host.trim().lowercase(Locale.ROOT)
        if (h.isNotBlank()) return "host:$h"
        return "ws-unknown"
    }

    fun labelOf(name: String?, host: String, opsOnly: Boolean): String {
        val n = name?.trim().orEmpty()
        // A null or blank name falls back to the host.
        return n.ifBlank { host.ifBlank { "" } }
    }

    /**
     * 写入工作台：结果只保留 [incoming]。
     */
    fun upsert(list: List<Workspace>, incoming: Workspace): List<Workspace> =
        listOf(incoming)
}
