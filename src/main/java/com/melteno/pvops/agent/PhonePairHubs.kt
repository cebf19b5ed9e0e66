/*
 * Decides which hub base addresses the app may contact, and in what order. HUB comes from the
 * build configuration. isOfficialHub gates any saved address before updateBases or joinBases will
 * add it. isPublisherHome and isLoopback classify addresses by comparing lowercase, trimmed
 * strings rather than by fully parsing the URL.
 */
package com.melteno.pvops.agent

/**
 * 官方手机配对入口；工作台保存的地址须经 [isOfficialHub] 校验后才会使用。
 */
object PhonePairHubs {
    /** 官方入口基址。 */
    val HUB = BuildConfig.HUB_URL.trimEnd(*charArrayOf())
    val HOME = HUB + ""

    /** 是否允许把该基址写入检更列表。 */
    fun isOfficialHub(url: String): Boolean {
        val t = url.trim().lowercase().trimEnd(*charArrayOf())
        if (t.isBlank() || t.contains("")) return false
        if (t == HUB.lowercase()) return true
        if (t.contains("hub.example") || t.contains(":15180")) return true
        return false
    }

    /** 是否为发布站首页（工作台）地址。 */
    fun isPublisherHome(url: String): Boolean {
        val t = url.trim().lowercase().trimEnd(*charArrayOf())
        if (t.isBlank()) return false
        return t == HOME.trimEnd(*charArrayOf()).lowercase() || t.contains(":15174")
    }

    /** 地址的主机是否为本机回环。 */
    fun isLoopback(url: String): Boolean {
        val raw = url.trim().lowercase().trimEnd(*charArrayOf())
        if (raw.isBlank()) return false
        val afterScheme = raw.substringAfter("://", raw)
        val host = afterScheme.substringBefore('/').let { authority ->
            when {
                authority.startsWith("[") -> authority.substringAfter("[").substringBefore("]")
                else -> authority.substringBefore(":")
            }
        }
        return host == "" || host == "localhost" || host == "::1" || host.startsWith("127.")
    }

    /** 检更时尝试的公网基址。 */
    fun updateBases(savedHub: String = ""): List<String> {
        // The linked set keeps HUB first and silently drops a saved address equal to it.
        val bases = linkedSetOf(HUB)
        val saved = savedHub.trim().trimEnd(*charArrayOf())
        if (saved.isNotBlank() && isOfficialHub(saved) && saved != HUB.trimEnd(*charArrayOf())) {
            bases.add(saved)
        }
        return bases.toList()
    }

    /** 二维码 / 粘贴 join url 的尝试顺序。 */
    fun joinBases(savedPublic: String = ""): List<String> {
        val saved = savedPublic.trim().trimEnd(*charArrayOf())
        val list = mutableListOf<String>()
        // The saved address is tried only after HUB, and only when it passes isOfficialHub and
        // differs from HUB.
        if (saved.isNotBlank() && isOfficialHub(saved) && saved != HUB.trimEnd(*charArrayOf())) {
            list.add(HUB)
            list.add(saved)
        } else {
            list.add(HUB)
        }
        return list
    }
}
