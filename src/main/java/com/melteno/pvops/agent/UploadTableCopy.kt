/*
 * Builds the text for the table-upload screen from hub JSON using stateless functions. statusLine
 * summarizes the per-platform rows. filesOf uses platRow to find one platform's row, turns its
 * files array into HistFile records, and histLine renders one of those records. error maps hub
 * error codes to messages, and importedToast formats the import result. mobileUploadAllowed always
 * returns false.
 */
package com.melteno.pvops.agent

import org.json.JSONArray
import org.json.JSONObject

/**
 * 「上传表格」面的文案与纯逻辑。
 */
object UploadTableCopy {

    // 平台选择
    data class Plat(val key: String, val label: String)
    val PLATS: List<Plat> = listOf(
        Plat("", ""),
        Plat("", ""),
        Plat("skyworth", ""),
    )

    // ---- 各平台已上传表格的汇总行 ----
    fun statusLine(items: JSONArray?): String {
        if (items == null || items.length() == 0) return "尚未上传表格"
        val parts = ArrayList<String>()
        for (i in 0 until items.length()) {
            // Entries that are not objects are skipped instead of throwing.
            val row = items.optJSONObject(i) ?: continue
            val fc = row.optInt("file_count")
            val hc = row.optInt("household_count")
            // Missing counts read as 0, so a platform with neither files nor households is left
            // out of the summary.
            if (fc <= 0 && hc <= 0) continue
            // When the display label is blank, the raw platform key is used instead.
            val label = row.optString("platform_label").ifBlank { row.optString("platform") }
            parts.add("$label${hc}${fc}")
        }
        return if (parts.isEmpty()) "尚未上传表格" else parts.joinToString("")
    }

    /**
     * Linear scan that returns the first row whose platform matches, so later duplicates are
     * ignored. Returns null when platforms is null or no row matches.
     */
    private fun platRow(platforms: JSONArray?, platform: String): JSONObject? {
        if (platforms == null) return null
        for (i in 0 until platforms.length()) {
            val r = platforms.optJSONObject(i) ?: continue
            if (r.optString("platform") == platform) return r
        }
        return null
    }

    /** 某平台历史文件(已启用或关闭,都列出)。 */
    data class HistFile(
        val id: String,
        val filename: String,
        val sourceLabel: String,
        val householdCount: Int,
        val enabled: Boolean,
        val importedAt: String,
    )

    fun filesOf(items: JSONArray?, platform: String): List<HistFile> {
        /**
         * A missing platform row and a missing files array both give an empty list, not an error.
         */
        val row = platRow(items, platform) ?: return emptyList()
        val arr = row.optJSONArray("files") ?: return emptyList()
        val out = ArrayList<HistFile>()
        for (i in 0 until arr.length()) {
            val f = arr.optJSONObject(i) ?: continue
            val id = f.optString("")
            if (id.isBlank()) continue
            out.add(
                HistFile(
                    id = id,
                    filename = f.optString("filename").ifBlank { "" },
                    sourceLabel = f.optString("source_label").ifBlank { f.optString("source") },
                    householdCount = f.optInt("household_count"),
                    enabled = f.optBoolean("enabled"),
                    importedAt = f.optString("imported_at"),
                ),
            )
        }
        return out
    }

    /** 单个文件一行:来源、户数、导入时间。 */
    fun histLine(file: HistFile): String {
        val bits = mutableListOf("${file.sourceLabel}${file.householdCount}")
        // The import time is appended only when present.
        if (file.importedAt.isNotBlank()) bits.add(file.importedAt)
        return bits.joinToString("")
    }

    // 文案
    const val NO_HISTORY = "这个平台还没有上传过表格"
    const val EMPTY_PAGE = "检索已开通的平台，再加上传文件。文件可开关、改名、删除；没删就一直留在电脑"
    const val DELETE = ""
    const val DELETE_TITLE = "删除这份表？"
    const val DELETE_BODY = "关掉检索源不会删文件。只有删除才从电脑车间拿掉。"
    const val SEARCH_ON = ""
    const val SEARCH_OFF = ""
    const val OPEN = ""
    const val CLOSE = ""

    const val LOCAL = ""
    const val NOT_CONNECTED = ""

    /** 改名弹窗标题。 */
    const val RENAME_TITLE = ""

    /** 文件面统一忙态。 */
    const val BUSY = ""

    /** 手机端不开放上传时的提示。 */
    const val MOBILE_REMOVED_HINT = "请在电脑工作台上传表格"

    /** 手机端是否允许上传表格。 */
    fun mobileUploadAllowed(): Boolean = false

    const val RENAME = ""
    const val TOO_LARGE = ""
    const val NOT_XLSX = ""

    /** 导入结果临时提示。 */
    fun importedToast(households: Int, merged: Int = 0): String {
        // With households 12 and merged 10, both numbers are shown. With merged 0 or 12, only the
        // household count is shown.
        return if (merged > 0 && merged != households) {
            "${households}${merged}"
        } else {
            "${households}"
        }
    }

    /**
     * hub 返回的 error 码 → 提示文案。
     */
    fun error(code: String?): String = when (code?.trim().orEmpty()) {
        "no_sheet" -> "没有读到有效订单号"
        "header_not_found" -> "表头里要有业务订单编号"
        "no_households" -> "没有读到有效订单号"
        "unknown_file" -> "找不到这份历史上传"
        "wechat_not_xlsx" -> NOT_XLSX
        "platform_must_be_ops_hyyw_skyworth" -> ""
        "need_filename" -> "请填写文件名"
        "not_in_cache" -> "不在已进缓存清单里"
        "file_missing" -> "电脑上的缓存文件已经不在了"
        "empty_file" -> ""
        "file_too_large" -> TOO_LARGE
        "upload_failed" -> ""
        "" -> ""
        else -> ""
    }
}
