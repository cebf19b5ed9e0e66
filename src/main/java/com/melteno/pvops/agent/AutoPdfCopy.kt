/*
 * Holds tab keys, UI text and naming templates for the automatic PDF screen, plus string rules
 * that map a route path to a tab and clean download names. smartDownloadName uses isGenericBucket
 * and is reused by previewLine and resultLine, so shown names get the same cleaning.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * 自动PDF制作：页签文案与智能命名。
 */
object AutoPdfCopy {

    const val TAB_HUB = "hub"
    const val TAB_ONE = "one"
    const val TAB_SMART = "smart"
    const val TAB_HISTORY = "history"
    const val TAB_PHOTOS = "photos"
    const val TAB_ZIP = "zip"
    const val TAB_PREFS = "prefs"
    const val PHOTO_MIME = "image/*"
    const val FILE_MIME = "*/*"

    const val TITLE = "自动PDF制作"
    const val PICK_FILES = "选择文件"
    const val PICK_PHOTOS = "选择照片"
    const val RECOGNIZE = "识别户名"
    const val PREVIEW = "预览"
    const val DOWNLOAD = "下载到手机"
    const val MAKE = "制作并保存到手机"
    const val SAVE_PHONE = "保存到手机"
    const val SAVE_PLACE = "保存位置"
    const val PICK_TEMPLATE = "选择模板"

    /**
     * Pattern-to-label pairs; templateLabel matches on the pattern and shows the first entry's
     * label for a null or unknown rule.
     */
    val TEMPLATES: List<Pair<String, String>> = listOf(
        "{owner}_{date}.pdf" to "户主_日期",
        "{owner}_{region}_{date}.pdf" to "户主_地区_日期",
        "{folder}_{date}.pdf" to "材料名_日期",
    )

    const val DEFAULT_HINT =
        "默认：证件正面→反面→详情图；文件名=户主_日期.pdf。相机编号照片请在备注填「张三户」，或点识别户名。"

    /**
     * The photos tab offers only photo picking, while smart, history and prefs offer neither kind.
     */
    fun offersPhotoPick(tab: String): Boolean =
        tab == TAB_ONE || tab == TAB_PHOTOS || tab == TAB_ZIP || tab == TAB_HUB

    fun offersFilePick(tab: String): Boolean =
        tab == TAB_ONE || tab == TAB_ZIP || tab == TAB_HUB

    fun templateLabel(rule: String?): String =
        TEMPLATES.firstOrNull { it.first == rule }?.second ?: "户主_日期"

    /** 判断路径是否属于 PDF 工作台（含 /tools/batch-pdf、/automation/pdf 前缀）。 */
    fun isPdfPath(path: String?): Boolean {
        val p = path.orEmpty().lowercase(java.util.Locale.ROOT)
        // Since && binds tighter than ||, a trailing /pdf counts only when automation also
        // appears, so /tools/pdf returns false.
        return p.contains("batch-pdf") || p.contains("batch_pdf") ||
            p.contains("/automation/pdf") || p.endsWith("/pdf") && p.contains("automation") ||
            p.contains("/tools/batch-pdf")
    }

    fun tabFromPath(path: String?): String {
        val p = path.orEmpty().lowercase(java.util.Locale.ROOT)
        // The first listed substring found anywhere in the path wins, and a path with no match
        // maps to the hub tab.
        return when {
            p.contains("/pdf/smart") -> TAB_SMART
            p.contains("/pdf/photos") -> TAB_PHOTOS
            p.contains("/pdf/zip") -> TAB_ZIP
            p.contains("/pdf/prefs") -> TAB_PREFS
            p.contains("/pdf/history") -> TAB_HISTORY
            else -> TAB_HUB
        }
    }

    fun titleFor(tab: String): String = when (tab) {
        TAB_SMART -> "智能PDF"
        TAB_HISTORY -> "历史成稿"
        TAB_PHOTOS -> "上传图片PDF"
        TAB_ZIP -> "文件或zip智能PDF"
        TAB_PREFS -> "电脑保存位置设置"
        else -> TITLE
    }

    fun subtitleFor(tab: String): String = when (tab) {
        TAB_SMART -> "按户看已整理案件，点预览或下载到手机"
        TAB_HISTORY -> "历史成稿·预览或下载到手机"
        TAB_PHOTOS -> "选本机图片，预览智能命名后下载到手机"
        TAB_ZIP -> "上传文件或压缩包，预览智能命名后下载到手机"
        TAB_PREFS -> "电脑车间默认保存位置"
        else -> "预览下载·智能命名"
    }

    private val GENERIC_BUCKETS = setOf(
        "photos", "zip", "demo", "batch", "img2pdf", "pdf",
        "upload", "uploads", "材料", "材料-1", "材料1",
    )

    /** 系统/占位分组，不可直接当客户户名。 */
    fun isGenericBucket(name: String?): Boolean {
        // A null or blank name counts as generic. Case, a trailing .pdf and leading folders are
        // ignored, so Uploads/Photos.PDF reduces to photos.
        val raw = name.orEmpty().trim()
        if (raw.isEmpty()) return true
        val n = raw.lowercase(java.util.Locale.ROOT).removeSuffix(".pdf").substringAfterLast('/')
        if (n in GENERIC_BUCKETS) return true
        // Also matches 材料 with an optional dash or underscore and digits, such as 材料_12, and the
        // listed prefixes with a suffix, such as zip-a.
        if (Regex("^材料[-_]?\\d*$").matches(n)) return true
        return Regex("^(photos|zip|demo|batch|img2pdf)([_-].*)?$").matches(n)
    }

    /**
     * 手机端智能下载文件名：只用户主/客户名命名，禁止 Photos、材料1 等生成名。
     * [raw] 中已有真实户名时用之；否则用 [fallback]（默认「未识别户.pdf」）。
     */
    fun smartDownloadName(raw: String?, fallback: String = "未识别户.pdf"): String {
        var base = (raw.orEmpty())
            .replace('\\', '/')
            .substringAfterLast('/')
        // Illegal and control characters become underscores, then spaces and underscores at the
        // ends are trimmed.
        base = base.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_").trim().trim('_')
        // The stem is the text before the first underscore, so 材料1_x.pdf passes the full-name
        // check but is rejected by its stem.
        val stem = base.removeSuffix(".pdf").substringBefore("_").trim()
        val ok = base.isNotBlank() && !isGenericBucket(stem) && !isGenericBucket(base)
        val out = if (ok) base else fallback
        // Adds .pdf only if it is missing, ignoring case, then caps the name at 120 characters.
        val withExt = if (out.lowercase(java.util.Locale.ROOT).endsWith(".pdf")) out else "$out.pdf"
        return withExt.take(120)
    }

    fun previewLine(item: JSONObject): String {
        // The name falls back from export_name to suggested_name to smart_name. Pages uses the
        // length of the pages array, else pages_count, which is 0 when absent.
        val name = item.optString("export_name")
            .ifBlank { item.optString("suggested_name") }
            .ifBlank { item.optString("smart_name") }
        val hh = item.optString("household").ifBlank { "未识别户" }
        val pages = item.optJSONArray("pages")?.length() ?: item.optInt("pages_count")
        return "智能命名 ${smartDownloadName(name)} · $hh · $pages 页"
    }

    fun resultLine(filename: String?, pages: Int): String =
        "${smartDownloadName(filename)} · $pages 页"

    fun resolveFileUrl(row: JSONObject?): String {
        // Prefers preview_url. A null row, or a row with neither key, gives an empty string.
        val preview = row?.optString("preview_url").orEmpty()
        if (preview.isNotBlank()) return preview
        return row?.optString("download_url").orEmpty()
    }
}
