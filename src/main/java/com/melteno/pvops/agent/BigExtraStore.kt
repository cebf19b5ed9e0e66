/*
 * Keeps large strings under random tokens: put caches each value in an insertion-ordered map and,
 * when a directory is given, also writes it to disk and prunes older files. get checks the map
 * first, then disk, and re-caches what it reads. Both run under the instance lock.
 */
package com.melteno.pvops.agent

import java.io.File
import java.util.UUID

/**
 * 大字段暂存容器（可单测）：内存表 + 可选落盘。put 入表并返回随机 token；
 * 有目录时同步把 {token}.txt 写盘，并只留最近 keep 份。get 先查内存、miss 再读盘（token 形状不对直接返回 null）；
 * 没权限/写盘失败都静默，不影响流程。无目录 = 纯内存。
 */
class BigExtraStore(private val dir: File?, private val keep: Int = 8) {
    private val live = LinkedHashMap<String, String>()

    @Synchronized
    fun put(value: String): String {
        // A UUID without dashes is exactly 32 lowercase hex characters, the shape TOKEN accepts.
        val token = UUID.randomUUID().toString().replace("-", "")
        remember(token, value)
        try {
            val d = dir ?: return token
            d.mkdirs()
            File(d, token + SUFFIX).writeText(value, Charsets.UTF_8)
            d.listFiles { f -> f.isFile && f.name.endsWith(SUFFIX) }.orEmpty()
                .filter { it.name != token + SUFFIX }
                .sortedByDescending { it.lastModified() }
                .drop(keep - 1)
                .forEach { it.delete() }
        } catch (_: Exception) {
            // 落盘失败不阻断流程；同进程 get 仍走内存。
        }
        return token
    }

    @Synchronized
    fun get(token: String): String? {
        if (!TOKEN.matches(token)) return null
        live[token]?.let { return it }
        return try {
            val f = dir?.let { File(it, token + SUFFIX) }
            if (f != null && f.isFile) f.readText(Charsets.UTF_8).also { remember(token, it) } else null
        } catch (_: Exception) {
            null
        }
    }

    private fun remember(token: String, value: String) {
        live[token] = value
        // Evicts the earliest insertion first, so the map holds at most keep entries.
        while (live.size > keep) live.remove(live.keys.first())
    }

    private companion object {
        val TOKEN = Regex("[0-9a-f]{32}")
        const val SUFFIX = ".txt"
    }
}
