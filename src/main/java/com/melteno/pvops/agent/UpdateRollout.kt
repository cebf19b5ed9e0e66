package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * 灰度过滤：latest.json 的 beta 段带 `phones` 名单。
 * 名单里的手机拿到 beta 字段覆盖后的包，其余手机看不到 beta。
 *
 * 比对用纯数字尾 11 位：带国家码、带标点的号码统一成数字再比，才不会漏命中。
 */
object UpdateRollout {

    /**
     * 按灰度名单裁剪候选包。无 beta 段或名单为空 → 原样返回 json；
     * 不命中 → 就地删掉 beta 段后返回 json；命中 → 返回拷贝，用 beta 段的非空字段覆盖主字段，
     * 并置 update_available=true。
     */
    fun apply(json: JSONObject, phone: String): JSONObject {
        val beta = json.optJSONObject("beta") ?: return json
        val phones = beta.optJSONArray("phones") ?: return json
        if (phones.length() == 0) return json
        val mine = phone11(phone)
        var inList = false
        for (i in 0 until phones.length()) {
            if (phone11(phones.optString(i)) == mine && mine.length == 11) {
                inList = true
            }
        }
        if (!inList) {
            json.remove("beta")
            return json
        }
        // 拷贝一份再改，不动传入的 json
        val merged = JSONObject(json.toString())
        // 仅 beta 段有且非空的字段才覆盖
        val keys = arrayOf(
            "version_code", "version_name", "sha256", "size_bytes",
            "notes", "force", "fast_download_path", "min_pc_version"
        )
        for (k in keys) {
            if (beta.has(k)) {
                val v = beta.optString(k)
                if (v.isNotEmpty()) merged.put(k, beta.get(k))
            }
        }
        merged.put("update_available", true)
        return merged
    }

    /** 取纯数字 11 位：滤掉非数字（含中文标点）后只保留末 11 位。 */
    private fun phone11(s: String): String {
        val digits = buildString {
            for (c in s) if (c.isDigit()) append(c)
        }
        return if (digits.length >= 11) digits.takeLast(11) else ""
    }
}
