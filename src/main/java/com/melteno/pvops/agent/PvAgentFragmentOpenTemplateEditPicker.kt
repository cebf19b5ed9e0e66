/*
 * Fetches the template library list, turns each item into an id, label and module using fallback
 * keys, and shows a dialog whose first row creates a new template while the rest open existing
 * ones through enterTemplateEdit.
 */
package com.melteno.pvops.agent

import android.app.AlertDialog
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// 模板库入口：拉取模板列表，用单选 Dialog 选择要编辑的模板或新建模板
internal suspend fun PvAgentFragment.openTemplateEditPicker(app: Context, ctx: Context) {
    // A null response becomes an empty object, so the dialog still appears with only the create
    // row.
    val r = ApiClient.getTemplateLibraryList(app) ?: JSONObject()
    if (!uiAlive()) return
    val items = r.optJSONArray("items") ?: JSONArray()
    val parsed = ArrayList<Triple<String, String, String>>() // id, label, module
    for (i in 0 until items.length()) {
        val it = items.optJSONObject(i) ?: continue
        var id = it.optString("id").ifBlank { it.optString("template_id") }
        var label = it.optString("label").ifBlank { it.optString("name").ifBlank { it.optString("title") } }
        var module = it.optString("module").ifBlank {
            it.optString("category").ifBlank {
                val tags = it.optJSONArray("tags"); if (tags != null && tags.length() > 0) tags.optString(0) else ""
            }
        }
        // Items without an id or label are skipped, while the module may stay blank.
        if (id.isNotBlank() && label.isNotBlank()) parsed.add(Triple(id, label, module))
    }
    val names = ArrayList<String>(parsed.size + 1)
    names.add("+ 新建模板")
    parsed.forEach {
        val m = it.third
        names.add(if (m.isNotBlank()) "${it.second}（$m）" else it.second)
    }
    AlertDialog.Builder(ctx)
        .setTitle("进入模板编辑模式")
        .setItems(names.toTypedArray()) { _, which ->
            if (which == 0) enterTemplateEdit("", "", "")
            else parsed[which - 1].let { enterTemplateEdit(it.first, it.second, it.third) }
        }
        .setNegativeButton("取消", null)
        .show()
}
