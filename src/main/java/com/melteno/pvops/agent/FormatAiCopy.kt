/*
 * Holds the format-adjust page's text and pure helpers that turn a Phase plus a few flags into
 * banner text, button labels and enablement. A server status string enters through phaseFromApi,
 * and the resulting Phase drives phaseBanner, previewStatus and the confirm helpers, which share
 * no state. Guide helpers step an index through GUIDE, and the name helpers classify files by
 * lowercase suffix.
 */
package com.melteno.pvops.agent

/** 格式调整页的短文案与阶段常量。 */
object FormatAiCopy {

    const val PREFS = "format_ai_ux"
    const val PREF_GUIDE_DONE = "guide_done_v2"

    /**
     * phaseFromApi never yields EMPTY or PARSING.
     */
    enum class Phase {
        EMPTY,
        PARSING,
        READY,
        ARCHIVE,
        PLANNING,
        ADJUSTING,
        PREVIEW,
    }

    /**
     * Three steps, so lastIndex is 2: nextGuideIndex(1) gives 2, nextGuideIndex(2) gives null, and
     * guideCounter clamps any index into 0..2, so 5 shows 3/3.
     */
    val GUIDE = listOf(
        "第一步：点底部“拍文档”或“选文件”，需求会同步到电脑",
        "第二步：一句话说要改的格式。AI拆成清单给你核对，确认前电脑不改文件",
        "第三步：确认后电脑改文件，这里只看预览图，可以再下载",
    )

    /**
     * Input is trimmed and lowercased first, so " Ready " matches. Both "ready" and "preview" map
     * to PREVIEW, while READY comes only from "need_demand". Any other string, including empty,
     * yields null.
     */
    fun phaseFromApi(raw: String): Phase? = when (raw.trim().lowercase()) {
        "preview", "ready" -> Phase.PREVIEW
        "planning" -> Phase.PLANNING
        "applying" -> Phase.ADJUSTING
        "archive" -> Phase.ARCHIVE
        "need_demand" -> Phase.READY
        else -> null
    }

    const val EMPTY_PREVIEW = "先上传要调整的文件，即发布需求。电脑改文件，这里只改清单、看预览、下载"
    const val WAITING_PC = "需求已发到电脑，正在拆清单…"
    const val PARSING = "正在把需求发到电脑…"
    const val ARCHIVE_HINT = "压缩包已解析，点选要调整的文件"
    const val PLAN_TITLE = "请先核对清单，确认后电脑才改文件"
    const val CONFIRM_PLAN = "按清单修改"
    const val RETRY_PLAN = "继续改清单"
    const val ADJUSTING = "电脑正在按确认清单改文件，随后回传预览图"
    const val PREVIEW_WAITING = "需求已发布。请说要改什么，确认前不会改文件"
    const val AFTER_PREVIEW = "电脑已改完，下面是改后预览"
    const val NEED_TEXT = "请先说需求"
    const val NEED_FILE = "请先拍文档或选文件，发布需求"
    const val NEED_MEMBER = "请先选择要调整的文件"
    const val SKIP_GUIDE = "跳过引导"
    const val INPUT_HINT = "一句话说要改的格式；核对清单后再确认"
    const val SHOOT = "拍文档"
    const val SHOOT_DESC = "拍照"
    const val PICK = "选文件"
    const val PICK_DESC = "添加文件"
    const val CONFIRM_EXPORT = "下载"
    const val RETRY = "再改改"
    const val EXPORT_TITLE = "选择下载格式"
    const val EXPORT_GO = "只保存到手机"
    const val EXPORT_WECHAT = "保存并发微信"
    const val EXPORT_PDF = "转成PDF"
    const val EXPORT_ORIGINAL = "原格式保存"
    const val HELP = "1.上传文件发布需求（Word/Excel/PDF/扫描件/旧doc也能） 2.一句话说要改的格式，AI拆成清单给你核对 3.确认后电脑才改文件 4.手机只看交互和改后预览，可以再下载"

    /**
     * Only READY, PLANNING and PREVIEW get a banner; every other phase returns null.
     */
    fun phaseBanner(phase: Phase): String? = when (phase) {
        Phase.READY -> PREVIEW_WAITING
        Phase.PLANNING -> PLAN_TITLE
        Phase.PREVIEW -> AFTER_PREVIEW
        else -> null
    }

    /** PARSING / ADJUSTING 预览区说明。 */
    fun previewStatus(phase: Phase): String? = when (phase) {
        Phase.PARSING -> PARSING
        Phase.ADJUSTING -> ADJUSTING
        else -> null
    }

    /**
     * Prefers extracted text and falls back to OCR only when the trimmed extract is blank. Returns
     * empty when nothing remains or the text merely repeats the file name, e.g. name "a.pdf" with
     * extract " A.PDF " gives "".
     */
    fun previewBody(name: String, extracted: String, ocr: String = ""): String {
        val t = name.trim()
        val text = extracted.trim().ifBlank { ocr.trim() }
        if (text.isBlank() || text.equals(t, ignoreCase = true)) return ""
        return text
    }

    /** 自然语言清单一行。 */
    fun planLine(id: Int, text: String, hasOps: Boolean): String =
        "$id. $text" + if (!hasOps) "  ← 还不能直接改，请说具体一点" else ""

    /** 引导卡「1/3」进度文案，index 0..2。 */
    fun guideCounter(index: Int): String = "${index.coerceIn(0, 2) + 1}/3"

    /** 点一次进度：返回下一屏索引，末屏返回 null。 */
    fun nextGuideIndex(index: Int): Int? =
        if (index >= GUIDE.lastIndex) null else index + 1

    /** 是否展示电脑拆清单后的确认区。 */
    fun showConfirm(phase: Phase) = phase == Phase.PLANNING || phase == Phase.PREVIEW

    /** 主按钮与重试文案。 */
    fun confirmLabel(phase: Phase) = if (phase == Phase.PLANNING) CONFIRM_PLAN else CONFIRM_EXPORT

    /**
     * As with confirmLabel, only PLANNING gets the plan wording; every other phase gets the
     * generic retry text.
     */
    fun retryLabel(phase: Phase) = if (phase == Phase.PLANNING) RETRY_PLAN else RETRY

    /** 仅 PLANNING 且清单已出才允许确认清单。 */
    fun canConfirmPlan(phase: Phase, planReady: Boolean) = phase == Phase.PLANNING && planReady

    /** 确认按钮是否可点：PLANNING 看清单是否已出，PREVIEW 常开。 */
    fun canActOnConfirm(phase: Phase, planReady: Boolean) = when (phase) {
        // Unlike canConfirmPlan, PREVIEW stays enabled whatever planReady is, matching the
        // download label confirmLabel gives it.
        Phase.PLANNING -> planReady
        Phase.PREVIEW -> true
        else -> false
    }

    /** 下载确认 API 参数。 */
    fun exportApiFmt(original: Boolean) = if (original) "original" else "pdf"

    /** 按原格式下载时的 fmt。 */
    fun originalExportFmt(ext: String): String = when (ext.lowercase().trim().trimStart('.')) {
        "pdf" -> "pdf"
        "doc", "docx" -> "docx"
        "xls", "xlsx", "xlsm" -> "xlsx"
        "txt", "csv", "md" -> "txt"
        else -> "docx"
    }

    fun isPdfName(name: String): Boolean = name.lowercase().endsWith(".pdf")

    fun isImageName(name: String): Boolean {
        val n = name.lowercase()
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") ||
            n.endsWith(".webp") || n.endsWith(".bmp") || n.endsWith(".gif")
    }

    fun isArchiveName(name: String): Boolean = name.lowercase().endsWith(".zip")

    /**
     * Matches either the hyphen or the underscore spelling anywhere in the lowercased path.
     */
    fun isFormatAiPath(path: String) = path.lowercase().let { "format-ai" in it || "format_ai" in it }

    /** 输入栏有文字时只显示发送，否则显示 + 和拍照。 */
    fun showPlus(hasText: Boolean) = !hasText

    /**
     * Together with showPlus and showSend, exactly one group is visible: the plus and camera
     * buttons without text, the send button with it.
     */
    fun showCamera(hasText: Boolean) = !hasText

    fun showSend(hasText: Boolean) = hasText
}
