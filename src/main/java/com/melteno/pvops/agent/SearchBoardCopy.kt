/*
 * Turns search-dashboard JSON (cards, fields, platform counts and search responses) into display
 * strings, filter and layout decisions, and plain-text copies. Most functions accept null and
 * return "", false, 0 or an empty list when given it. Small helpers such as dash,
 * prettyUploadName, looksLikeSheetRef and keepField feed the larger builders. Copying runs
 * copyCard, then orderedFields (only when the card has no modules), then copyFields, which filters
 * rows through keepField and fills values with dash. Platform tabs use server counts when present
 * and otherwise tally the cards; the only shared state is read-only sets and constants.
 */
package com.melteno.pvops.agent

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 搜索看板的文案、字段排序与复制文本。
 */
object SearchBoardCopy {
    /**
     * Source labels too generic to show under a name; sourceUnderName falls back to the platform
     * label when the upload source is one of these.
     */
    private val genericSource = setOf(
        "上传数据源",
        "上传的表格",
        "上传表格",
        "上传",
        "未绑定平台",
    )
    /**
     * Keys whose values are long identifiers; isLongId lets such fields stay in the two-column
     * grid whatever the value length.
     */
    private val LONG_ID_KEYS = setOf(
        "order_no",
        "station_no",
        "grid_account_no",
        "work_order_no",
        "id_card",
        "inverter_sn",
        "collector_sn",
        "rent_account",
    )

    /**
     * Null, blank, "-" and "—" all become "—", and any other value comes back trimmed, so " 12 "
     * returns "12".
     */
    fun dash(value: String?): String {
        val t = value?.trim().orEmpty()
        return if (t.isEmpty() || t == "-" || t == "—") "—" else t
    }

    fun pageTitle(query: String): String = if (query.isBlank()) "电站档案" else "搜索"

    /**
     * A secondsLeft of 5 gives a five-second estimate; zero or a negative value shows the
     * searching text instead.
     */
    fun countdownLine(secondsLeft: Int): String =
        if (secondsLeft > 0) "预计 $secondsLeft 秒" else "检索中"

    /**
     * Empty while waiting so no stale time shows; otherwise elapsedText is called with loading
     * off.
     */
    fun bodyElapsed(waiting: Boolean, elapsed: Double?): String =
        if (waiting) "" else elapsedText(elapsed, loading = false)

    fun chromeLine(
        obj: JSONObject?,
        elapsed: Double?,
        loading: Boolean,
        etaLeft: Int = 0,
    ): String {
        // While loading, the countdown takes precedence over any freshness or elapsed text.
        if (loading) return countdownLine(etaLeft)
        // Pending objects are skipped, so their line cannot take the place of the elapsed time.
        val fromObj =
            if (obj != null && !WorkbenchFresh.isPending(obj)) WorkbenchFresh.line(obj, false)
            else ""
        val fromEl = elapsedText(elapsed, loading = false)
        // Priority is a freshness line other than the background-fetching notice, then the elapsed
        // time, then the fetching notice itself, else empty.
        return when {
            fromObj.isNotBlank() && fromObj != "后台正在拉取" -> fromObj
            fromEl.isNotBlank() -> fromEl
            fromObj.isNotBlank() -> fromObj
            else -> ""
        }
    }

    fun elapsedText(sec: Double?, loading: Boolean): String {
        if (loading) return "检索中"
        if (sec == null) return ""
        // Ten seconds and up get one decimal and anything lower gets two; Locale.US fixes the dot
        // separator, so 12.34 gives "12.3s" and 3.456 gives "3.46s".
        val u = if (sec >= 10) String.format(Locale.US, "%.1f", sec)
        else String.format(Locale.US, "%.2f", sec)
        return "${u}s"
    }

    /**
     * A missing dashboard or key yields 0.
     */
    fun cardCount(dashboard: JSONObject?): Int = dashboard?.optInt("card_count") ?: 0

    fun slaOverduePill(value: String?): String = "处理超时 ${dash(value)}"

    fun slaFinePill(value: String?): String = "处理超时罚款 ${dash(value)}"

    /**
     * A null card also returns true, since null is not "upload"; only upload cards hide the SLA
     * pills.
     */
    fun showSlaPills(card: JSONObject?): Boolean =
        card?.optString("source_kind") != "upload"

    fun fieldSides(field: JSONObject?): List<Pair<String, String>> {
        val arr = field?.optJSONArray("sides") ?: return emptyList()
        val out = ArrayList<Pair<String, String>>()
        for (i in 0 until arr.length()) {
            val side = arr.optJSONObject(i) ?: continue
            // Falls back to the raw source when the label is blank. Sides lacking a label or a
            // real value (blank or "—") are dropped, and non-object entries are skipped.
            val lab = side.optString("source_label").ifBlank { side.optString("source") }
            val v = side.optString("value").trim()
            if (lab.isNotBlank() && v.isNotBlank() && v != "—") out.add(lab to v)
        }
        return out
    }

    /**
     * Only an explicit true counts; a null field or a missing key gives false.
     */
    fun fieldConflict(field: JSONObject?): Boolean = field?.optBoolean("conflict") == true

    fun looksLikeSheetRef(text: String?): Boolean {
        val t = text?.trim().orEmpty()
        if (t.isBlank()) return false
        // Matches a single bracketed name followed by Sheet and optional digits, ignoring case,
        // for example "[a.xlsx]Sheet1".
        if (Regex("^\\[.+\\]Sheet\\d*$", RegexOption.IGNORE_CASE).matches(t)) return true
        val lines = t.lines().map { it.trim() }.filter { it.isNotBlank() }
        // Multi-line text counts only if it has at least two non-blank lines and every one of them
        // is such a reference.
        return lines.size >= 2 && lines.all { Regex("^\\[.+\\]Sheet\\d*$", RegexOption.IGNORE_CASE).matches(it) }
    }

    fun prettyUploadName(raw: String?): String {
        val t = raw?.trim().orEmpty()
        if (t.isBlank() || t == "—") return ""
        val sheet = Regex("^\\[(.+)\\]Sheet\\d*$", RegexOption.IGNORE_CASE).matchEntire(t)
        // Takes the bracketed name when the whole text is a sheet reference, then strips any path
        // with either slash and the Excel extension, so "[d/x.xlsx]Sheet2" becomes "x".
        var s = sheet?.groupValues?.getOrNull(1) ?: t
        s = s.substringAfterLast('/').substringAfterLast('\\')
        s = s.removeSuffix(".xlsx").removeSuffix(".xls").removeSuffix(".XLSX").removeSuffix(".XLS")
        return s.trim()
    }

    /** 客户基本信息字段：互换付款状态与付款时间的位置，并把付款时间标签改为放款时间。 */
    fun orderedFields(fields: JSONArray?): JSONArray {
        val arr = fields ?: JSONArray()
        val items = ArrayList<JSONObject>()
        for (i in 0 until arr.length()) {
            // Each field is deep-copied through a toString round trip, so the label put below
            // never changes the caller's array.
            arr.optJSONObject(i)?.let { items.add(JSONObject(it.toString())) }
        }
        val payStatusIdx = items.indexOfFirst { it.optString("key") == "pay_status" }
        val payTimeIdx = items.indexOfFirst { it.optString("key") == "pay_time" }
        // Swaps only when both keys exist at different positions; if a key repeats, its first
        // occurrence is used.
        if (payStatusIdx >= 0 && payTimeIdx >= 0 && payStatusIdx != payTimeIdx) {
            val tmp = items[payStatusIdx]
            items[payStatusIdx] = items[payTimeIdx]
            items[payTimeIdx] = tmp
        }
        val out = JSONArray()
        items.forEach { f ->
            if (f.optString("key") == "pay_time" && f.optString("label") in setOf("付款时间", "付款日期")) {
                f.put("label", "放款时间")
            }
            out.put(f)
        }
        return out
    }

    fun keepField(field: JSONObject?): Boolean {
        if (field == null) return false
        val label = field.optString("label")
        val value = field.optString("value")
        // Drops the upload-table row and any row whose label or value is a sheet reference, so
        // these rows never reach the copies.
        if (label == "上传的表格") return false
        return !looksLikeSheetRef(label) && !looksLikeSheetRef(value)
    }

    /** 名下小字：上传 / 合并优先用非通用的来源标签，否则用平台标签。 */
    fun sourceUnderName(card: JSONObject?): String {
        if (card == null) return ""
        val kind = card.optString("source_kind")
        val extra = card.optJSONObject("extra")
        val src = extra?.optString("source_label")?.trim().orEmpty()
        val plat = card.optString("platform_label").trim()
        // Only upload and merged cards consider extra.source_label; every other kind shows the
        // platform label, which may be empty.
        return when (kind) {
            "upload", "merged" -> when {
                src.isNotBlank() && src !in genericSource -> src
                else -> plat
            }
            else -> plat
        }
    }

    /** 上传段落副信息：期数 / 结算月 / 来源表留痕。 */
    fun uploadMetaLine(card: JSONObject?): String {
        val kind = card?.optString("source_kind").orEmpty()
        // Non-upload kinds and null cards give an empty line.
        if (kind != "upload" && kind != "merged") return ""
        val extra = card?.optJSONObject("extra")
        val parts = ArrayList<String>()
        if (kind == "merged") parts.add("已整合上传表格")
        val periods = extra?.optInt("period_count") ?: 0
        val settle = extra?.optString("settle_month")?.trim().orEmpty()
        val bound = extra?.optString("bound_platform_label")?.trim().orEmpty()
        val file = prettyUploadName(extra?.optString("filename"))
        if (periods > 0) parts.add("共 $periods 期")
        if (settle.isNotBlank() && settle != "—") parts.add("最新 $settle")
        // The bound-platform note is added only for pure uploads, not for merged cards.
        if (bound.isNotBlank() && kind == "upload") parts.add("绑定$bound")
        // The file name is skipped when an earlier part already contains it; parts are joined with
        // " · ".
        if (file.isNotBlank() && parts.none { it.contains(file) }) parts.add(file)
        return parts.joinToString(" · ")
    }

    data class PlatTab(val key: String, val label: String, val count: Int)

    fun platformTabs(dashboard: JSONObject?, open: Collection<String>? = null): List<PlatTab> {
        /**
         * A null open means no filter. Otherwise keys are trimmed and lowercased and blanks are
         * dropped, so an empty collection keeps only all and upload.
         */
        val openSet = open?.map { it.trim().lowercase(Locale.ROOT) }?.filter { it.isNotEmpty() }?.toSet()
        /**
         * "all" and "upload" always pass the filter.
         */
        fun keep(key: String): Boolean =
            openSet == null || key == "all" || key == "upload" || openSet.contains(key)

        /**
         * Server counts take precedence whenever the array is non-empty. Entries with a blank key
         * or removed by the filter are skipped, and counts are used as given, not re-summed.
         */
        dashboard?.optJSONArray("platform_counts")?.takeIf { it.length() > 0 }?.let { arr ->
            val tabs = ArrayList<PlatTab>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val k = o.optString("key")
                val lab = o.optString("label").ifBlank { k }
                if (k.isBlank() || !keep(k)) continue
                tabs.add(PlatTab(k, lab, o.optInt("count")))
            }
            return tabs
        }

        val cards = dashboard?.optJSONArray("cards") ?: JSONArray()
        var a = 0
        var b = 0
        var c = 0
        var up = 0
        for (i in 0 until cards.length()) {
            val card = cards.optJSONObject(i) ?: continue
            // Upload is checked first, so an upload card on a known platform counts only as
            // upload; cards on any other platform count nowhere.
            when {
                card.optString("source_kind") == "upload" -> up++
                card.optString("platform") == "ops" -> a++
                card.optString("platform") == "hyyw" -> b++
                card.optString("platform") == "skyworth" -> c++
            }
        }
        /**
         * The total covers only kept platforms plus uploads: with a=3, b=2, c=1, up=4 and
         * open={ops}, the total is 7.
         */
        val total =
            (if (keep("ops")) a else 0) +
                (if (keep("hyyw")) b else 0) +
                (if (keep("skyworth")) c else 0) + up
        /**
         * The fallback tab order is fixed: all, each kept platform, then upload, even when counts
         * are zero.
         */
        return ArrayList<PlatTab>().apply {
            add(PlatTab("all", "全部", total))
            if (keep("ops")) add(PlatTab("ops", "华夏惠租", a))
            if (keep("hyyw")) add(PlatTab("hyyw", "光伏生活", b))
            if (keep("skyworth")) add(PlatTab("skyworth", "电力小维", c))
            add(PlatTab("upload", "上传表格", up))
        }
    }

    fun tabLabel(tab: PlatTab): String = "${tab.label} ${tab.count}户"

    fun identityLine(kind: String?): String = when (kind ?: "") {
        "merged" -> "已整合平台与上传表格"
        "upload" -> "未与其它来源合并"
        else -> ""
    }

    /**
     * Builds one string from the ids, contact fields and field values on the board, so identical
     * displayed content gives identical strings. Module fields replace top-level fields when
     * modules are non-empty.
     */
    fun shownFace(dashboard: JSONObject?): String {
        val cards = dashboard?.optJSONArray("cards") ?: return ""
        val bits = ArrayList<String>()
        for (i in 0 until cards.length()) {
            val c = cards.optJSONObject(i) ?: continue
            bits.add(c.optString("id"))
            bits.add(c.optString("name"))
            bits.add(c.optString("phone"))
            bits.add(c.optString("address"))
            bits.add(c.optString("order_no"))
            val mods = c.optJSONArray("modules")
            if (mods != null && mods.length() > 0) {
                for (j in 0 until mods.length()) {
                    appendFace(bits, mods.optJSONObject(j)?.optJSONArray("fields"))
                }
            } else {
                appendFace(bits, c.optJSONArray("fields"))
            }
        }
        // Pieces are joined with the U+0001 control character rather than visible text.
        return bits.joinToString("\u0001")
    }

    private fun appendFace(bits: MutableList<String>, fields: JSONArray?) {
        if (fields == null) return
        for (j in 0 until fields.length()) {
            val f = fields.optJSONObject(j) ?: continue
            // Each field contributes key=value, so a change in either one changes the string.
            bits.add("${f.optString("key")}=${f.optString("value")}")
        }
    }

    /**
     * A null receiver or a blank id gives null, so callers get no selection rather than an empty
     * id.
     */
    private fun JSONObject?.nonBlankId(): String? =
        this?.optString("id")?.takeIf { it.isNotBlank() }

    /** 按当前平台视图挑默认户，保证选中项一定在视图内。 */
    fun firstHouseholdId(households: List<JSONObject>, platform: String): String? = when {
        // Blank or "all" picks the first household, "upload" the first upload, and any other value
        // the first non-upload on that platform; it returns null when nothing matches or the id is
        // blank.
        platform.isBlank() || platform == "all" ->
            households.firstOrNull().nonBlankId()
        platform == "upload" ->
            households.firstOrNull { it.optString("source_kind") == "upload" }.nonBlankId()
        else ->
            households.firstOrNull {
                it.optString("platform") == platform && it.optString("source_kind") != "upload"
            }.nonBlankId()
    }

    /** 搜索响应里是否有 need_resume_login。 */
    fun sessionOffline(res: JSONObject?): Boolean {
        if (res == null) return false
        // Checks three places in order: the top-level blocked value, the string entries of
        // blocked_har, and each source's blocked value; any match returns true.
        if (res.optString("blocked") == "need_resume_login") return true
        val har = res.optJSONArray("blocked_har")
        if (har != null) {
            for (i in 0 until har.length()) {
                if (har.optString(i) == "need_resume_login") return true
            }
        }
        val sources = res.optJSONArray("sources") ?: return false
        for (i in 0 until sources.length()) {
            val s = sources.optJSONObject(i) ?: continue
            if (s.optString("blocked") == "need_resume_login") return true
        }
        return false
    }

    fun isLongId(key: String?): Boolean = key in LONG_ID_KEYS

    fun isDialField(field: JSONObject?): Boolean {
        if (field == null) return false
        // An explicit dialable flag wins; failing that, phone or mobile keys, or labels containing
        // one of the phone or contact words, qualify.
        if (field.optBoolean("dialable")) return true
        val key = field.optString("key")
        if (key == "phone" || key == "mobile") return true
        val label = field.optString("label")
        return label.contains("电话") || label.contains("联系方式") || label.contains("手机")
    }

    fun compactValue(value: String?): Boolean {
        // Measured after dash, so an empty value counts as the one-character dash and is compact.
        val t = dash(value)
        return t.length <= 18 && !t.contains('\n')
    }

    /** 能进 2 列矩阵：长编号或短值；电话字段走通栏。 */
    fun fitsTwoColumns(field: JSONObject?): Boolean {
        if (field == null) return false
        val key = field.optString("key")
        // Dial fields always take a full row, and this is checked before anything else.
        if (isDialField(field)) return false
        val v = dash(field.optString("value"))
        // Empty values fit and multi-line values never do; long-ID keys fit at any length, and
        // other values fit up to 36 characters.
        if (v == "—") return true
        if (v.contains('\n')) return false
        if (isLongId(key)) return true
        return v.length <= 36
    }

    /** 复制：整段客户基本信息，每行「标签 值」。 */
    fun copyFields(fields: JSONArray?): String {
        val arr = fields ?: JSONArray()
        val lines = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val f = arr.optJSONObject(i) ?: continue
            // Rows are filtered by keepField, and blank labels are also skipped, while empty
            // values print as "—".
            if (!keepField(f)) continue
            val label = f.optString("label").trim()
            val value = dash(f.optString("value"))
            if (label.isNotBlank()) lines.add("$label $value")
        }
        return lines.joinToString("\n")
    }

    fun copyCard(card: JSONObject?): String {
        if (card == null) return ""
        // The heading is the name and platform label joined with " · ", with blanks left out.
        val head = listOf(card.optString("name"), card.optString("platform_label"))
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        val parts = ArrayList<String>()
        if (head.isNotBlank()) parts.add(head)
        val modules = card.optJSONArray("modules")
        if (modules != null && modules.length() > 0) {
            for (i in 0 until modules.length()) {
                val mod = modules.optJSONObject(i) ?: continue
                val title = mod.optString("title").trim()
                val block = copyFields(mod.optJSONArray("fields"))
                // A module title is added only when its block has content, so an empty module adds
                // nothing.
                if (title.isNotBlank() && block.isNotBlank()) parts.add(title)
                if (block.isNotBlank()) parts.add(block)
            }
        } else {
            // Without modules, the top-level fields go through orderedFields first, so copies
            // follow the swapped order and renamed label.
            val fields = copyFields(orderedFields(card.optJSONArray("fields")))
            if (fields.isNotBlank()) parts.add(fields)
        }
        return parts.joinToString("\n")
    }

    /**
     * Fixed texts for export: the hint, the two actions, and the empty, busy and failure states.
     */
    const val EXPORT_HINT = "整页检索结果会保存成表格，滑到最底下点按钮"
    const val EXPORT_SAVE = "只保存到手机"
    const val EXPORT_WECHAT = "保存并发微信"
    const val EXPORT_EMPTY = "请先检索再导出看板"
    const val EXPORT_BUSY_SAVE = "正在保存到手机…"
    const val EXPORT_BUSY_WECHAT = "正在保存并发微信…"
    const val EXPORT_FAIL = "导出失败，请确认已连上电脑"

    /** 空态文案：会话离线或未命中完整档案。 */
    fun emptyHint(sessionOffline: Boolean): String = when {
        sessionOffline -> "会话离线"
        else -> "未命中完整档案"
    }

    /** 失败态只给结论。 */
    fun failBanner(connected: Boolean, sessionOffline: Boolean): String = when {
        // A lost connection takes precedence over an offline session; any other failure gives the
        // generic search-failure text.
        !connected -> "连接失败"
        sessionOffline -> "会话离线"
        else -> "搜索失败"
    }

    /** 已有档案时失败也保留原内容。 */
    fun keepBoardOnFail(hadCards: Boolean): Boolean = hadCards
}
