/*
 * Decides which tool and automation tiles are shown and which routes may open, based on project
 * flags and opened platforms received from the server. Status JSON is parsed by openFrom and
 * stored by remember or rememberDenied. openFromOfficialStatus first flattens a features-style
 * response into that same shape. rememberOfficeKinds turns ready templates into extra tiles in
 * customOffice. Tile lists, phoneTools, automation and allow all decide visibility through shown.
 * State lives in volatile fields that callers may replace at any time. Listeners are called only
 * when flags or platforms actually change.
 */
package com.melteno.pvops.agent

import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * 工具/自动化卡片的"展示开关"：按后台下发的项目开关（openFlags，gate→bool）
 * 和已开通平台（openPlatforms）决定哪些卡片显示。
 */
object FeatureCatalog {
    /**
     * One ready template inside an office kind; format comes from officeFormat and is "" when
     * neither the file name nor the suite format is recognised.
     */
    data class OfficeSub(val id: String, val name: String, val format: String)

    /**
     * A gate of "" depends only on the authorized flag; "platforms" depends on the opened-platform
     * set (see shown).
     */
    data class Tile(
        val id: String,
        val title: String,
        val desc: String,
        val path: String,
        val badge: String,
        val gate: String = "",
        val subs: List<OfficeSub> = emptyList(),
    )

    /**
     * Only these keys are read by openFrom and forced to false by rememberDenied; any other key in
     * the status JSON is ignored.
     */
    private val GATE_KEYS = listOf(
        "authorized", "payroll", "expenses",
        "template_use", "template_create", "table_write", "anwei", "bill_make", "bill_upload", "company_lookup",
        "pv_agent", "stats", "search_export",
    )

    /**
     * Null means flags were never fetched; shown then treats every gate as open unless platforms
     * are known.
     */
    @Volatile
    var openFlags: Map<String, Boolean>? = null

    /**
     * Null means unknown, while an empty set means no platform is opened; shown and allow treat
     * these two cases differently.
     */
    @Volatile
    var openPlatforms: Set<String>? = null

    // 办公模板是动态的：只有模板中心标记为 ready 的模板才长成卡片。
    @Volatile
    var customOffice: List<Tile> = emptyList()
    /**
     * Copy-on-write lets a listener add or remove listeners while notifyChanged is iterating.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun addListener(listener: () -> Unit) { listeners.addIfAbsent(listener) }
    fun removeListener(listener: () -> Unit) { listeners.remove(listener) }

    private fun notifyChanged() {
        // runCatching swallows a listener's exception, so one failing listener does not stop the
        // rest.
        listeners.forEach { runCatching(it) }
    }

    /** 这些种类已有固定卡片，不再生成办公模板卡片。 */
    private val SKIP_OFFICE = setOf(
        "调安规", "结算单、对账单", "对账单结算单", "结算单对账单",
        "四可安装统计", "四可安装统计表", "已上传模板", "变更告知函",
        "情况说明、告知函", "代付协议", "自动PDF制作", "扣款函与代付协议",
        "结算单、对账单上传", "下载发票附件", "表格填写", "资方归属", "工资台账", "发票整理", "查开户信息",
    )

    /** 先看文件名后缀，再看 suite.format；都认不出时返回 ""。 */
    private fun officeFormat(item: JSONObject): String {
        // A match on the file suffix wins over suite.format; for example "Plan.XLSM" gives "xlsm"
        // even if the suite says pdf.
        val fileName = item.optString("file_name").lowercase()
        listOf("docx", "doc", "pdf", "xlsx", "xlsm", "xls")
            .firstOrNull { fileName.endsWith(".$it") }
            ?.let { return it }
        // Aliases are folded together, so "word" maps to "docx" and "excel" to "xlsx".
        return when (item.optJSONObject("suite")?.optString("format").orEmpty().lowercase()) {
            "pdf" -> "pdf"
            "docx", "word" -> "docx"
            "xlsx", "excel" -> "xlsx"
            else -> ""
        }
    }

    /**
     * A null input or a missing items array returns early and keeps the old customOffice.
     * Otherwise the list is rebuilt from ready items only. Listeners are not notified here.
     */
    fun rememberOfficeKinds(raw: JSONObject?) {
        val items = raw?.optJSONArray("items") ?: return
        // Insertion order keeps the tiles in the order each kind first appears.
        val grouped = LinkedHashMap<String, MutableList<OfficeSub>>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            if (!item.optBoolean("ready", false)) continue
            // The kind is the first tag, falling back to suite.kind when that tag is blank or
            // missing.
            val kind = item.optJSONArray("tags")?.optString(0)?.trim().orEmpty()
                .ifBlank { item.optJSONObject("suite")?.optString("kind").orEmpty().trim() }
            val id = item.optString("id").trim()
            // Kinds in SKIP_OFFICE already have fixed tiles in tools, so they produce no template
            // tile.
            if (kind.isBlank() || id.isBlank() || kind in SKIP_OFFICE) continue
            val subs = grouped.getOrPut(kind) { ArrayList() }
            // 同一种类下同一 id 只收一次。
            if (subs.any { it.id == id }) continue
            subs.add(OfficeSub(
                id = id,
                name = item.optString("name").ifBlank { item.optString("label").ifBlank { id } },
                format = officeFormat(item),
            ))
        }
        // Example: kind K with subs t1 and t2 gives tile id "office:K" and a two-template
        // description. The path is id=t1&kind=K&ids=t1%2Ct2, because URLEncoder encodes the comma.
        customOffice = grouped.map { (kind, subs) ->
            val ids = subs.joinToString(",") { it.id }
            val tabId = "office:${kind}"
            val desc = if (subs.size > 1) "${subs.size} 份模板，可勾选一起填" else "按这份办公模板填写"
            Tile(
                tabId, kind, desc,
                "/automation/office-fill?id=${URLEncoder.encode(subs.first().id, "UTF-8")}&kind=${URLEncoder.encode(kind, "UTF-8")}&ids=${URLEncoder.encode(ids, "UTF-8")}",
                "填", "template_use",
                subs = subs.toList(),
            )
        }
    }

    fun remember(raw: JSONObject?) {
        // A response that is not ok leaves the stored state untouched and fires nothing.
        val f = openFrom(raw) ?: return
        // Map and set equality compare contents, so re-sending identical flags does not notify
        // listeners.
        val unchanged = f.first == openFlags && f.second == openPlatforms
        openFlags = f.first
        openPlatforms = f.second
        if (!unchanged) notifyChanged()
    }

    /** 所有项目记为关闭，平台清空。 */
    fun rememberDenied() {
        // Setting authorized to false here also hides tiles that have no gate and platform tiles.
        val denied = GATE_KEYS.associateWith { false }
        val changed = openFlags != denied || openPlatforms != emptySet<String>()
        openFlags = denied
        openPlatforms = emptySet()
        if (changed) notifyChanged()
    }

    /**
     * The ok and authorized keys are written first, so a features entry with the same name
     * replaces them.
     */
    fun openFromOfficialStatus(raw: JSONObject?): JSONObject? {
        if (raw?.optBoolean("ok") != true) return null
        val features = raw.optJSONObject("features") ?: return null
        return JSONObject().apply {
            put("ok", true)
            put("authorized", true)
            val keys = features.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                put(key, features.opt(key))
            }
        }
    }

    fun openFrom(raw: JSONObject?): Pair<Map<String, Boolean>, Set<String>?>? {
        if (raw?.optBoolean("ok") != true) return null
        // Only keys that are present become entries. For {ok:true, stats:false} the map is
        // {stats=false}, and absent gates stay open in shown.
        val present = GATE_KEYS.filter { raw.has(it) }
        val map = present.associateWith { raw.optBoolean(it) }
        // Null when the array is absent, which keeps "unknown" distinct from an empty set.
        val platforms = raw.optJSONArray("platforms")?.let { array ->
            (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }.toSet()
        }
        return map to platforms
    }

    /** 已取回的平台集合优先，其次用保存的；两者都没有时视为开通。 */
    fun isOpened(key: String, saved: Set<String>? = null): Boolean =
        (openPlatforms ?: saved)?.contains(key.trim().lowercase()) ?: true

    /**
     * auto_pdf and bank have no gate, so only authorized=false hides them.
     */
    val tools: List<Tile> = listOf(
        Tile("table_write", "表格填写", "智能填充和总表填充", "/automation/table-write", "填", "table_write"),
        Tile("sike", "四可安装统计表", "上传名单或一行一个编号", "/automation/table-write/sike", "四", "table_write"),
        Tile("anwei_fill", "调安规", "调安规A、调安规B、调压A，按材料匹配后打成桌面压缩包", "/automation/anwei-fill", "安", "anwei"),
        Tile("deduct_letter", "扣款函与代付协议", "代付协议按模板填，缺的进未填写", "/automation/deduct-letter", "函", "table_write"),
        Tile("bill_upload", "结算单、对账单上传", "丢进去自动识别匹配，对得上的自动传", "/automation/bill-upload", "账", "bill_upload"),
        Tile("bill_make", "对账单结算单", "华夏两份结算单一份对账单，创维各一份", "/automation/bill-make", "结", "bill_make"),
        Tile("invoice_annex", "下载发票附件", "地区+开票时间·电脑存桌面·手机发微信", "/automation/invoice-annex", "票", "bill_make"),
        Tile("auto_pdf", "自动PDF制作", "图片或压缩包做成 PDF", "/automation/pdf", "PDF"),
        Tile("bank", "查开户信息", "卡号/银联号查询", "/agent/tools/bank", "银"),
        Tile("company", "资方归属", "查股东公司", "/tools-center/company", "资", "company_lookup"),
        Tile("expenses", "发票整理", "按人分文件夹", "/tools-center/expenses", "报", "expenses"),
        Tile("payroll", "工资台账", "管理员授权后才出现", "/tools-center/payroll", "薪", "payroll"),
    )

    // 平台类卡片：没开通平台时不显示。
    private val automationAll: List<Tile> = listOf(
        Tile("dispatch", "自动化接派单", "开启后只要检测到待指派工单就马上自动派单", "/automation/dispatch", "派", "platforms"),
        Tile("curve", "自动审核发电曲线", "已开通平台，打开可设间隔并审核", "/automation/work-order", "审", "platforms"),
    )

    /**
     * Recomputed on every read, so it always reflects the current openFlags and openPlatforms.
     */
    val automation: List<Tile>
        get() = shownTiles(automationAll, openFlags, openPlatforms)

    /**
     * Fixed tools come first, followed by template tiles; both are filtered by the same rule.
     */
    fun phoneTools(open: Map<String, Boolean>? = openFlags, platforms: Set<String>? = openPlatforms): List<Tile> =
        shownTiles(tools, open, platforms) + shownTiles(customOffice, open, platforms)

    /** 按路径找到对应的项目开关，再按路径所属平台核对是否开通。 */
    fun allow(path: String, open: Map<String, Boolean>? = openFlags, platforms: Set<String>? = openPlatforms): Boolean {
        val p = path.lowercase()
        val gate = when {
            // These paths are checked before the native lookup, so they always use the platforms
            // gate.
            p.contains("/automation/dispatch") || p.contains("/automation/work-order") || p.contains("/automation/curve") -> "platforms"
            p.contains("/automation/om-bill") || p.contains("/automation/hyyw-bill") -> "bill_upload"
            else -> NativeFeatureCatalog.resolve(path).gate
        }
        // Example: "/automation/om-bill/x" gets the bill_upload gate, which needs an explicit
        // true. It then needs "skyworth" in platforms.
        if (!shown(gate, open, platforms)) return false
        // 按路径所属平台再拦一道。
        if (platforms == null) return true
        val key = when {
            p.contains("/automation/om-bill") || p.contains("/skyworth") -> "skyworth"
            p.contains("/automation/hyyw-bill") || p.contains("/hyyw") -> "hyyw"
            // This is a plain substring test, so any path containing "/ops" requires the ops
            // platform.
            p.contains("/ops") -> "ops"
            else -> ""
        }
        // Paths tied to no platform pass once their gate is shown.
        return key.isEmpty() || key in platforms
    }

    /**
     * 显示规则唯一一处写。
     * @param gate 卡片挂的项目名；不挂 → 传 ""。
     * @param open null = 从没取回过，照常显示。
     */
    fun shown(gate: String, open: Map<String, Boolean>?, platforms: Set<String>? = null): Boolean {
        // Nothing fetched yet means everything is shown.
        if (open == null && platforms == null) return true
        // 平台卡片看已开通平台集合：空集就是没有平台，藏掉。
        if (gate == "platforms") {
            // A null platform set does not hide platform tiles; only a known empty set does.
            if (platforms != null && platforms.isEmpty()) return false
            return !(open?.get("authorized") == false)
        }
        // Ungated tiles hide only on an explicit authorized=false, not on a missing key.
        if (gate.isEmpty()) return !(open?.get("authorized") == false)
        // Flags unknown but platforms known: gated non-platform tiles stay visible.
        val f = open ?: return true
        // 这两项必须明确开启才显示。
        if (gate == "payroll" || gate == "bill_upload") return f[gate] == true
        return f[gate] != false
    }

    /**
     * Filtering keeps the input order.
     */
    fun shownTiles(tiles: List<Tile>, open: Map<String, Boolean>?, platforms: Set<String>? = null): List<Tile> =
        tiles.filter { shown(it.gate, open, platforms) }

    /** 先看 features 里的设置，再看顶层；都没有时返回 null。 */
    fun watermarkOf(raw: JSONObject?): Boolean? {
        // Priority is features.watermark_mobile, then features.watermark, then the same two keys
        // at top level. A JSON null counts as absent.
        if (raw == null) return null
        val features = raw.optJSONObject("features")
        if (features != null) {
            if (features.has("watermark_mobile") && !features.isNull("watermark_mobile")) {
                return features.optBoolean("watermark_mobile")
            }
            if (features.has("watermark") && !features.isNull("watermark")) {
                return features.optBoolean("watermark")
            }
        }
        if (raw.has("watermark_mobile") && !raw.isNull("watermark_mobile")) {
            return raw.optBoolean("watermark_mobile")
        }
        if (raw.has("watermark") && !raw.isNull("watermark")) {
            return raw.optBoolean("watermark")
        }
        return null
    }

    /** 只认 text、logo、account 三种模式，其它一律返回 null。 */
    fun watermarkModeOf(raw: JSONObject?): String? {
        if (raw == null) return null
        val features = raw.optJSONObject("features")
        // features.watermark_mode wins over the top-level key; " Logo " normalises to "logo".
        val mode = if (features != null && features.has("watermark_mode") && !features.isNull("watermark_mode")) {
            features.optString("watermark_mode")
        } else if (raw.has("watermark_mode") && !raw.isNull("watermark_mode")) {
            raw.optString("watermark_mode")
        } else {
            return null
        }
        val normalized = mode.trim().lowercase()
        return when (normalized) {
            "text", "logo", "account" -> normalized
            else -> null
        }
    }

    /** 有 features 时只看其中的 platforms；只保留已知平台键并去重。 */
    fun platformKeysOf(raw: JSONObject?): List<String>? {
        // Once features exists, the top-level platforms key is ignored. A features object without
        // platforms gives null, and a non-array value there gives an empty list.
        if (raw == null) return null
        val features = raw.optJSONObject("features")
        val array = if (features != null && features.has("platforms")) {
            features.optJSONArray("platforms")
        } else {
            if (features != null || !raw.has("platforms")) return null
            raw.optJSONArray("platforms")
        }
        if (array == null) return if (features != null) emptyList() else null
        val known = setOf("ops", "hyyw", "skyworth")
        // Example: ["OPS", "ops", " Hyyw", "x"] becomes ["ops", "hyyw"].
        return (0 until array.length())
            .map { array.optString(it).trim().lowercase() }
            .filter { it in known }
            .distinct()
    }
}
