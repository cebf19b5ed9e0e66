/*
 * Comparator that ranks entries labelled 发送 or 保存, or starting with 确认, after all others, and
 * treats the rest as equal.
 */
package com.melteno.pvops.agent

import kotlin.comparisons.compareValues

/** 把发送/保存/确认类操作排到最后 */
internal class SoftSheetOrder<T> : Comparator<Pair<String, *>> {
    override fun compare(a: Pair<String, *>, b: Pair<String, *>): Int {
        fun soft(p: Pair<String, *>): Int {
            val k = p.first
            return if (k == "发送" || k == "保存" || k.startsWith("确认")) 1 else 0
        }
        return compareValues(soft(a), soft(b))
    }
}
