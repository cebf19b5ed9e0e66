package com.melteno.pvops.agent

import java.io.File

/**
 * Intent extra 大字段的统一打包：超过 LIMIT 的值存入 store 换 token，否则原文内联。
 *
 * 落盘目录挂在 cacheDir/handoff；没有 attach（无上下文的单测）就只走内存表，对内联路径无差。
 */
object BigExtras {
    /** 超过这个长度就改走 token。 */
    const val LIMIT = 50_000

    /** 引用 extra 的键后缀。 */
    const val REF = ".ref"

    /**
     * Volatile so a store swapped in by attach is seen on every thread.
     */
    @Volatile
    private var store: BigExtraStore = BigExtraStore(null) // 无上下文：纯内存

    /**
     * Tokens held only in the previous store's memory can no longer be found.
     */
    fun attach(cacheDir: File) {
        store = BigExtraStore(File(cacheDir, "handoff"))
    }

    /** ≤LIMIT 原文内联，>LIMIT 存入 store 回 token。落盘异常由 store 内部兜底。 */
    fun pack(value: String): Pair<String?, String?> =
        if (value.length <= LIMIT) Pair(value, null) else Pair(null, store.put(value))

    /** 接收端还原：plain 优先（内联路径），引用路径按 token 回读。 */
    fun unpack(plain: String?, ref: String?): String = plain ?: (ref?.let { store.get(it) } ?: "")

    /** 引用找不到 = 丢失（token 已被淘汰或落盘被清理）。 */
    fun lost(plain: String?, ref: String?): Boolean = plain == null && ref != null && store.get(ref) == null
}
