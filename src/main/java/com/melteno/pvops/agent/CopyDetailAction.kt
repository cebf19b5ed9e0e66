/*
 * Callable that joins the non-blank name, order_no, addr and dist values, one per line, and copies
 * them through WoCopy.copy.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

/** 复制名称、订单号、地址等非空字段 */
class CopyDetailAction internal constructor(
    private val s: JSONObject,
    private val addr: String,
    private val dist: String,
    private val activity: TodoRecommendActivity,
) : () -> Unit {
    override fun invoke() {
        // For example, a blank order_no and dist leave two lines: name, then addr.
        val text = listOf(s.optString("name"), s.optString("order_no"), addr, dist)
            .filter { it.isNotBlank() }.joinToString("\n")
        WoCopy.copy(activity, JSONObject().put("copy_text", text), ok = "已复制")
    }
}
