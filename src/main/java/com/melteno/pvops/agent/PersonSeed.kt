/*
 * Builds display JSON for a person row. seedItem copies the row and fills its blank keys from the
 * person record. It then builds a dossier from the merged copy through seedDossier, which names
 * the person through displayName. Because station_name can be filled from the person's
 * display_name, that value can become the dossier name.
 */
package com.melteno.pvops.agent

import org.json.JSONArray
import org.json.JSONObject

object PersonSeed {
    /**
     * Returns the first non-blank value of lessee_name, station_name, display_name and name. A
     * null row gives an empty string.
     */
    fun displayName(row: JSONObject?): String {
        if (row == null) return ""
        var n = row.optString("lessee_name")
        if (n.isBlank()) {
            n = row.optString("station_name")
            if (n.isBlank()) {
                n = row.optString("display_name")
                if (n.isBlank()) n = row.optString("name")
            }
        }
        return n
    }

    fun seedDossier(row: JSONObject): JSONObject {
        val fields = JSONArray()
        fun add(k: String, label: String, raw: String, dial: Boolean = false) {
            val v = raw.trim()
            // Values that are blank after trimming, an em dash, or the literal text null are
            // dropped, so every field entry has content.
            if (v.isBlank() || v == "—" || v == "null") return
            fields.put(
                JSONObject()
                    .put("key", k)
                    .put("label", label)
                    .put("value", v)
                    .put("dialable", dial)
            )
        }
        add("name", "用户姓名", displayName(row))
        add("phone", "联系方式", row.optString("phone"), dial = true)
        // The work order number falls back to id when wo_no is blank. type_name falls back to
        // wo_category in the same way.
        add("wo_no", "工单号", row.optString("wo_no").ifBlank { row.optString("id") })
        add("order_no", "业务订单号", row.optString("order_no"))
        add("station_no", "电站编号", row.optString("station_no"))
        add("grid_account_no", "发电户号", row.optString("grid_account_no"))
        add("address", "建站地址", row.optString("address"))
        add("status", "状态", row.optString("status"))
        add("type_name", "任务类型", row.optString("type_name").ifBlank { row.optString("wo_category") })
        add("wo_remark", "工单备注", row.optString("wo_remark"))
        add("responsible", "负责人", row.optString("responsible"))
        return JSONObject()
            .put("name", displayName(row))
            .put("fields", fields)
    }

    fun seedItem(person: JSONObject?, row: JSONObject?): JSONObject {
        val out = JSONObject()
        val r = row ?: JSONObject()
        for (k in r.keys()) {
            out.put(k, r.opt(k))
        }
        // Person values only fill keys that are blank or absent, so row values always win.
        if (person != null) {
            if (out.optString("station_name").isBlank()) {
                out.put("station_name", person.optString("display_name"))
            }
            if (out.optString("phone").isBlank()) {
                out.put("phone", person.optString("phone"))
            }
            if (out.optString("platform_label").isBlank()) {
                out.put("platform_label", person.optString("platform_label"))
            }
            if (out.optString("platform").isBlank()) {
                out.put("platform", person.optString("platform"))
            }
        }
        // 已有 dossier（且非空 fields）则保留
        val existing = out.optJSONObject("dossier")
        // A missing dossier, or one whose fields array is absent, is regenerated from the merged
        // copy.
        if (existing == null || (existing.optJSONArray("fields")?.length() ?: 0) == 0) {
            out.put("dossier", seedDossier(out))
        }
        return out
    }
}
