/*
 * Sorts preview cells into the kinds "calc", "optional", "plain" or none, using the cell tone,
 * formula text and header keywords, and maps each kind to an ARGB base color or a translucent mark
 * ink. For the paper fallback, paperMarks turns the calc, optional and slot JSON lists into one
 * keyword table. It then rebuilds each line's text from per-character positions and frames every
 * keyword hit with one bounding box per visual row. The object holds no state, so its functions
 * can be called in any order.
 */
package com.melteno.pvops.agent

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * 预览色标的纯逻辑：判定格子种类、取底色和标记墨色，并在纸面稿上按词表框出关键字。
 */
object TemplatePreviewPaint {

    // ── 色标（ARGB） ──
    const val HEAD = 0xFFF4F5F7.toInt()
    const val PLAIN = 0xFFFFFFFF.toInt()
    const val FILL = 0xFFFFE4E6.toInt()
    const val CALC = 0xFFBFDBFE.toInt()
    const val OPTIONAL = 0xFFFDE68A.toInt()

    /**
     * 预览底板的逐格种类："calc"、"optional"、"plain" 或空串（不上色）。
     */
    fun kind(text: String, tone: String, body: Boolean, calculated: Boolean, optional: Boolean): String {
        // Trimming lets a formula with leading spaces count, so "  =A1*2" gives "calc" even when
        // the tone is "text".
        val t = text.trim()
        // 公式优先级最高
        if (tone == "calc" || t.startsWith("=")) return "calc"
        // fill/slot/plain 一律按填写格处理；text 不上色；其余看表体里的列判定
        return when (tone) {
            "fill", "slot", "plain" -> "plain"
            "text" -> ""
            else -> if (!body) "" else if (optional) "optional" else if (calculated) "calc" else ""
        }
    }

    /** 表头命中"安规调整目标/安规目标/上调还是下调/上调或下调" -> 非必填列 */
    fun optionalHeader(header: String): Boolean = Regex("安规调整目标|安规目标|上调还是下调|上调或下调").containsMatchIn(header)

    /** 表头含"倒除/不含税/电价/购电价格"等代表算出来的列 -> 成品列 */
    fun calcHeader(header: String): Boolean {
        if (header.isBlank()) return false
        // 只有"税率"而没有"税额"的列不算成品列
        if (header.contains("税率") && !header.contains("税额")) return false
        if (header.contains("倒除")) return true
        if (header.contains("不含税") || header.contains("电价")) return true
        if (header.contains("购电价格")) return true
        // Reached only without "不含税" or "电价", so "税额" is true but "含税税额" is false.
        return header.contains("税额") && !header.contains("含税")
    }

    /** 第二行至少 3 格有字且多于第一行时，表头在第二行 */
    fun headerAt(grid: List<List<String>>): Int =
        if (grid.size < 2) 0 else if (filled(grid[1]) >= 3 && filled(grid[1]) > filled(grid[0])) 1 else 0

    /**
     * Counts the non-blank cells in a row; headerAt compares these counts between the first two
     * rows.
     */
    private fun filled(row: List<String>): Int = row.count { it.isNotBlank() }

    /**
     * The "plain" kind gets FILL, not PLAIN; any other kind, including "", gets HEAD in a header
     * row and PLAIN elsewhere.
     */
    fun color(kind: String, header: Boolean): Int = when (kind) {
        "plain" -> FILL
        "calc" -> CALC
        "optional" -> OPTIONAL
        else -> if (header) HEAD else PLAIN
    }

    /** 纸面标记框的半透明墨色 */
    fun markInk(kind: String): Int = when (kind) {
        "calc" -> 0x80BFDBFE.toInt()
        "optional" -> 0x8CFDE68A.toInt()
        else -> 0x73FECACA
    }

    /** 纸面上框出的一块区域及其种类 */
    data class PaperMark(val left: Float, val top: Float, val width: Float, val height: Float, val kind: String)

    /**
     * One character with its box on the page.
     */
    private data class Ink(val ch: Char, val left: Float, val top: Float, val width: Float, val height: Float)

    /**
     * 纸面回退：按词表在每行墨迹里找关键字并框出种类。词表按长度从长到短匹配。
     */
    fun paperMarks(lines: JSONArray, slots: JSONArray?, calcs: JSONArray?, optionals: JSONArray? = null): List<PaperMark> {
        val words = ArrayList<Pair<String, String>>()
        fun add(array: JSONArray?, kind: String) {
            if (array == null) return
            for (i in 0 until array.length()) {
                val key = array.optString(i).trim()
                // Entries are trimmed, and blank entries are dropped.
                if (key.isNotEmpty()) words.add(key to kind)
            }
        }
        // 同一关键字出现在多个词表时，按 calc、optional、plain 的先后只留第一个
        add(calcs, "calc"); add(optionals, "optional"); add(slots, "plain")
        /**
         * distinctBy keeps the first pair, so the order of the add calls decides the kind. The
         * stable sort tries longer keys first, but hits of different keys may overlap, and each
         * hit still gets its own marks.
         */
        val table = words.distinctBy { it.first }.sortedByDescending { it.first.length }
        /**
         * With no keywords, no line is read.
         */
        if (table.isEmpty()) return emptyList()
        val out = ArrayList<PaperMark>()
        for (i in 0 until lines.length()) {
            val line = lines.optJSONObject(i) ?: continue
            val inks = inksOf(line).takeIf { it.isNotEmpty() } ?: continue
            // The text has one character per ink, so an index into text is also an index into
            // inks.
            val text = String(CharArray(inks.size) { inks[it].ch })
            for ((key, kind) in table) {
                var at = text.indexOf(key)
                while (at >= 0) {
                    val end = minOf(at + key.length, inks.size)
                    if (end > at) out.addAll(boxes(inks.subList(at, end), kind))
                    // The search resumes after the hit, so hits of one key never overlap: in
                    // "aaa", the key "aa" matches only at 0.
                    at = text.indexOf(key, at + key.length)
                }
            }
        }
        return out
    }

    /** 逐字位置；没有就按整段匀分 */
    private fun inksOf(line: JSONObject): List<Ink> {
        // A line without runs is spread evenly from its own text and box.
        val runs = line.optJSONArray("runs")
        if (runs == null || runs.length() == 0) {
            return spread(line.optString("text"), line)
        }
        val out = ArrayList<Ink>()
        for (r in 0 until runs.length()) {
            val run = runs.optJSONObject(r) ?: continue
            val text = run.optString("text")
            if (text.isEmpty()) continue
            val chars = run.optJSONArray("chars")
            // Per-character boxes are used only when their count equals the run text length;
            // otherwise the run is spread evenly, with the line as a fallback for left and top.
            if (chars != null && chars.length() == text.length) {
                for (c in 0 until text.length) {
                    val ch = chars.optJSONObject(c) ?: continue
                    // Width is at least 0.5 and height at least 1, so every ink has some size.
                    out.add(Ink(text[c], ch.optDouble("left").toFloat(), ch.optDouble("top").toFloat(),
                        ch.optDouble("width").toFloat().coerceAtLeast(0.5f),
                        ch.optDouble("height").toFloat().coerceAtLeast(1f)))
                }
            } else out.addAll(spread(text, run, line))
        }
        return out
    }

    private fun spread(text: String, box: JSONObject, fallback: JSONObject? = null): List<Ink> {
        if (text.isEmpty()) return emptyList()
        // Takes the box's left, then the fallback's left, then 0; top works the same way.
        val left = box.optDouble("left", fallback?.optDouble("left", 0.0) ?: 0.0).toFloat()
        val top = box.optDouble("top", fallback?.optDouble("top", 0.0) ?: 0.0).toFloat()
        // A missing or non-positive width becomes 12 per character, so 5 characters give 60, a
        // step of 12.
        val width = box.optDouble("width", 0.0).toFloat().takeIf { it > 0f } ?: (12f * text.length)
        val height = box.optDouble("height", 0.0).toFloat().takeIf { it > 0f } ?: 16f
        val step = width / text.length
        // Every ink shares one top, so boxes puts a spread run in a single row.
        return text.mapIndexed { i, ch -> Ink(ch, left + step * i, top, step, height) }
    }

    /** 按行（top 相差不足 3）分组，每行一个外接框 */
    private fun boxes(inks: List<Ink>, kind: String): List<PaperMark> {
        if (inks.isEmpty()) return emptyList()
        val rows = ArrayList<MutableList<Ink>>()
        for (ch in inks) {
            (rows.firstOrNull { abs(it[0].top - ch.top) < 3f } ?: ArrayList<Ink>().also { rows.add(it) }).add(ch)
        }
        return rows.map { row ->
            val left = row.minOf { it.left }
            val top = row.minOf { it.top }
            // Each row's box runs from the smallest left and top to the largest right and bottom
            // edges, at least 1 each way.
            PaperMark(left, top, (row.maxOf { it.left + it.width } - left).coerceAtLeast(1f),
                (row.maxOf { it.top + it.height } - top).coerceAtLeast(1f), kind)
        }
    }
}
