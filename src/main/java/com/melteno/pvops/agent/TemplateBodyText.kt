/*
 * Joins a display name and the value with a newline.
 */
package com.melteno.pvops.agent

/** 模板键换成中文名，拼成「名称\n内容」 */
internal object TemplateBodyText : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence {
        val key = entry.key
        val value = entry.value
        // Unknown keys keep the raw key, so the entry "x" with "y" gives "x\ny".
        val label = when (key) {
            "hx"    -> "华夏调安规"
            "cw"    -> "创维调安规"
            "cw_ty" -> "创维调压"
            else    -> key
        }
        return "$label\n$value"
    }
}
