/*
 * Turns poster content into a plan of positioned draw operations: a house poster of labelled
 * fields, a typed reply with optional house modules, or a capped table. Each builder follows the
 * same path. headOps lays out the gradient head, the builder stacks its body ops downward from the
 * head's bottom, footOps adds the footer, and assemble puts everything into one back-to-front list
 * with the page, the card and the watermark stamps. All text fitting (fitText, wrapText,
 * columnWidths) gets its widths only from the caller's Measure, so the plan depends only on what
 * that measurer returns.
 */
package com.melteno.pvops.agent

import kotlin.math.max
import kotlin.math.min

/**
 * Lays out share posters as a plan of draw operations, with no Android
 * dependency: [house] draws field cards, [text] lays out typed replies
 * (with their house modules), and [table] draws rows and columns.
 */
object PosterPlan {
    /**
     * ASCII marks that tokens keeps inside a word run, so strings such as a_b or x/y.z never break
     * at the mark.
     */
    private const val WORD_MARKS = "_.-/#@+"
    /**
     * Single-character tokens that wrapText will not leave at the front of a new line.
     */
    private const val CLOSERS = "，。、；：！？）」』】》”’,.;:!?)]}%"
    private const val BRAND_NAME: String = "光伏运维助手"
    /**
     * splitMark shows a chip only when the first " · " part of a mark equals one of these exactly.
     */
    private val PLATFORMS: List<String> = listOf("华夏惠租", "光伏生活", "电力小维")
    // Row and column caps of a table poster.
    const val MAX_ROWS: Int = 20
    const val MAX_COLS: Int = 8
    // Most reply lines drawn on a text poster (past it, a tail note).
    const val MAX_TEXT_LINES: Int = 120
    // Caps on house fields, lines per table cell and lines per field value.
    const val MAX_FIELDS: Int = 40
    const val MAX_CELL_LINES: Int = 2
    const val MAX_VALUE_LINES: Int = 6
    /**
     * WIDTH is the fixed width of house and text posters and the lower bound of a table poster's
     * width; MAX_WIDTH is the table's upper bound.
     */
    const val WIDTH: Int = 1080
    const val MAX_WIDTH: Int = 1600
    // Widest column of a table (px).
    private const val MAX_COL_WIDTH = 560f
    /**
     * Content runs from MARGIN + PAD to width - MARGIN - PAD, so at WIDTH 1080 it spans 96 to 984,
     * which is 888 px.
     */
    private const val PAD = 56f
    private const val MARGIN = 40f
    private const val GAP = 48f
    private const val RADIUS = 36f

    // Palette (ARGB): blue-white ground, white cards, deep ink.
    val PAGE: Int = 0xFFE9F2EE.toInt()
    val CARD: Int = 0xFFFFFFFF.toInt()
    val BRAND: Int = 0xFF0B6E6A.toInt()
    val BRAND_TO: Int = 0xFF17988B.toInt()
    val INK: Int = 0xFF14221C.toInt()
    val MUTED: Int = 0xFF7B8882.toInt()
    val LINE: Int = 0xFFE6EDE9.toInt()
    val ON_BRAND: Int = 0xFFFFFFFF.toInt()
    val ON_BRAND_SOFT: Int = 0xDBFFFFFF.toInt()
    val CHIP: Int = 0x33FFFFFF
    val STAMP: Int = 0x381C1C1C
    val TABLE_HEAD: Int = 0xFFEEF5F2.toInt()
    val TABLE_HEAD_INK: Int = 0xFF41514A.toInt()
    val ZEBRA: Int = 0xFFF8FBFA.toInt()

    // MARK_NAME is the fallback mark; a watermark equal to STAMP_OFF switches the stamps off.
    const val MARK_NAME: String = "PVagent"
    const val STAMP_OFF: String = "\u0000"

    /** The default watermark: the masked phone, or [MARK_NAME] when that is empty. */
    fun watermarkOf(phone: String?): String {
        val masked = PhonePairCopy.mask(phone)
        return masked.ifEmpty { MARK_NAME }
    }

    /** Text of the stamps: "" when switched off, else the trimmed watermark (or [MARK_NAME]). */
    fun stampLabel(watermark: String): String {
        // The exact STAMP_OFF value is the only switch-off; an empty or whitespace-only watermark
        // still stamps MARK_NAME.
        if (watermark == STAMP_OFF) return ""
        val trimmed = watermark.trim()
        return trimmed.ifEmpty { MARK_NAME }
    }

    /** Split a head mark into platform chip + context line (empty chip when none match). */
    fun splitMark(mark: String): Pair<String, String> {
        // Empty parts are dropped first, so with a listed first part "A ·  · B · C" gives ("A", "B
        // · C"); with an unlisted first part everything stays in the context line and the chip is
        // "".
        val parts = mark.split(" · ").map { it.trim() }.filter { it.isNotEmpty() }
        return if (parts.isNotEmpty() && parts[0] in PLATFORMS) {
            parts[0] to parts.drop(1).joinToString(" · ")
        } else {
            "" to parts.joinToString(" · ")
        }
    }

    /** One-line text: tabs and newlines collapse to a single space. */
    fun oneLine(cell: String?): String = (cell ?: "").replace(Regex("[\\t\\r\\n]+"), " ").trim()

    /** Attachment name of a reply picture, built from the digits of [stamp]. */
    fun replyPictureName(stamp: String): String {
        // Example: digits "12345678901234" give the parts "12345678" and "9012"; with eight or
        // fewer digits the second part is empty.
        val digits = stamp.filter { it.isDigit() }
        return "PV agent 回复-${digits.take(8)}-${digits.drop(8).take(4)}.png"
    }

    /**
     * Whitespace and the characters \ / : * ? " < > | are removed, the first 24 characters are
     * kept, an empty result falls back to a fixed word, and dashes are stripped from day; "A/B c"
     * with "x-y" gives "ABc-海报-xy.png".
     */
    fun fileName(title: String, day: String): String {
        val safe = title.filter { !it.isWhitespace() && it !in "\\/:*?\"<>|" }.take(24)
        return "${safe.ifEmpty { "资料" }}-海报-${day.replace("-", "")}.png"
    }

    /**
     * Splits by code point, so a surrogate pair stays one glyph and trimming never cuts it in
     * half.
     */
    private fun glyphs(text: String): MutableList<String> {
        val parts = ArrayList<String>()
        var start = 0
        while (start < text.length) {
            val end = start + Character.charCount(text.codePointAt(start))
            parts.add(text.substring(start, end))
            start = end
        }
        return parts
    }

    /**
     * Text that fits comes back unchanged; otherwise glyphs are dropped from the end until text
     * plus "…" fits, but at least one glyph is kept even if it still overflows.
     */
    fun fitText(text: String, maxWidth: Float, size: Float, bold: Boolean, measure: Measure): String {
        if (measure.width(text, size, bold) <= maxWidth) return text
        val parts = glyphs(text)
        while (parts.size > 1 && measure.width(parts.joinToString("") + "…", size, bold) > maxWidth) {
            parts.removeAt(parts.size - 1)
        }
        return parts.joinToString("").trimEnd() + "…"
    }

    /**
     * Only ASCII letters, digits and WORD_MARKS form words, so each CJK character is its own token
     * and a line may break between any two of them.
     */
    private fun isWord(code: Int) = code < 128 && (Character.isLetterOrDigit(code) || code.toChar() in WORD_MARKS)

    /**
     * Also counts Unicode space separators such as the no-break space, which
     * Character.isWhitespace leaves out.
     */
    private fun isBlank(code: Int) = Character.isWhitespace(code) || Character.isSpaceChar(code)

    /**
     * Cuts text into ASCII word runs, blank runs and single code points; joining the tokens gives
     * back the text, and "ab 你好，" gives ["ab", " ", "你", "好", "，"].
     */
    private fun tokens(text: String): List<String> {
        val out = mutableListOf<String>()
        var index = 0
        while (index < text.length) {
            val code = text.codePointAt(index)
            val end = when {
                isWord(code) -> {
                    var i = index
                    while (i < text.length && isWord(text[i].code)) i++
                    i
                }
                isBlank(code) -> {
                    var i = index
                    while (i < text.length && isBlank(text.codePointAt(i))) i += Character.charCount(text.codePointAt(i))
                    i
                }
                else -> index + Character.charCount(code)
            }
            out.add(text.substring(index, end))
            index = end
        }
        return out
    }

    /**
     * English-aware wrap: break at spaces like a Latin line, not inside a word.
     * [maxLines] caps the wrapped lines (0 = no cap): past it the last kept line
     * ends in an ellipsis fitted to [maxWidth].
     */
    fun wrapText(
        text: String, maxWidth: Float, size: Float, bold: Boolean, measure: Measure, maxLines: Int = 0,
    ): List<String> {
        val lines = mutableListOf<String>()
        var current = mutableListOf<String>()
        fun wide(parts: List<String>) = measure.width(parts.joinToString(""), size, bold)
        // Trailing blanks are trimmed and an empty line is never added, so blank runs at a break
        // disappear.
        fun flush() {
            val line = current.joinToString("").trimEnd()
            if (line.isNotEmpty()) lines.add(line)
            current = mutableListOf()
        }
        for (token in tokens(text)) {
            val code = token.codePointAt(0)
            val blank = isBlank(code)
            // Blanks at the start of a line are skipped.
            if (current.isEmpty() && blank) continue
            // Greedy fill: a token joins the line when the whole joined line, measured again,
            // still fits.
            if (wide(current + token) <= maxWidth) {
                current.add(token)
                continue
            }
            // A blank that does not fit ends the line and is dropped with it.
            if (blank) {
                flush()
                continue
            }
            // A closing token ("."/"，"/")") must never wait at the front of a new
            // line: pull the current line's last word so the pair never splits.
            if (current.size > 1 && token.length == 1 && token[0] in CLOSERS) {
                val last = current.last()
                if (!isBlank(last.codePointAt(0)) && wide(listOf(last, token)) <= maxWidth) {
                    current.removeAt(current.size - 1)
                    flush()
                    current = mutableListOf(last, token)
                    continue
                }
            }
            flush()
            // One token wider than the line (a long word) breaks by character.
            var piece = token
            // Each pass keeps the longest prefix, at least one character, that fits and puts it on
            // its own line; the rest starts the next line and may take more tokens.
            while (piece.length > 1 && measure.width(piece, size, bold) > maxWidth) {
                var cut = piece.length - 1
                while (cut > 1 && measure.width(piece.substring(0, cut), size, bold) > maxWidth) cut--
                lines.add(piece.substring(0, cut))
                piece = piece.substring(cut)
            }
            current = mutableListOf(piece)
        }
        flush()
        // Empty or all-blank text gives one empty line, so callers can count on at least one line.
        if (lines.isEmpty()) return listOf("")
        // Example: three lines with maxLines 2 keeps two, and the second loses glyphs until it
        // fits with "…".
        if (maxLines > 0 && lines.size > maxLines) {
            val head = lines.take(maxLines).toMutableList()
            val parts = glyphs(head[maxLines - 1])
            while (parts.size > 1 && measure.width(parts.joinToString("") + "…", size, bold) > maxWidth) {
                parts.removeAt(parts.size - 1)
            }
            head[maxLines - 1] = parts.joinToString("").trimEnd() + "…"
            return head
        }
        return lines
    }

    /** Pairs neighbouring fields when neither is wide; a wide field gets the row to itself. */
    fun pairRows(fields: List<Field>): List<List<Field>> {
        // Example: wide flags [F, F, T, F, F, F] give rows [0, 1], [2], [3, 4], [5]; a narrow
        // field next to a wide one sits alone.
        val rows = mutableListOf<List<Field>>()
        var index = 0
        while (index < fields.size) {
            if (!fields[index].wide && index + 1 < fields.size && !fields[index + 1].wide) {
                rows.add(listOf(fields[index], fields[index + 1]))
                index += 2
            } else {
                rows.add(listOf(fields[index]))
                index += 1
            }
        }
        return rows
    }

    /**
     * Lays the head from the top down (logo tile, optional chip, title of at most two lines,
     * optional code line); the Frame's y is the head's bottom and becomes both the band's end and
     * the body's top.
     */
    private fun headOps(title: String, plat: String, code: String, measure: Measure, width: Float): Frame {
        val left = MARGIN + PAD
        val right = width - MARGIN - PAD
        val textW = right - left
        val ops = mutableListOf<Op>()
        var y = 92f
        ops.add(Op.Rect(right - 88, 88f, 88f, 88f, 22f, ON_BRAND))
        ops.add(Op.Logo(right - 84, 92f, 80f))
        if (plat.isNotEmpty()) {
            // The chip's text width is rounded up, then 20 px is added on each side, matching the
            // text offset of left + 20.
            val w = measure.width(plat, 24f, true).let { kotlin.math.ceil(it.toDouble()).toFloat() } + 40
            ops.add(Op.Rect(left, 92f, w, 46f, 23f, CHIP))
            ops.add(Op.Text(left + 20, 124f, plat, 24f, true, ON_BRAND))
            y = 160f
        }
        // The title keeps clear of the logo on the right.
        for (line in wrapText(title.ifEmpty { "这一户" }, textW - 112, 60f, true, measure, maxLines = 2)) {
            ops.add(Op.Text(left, y + 56, line, 60f, true, ON_BRAND))
            y += 76
        }
        if (code.isNotEmpty()) {
            y += 4
            ops.add(Op.Text(left, y + 30, fitText(code, textW, 28f, false, measure), 28f, false, ON_BRAND_SOFT))
            y += 40
        }
        // 42 px of band is left below the last head line.
        return Frame(ops, y + 42, left, right)
    }

    /**
     * top is the divider's y and ends the stamp area; bottom sets the height of the card and the
     * page.
     */
    private class Foot(val ops: List<Op>, val top: Float, val bottom: Float)

    private fun footOps(y: Float, left: Float, right: Float, day: String): Foot {
        val ops = mutableListOf<Op>()
        ops.add(Op.Line(left, y, right, y, LINE))
        ops.add(Op.Logo(left, y + 30, 64f))
        ops.add(Op.Text(left + 82, y + 58, "PVagent", 30f, true, INK))
        ops.add(Op.Text(left + 82, y + 90, "光伏运维助手", 22f, false, MUTED))
        /**
         * right = true places the date so that it ends at the right content edge.
         */
        if (day.isNotEmpty()) ops.add(Op.Text(right, y + 71, day, 24f, false, MUTED, right = true))
        return Foot(ops, y, y + 124)
    }

    /**
     * The watermark: tilted stamps tiled over the content band, every other row
     * shifted sideways; an empty [label] adds nothing at all.
     */
    private fun stampOps(top: Float, bottom: Float, width: Float, label: String): List<Op> {
        if (label.isEmpty()) return emptyList()
        val rows = mutableListOf<Float>()
        // Example: top 300, bottom 800 gives rows at 420 and 650, because 880 passes 800 - 70.
        var cy = top + 120
        while (cy <= bottom - 70) {
            rows.add(cy)
            cy += 230
        }
        // A band too short for a regular row still gets one row in the middle.
        if (rows.isEmpty() && bottom - top >= 120) rows.add((top + bottom) / 2f)
        val ops = mutableListOf<Op>()
        rows.forEachIndexed { row, y ->
            var cx = (row % 2) * 210f + 230f
            while (cx <= width - MARGIN - 150) {
                ops.add(Op.Stamp(cx, y, label, 38f, STAMP, -25f))
                cx += 420
            }
        }
        return ops
    }

    private fun assemble(head: Frame, body: List<Op>, foot: Foot, width: Float, watermark: String): Plan {
        val ops = mutableListOf<Op>()
        // Ops are listed back to front, so the page fill and the shadowed card come first; the
        // page is foot.bottom + MARGIN tall.
        ops.add(Op.Rect(0f, 0f, width, foot.bottom + MARGIN, 0f, PAGE))
        ops.add(Op.Rect(MARGIN, MARGIN, width - MARGIN * 2, foot.bottom - MARGIN, RADIUS, CARD, shadow = true))
        // The band runs down to head.y, so it meets the first body op, and it shares the card's
        // corner radius.
        ops.add(Op.Band(MARGIN, MARGIN, width - MARGIN * 2, head.y - MARGIN, RADIUS, BRAND, BRAND_TO))
        ops.addAll(head.ops)
        ops.addAll(body.filterIsInstance<Op.Rect>()) // table plates under the watermark
        ops.addAll(stampOps(head.y, foot.top, width, stampLabel(watermark)))
        ops.addAll(body.filter { it !is Op.Rect })   // rows/cells above the stamps
        ops.addAll(foot.ops)
        // Plan sizes are rounded up to whole pixels.
        return Plan(kotlin.math.ceil(width.toDouble()).toInt(), kotlin.math.ceil((foot.bottom + MARGIN).toDouble()).toInt(), ops)
    }

    /** Build the one-thing-per-house poster plan. */
    fun house(
        title: String, mark: String, fields: List<Field>, measure: Measure, day: String,
        maxFields: Int = MAX_FIELDS, watermark: String = "",
    ): Plan {
        val (plat, code) = splitMark(mark)
        val head = headOps(title, plat, code, measure, WIDTH.toFloat())
        val left = head.left
        val right = head.right
        val content = right - left
        val gap = 48f
        // At WIDTH 1080 a half column is (888 - 48) / 2 = 420 px.
        val col = (content - gap) / 2
        // Fields with an empty key or value are dropped before maxFields applies, so the hidden
        // count only covers fields cut by the cap.
        val shown = fields.filter { it.k.isNotEmpty() && it.v.isNotEmpty() }
        // A field takes the full row when it is wide or its value does not fit a half column.
        val measured = shown.take(maxFields).map { field ->
            val v = oneLine(field.v)
            // The value is measured flattened to one line, at the same bold 32 px it is drawn
            // with.
            Field(field.k, v, field.wide || measure.width(v, 32f, true) > col)
        }
        val ops = mutableListOf<Op>()
        var y = head.y + 6
        val rows = pairRows(measured)
        for ((i, row) in rows.withIndex()) {
            // A row holding one field spans the full content width, even when the field is not
            // wide.
            val cw = if (row.size == 1) content else col
            var height = 0f
            for ((c, field) in row.withIndex()) {
                val x = left + c * (col + gap)
                val lines = wrapText(field.v, cw, 32f, true, measure, maxLines = MAX_VALUE_LINES)
                ops.add(Op.Text(x, y + 48, fitText(field.k, cw, 24f, false, measure), 24f, false, MUTED))
                lines.forEachIndexed { line, text -> ops.add(Op.Text(x, y + 94 + line * 44, text, 32f, true, INK)) }
                // Row height is 124 px for the label and first line plus 44 px for each further
                // line, so a three-line value gives 212.
                height = maxOf(height, (lines.size - 1) * 44f + 124f)
            }
            y += height
            // Dividers go only between rows, not under the last one.
            if (i < rows.size - 1) ops.add(Op.Line(left, y, right, y, LINE))
        }
        val hidden = shown.size - measured.size
        if (hidden > 0) {
            ops.add(Op.Line(left, y, right, y, LINE))
            ops.add(Op.Text(left, y + 50, "还有 $hidden 项没放进来", 24f, false, MUTED))
            y += 76
        }
        // With no rows, a placeholder line keeps the body from collapsing.
        if (rows.isEmpty()) {
            ops.add(Op.Text(left, y + 60, "没有可以放进来的资料", 26f, false, MUTED))
            y += 96
        }
        return assemble(head, ops, footOps(y + 6, left, right, day), WIDTH.toFloat(), watermark)
    }

    /** One house module laid under the reply body on a tinted plate; returns its ops and height. */
    private fun houseModule(house: ReplyGrid.House, left: Float, right: Float, top: Float, measure: Measure): Pair<List<Op>, Float> {
        val padX = 28f
        val colW = right - left - padX * 2
        val ops = mutableListOf<Op>()
        var y = top + 24f
        // Module lines stack down from top + 24: title lines of 48 px, an optional mark line of 42
        // px, then for each field a label and up to four value lines of 40 px.
        for (line in wrapText(house.title.ifBlank { "这一户" }, colW, 34f, true, measure, maxLines = 2)) {
            ops.add(Op.Text(left + padX, y + 36, line, 34f, true, INK))
            y += 48f
        }
        if (house.mark.isNotBlank()) {
            ops.add(Op.Text(left + padX, y + 30, fitText(house.mark, colW, 24f, false, measure), 24f, false, MUTED))
            y += 42f
        }
        for (field in house.fields) {
            // Fields with a blank key or value are skipped.
            if (field.k.isBlank() || field.v.isBlank()) continue
            ops.add(Op.Text(left + padX, y + 28, fitText(field.k, colW, 22f, false, measure), 22f, false, MUTED))
            var fieldY = y + 34f
            for (line in wrapText(oneLine(field.v), colW, 28f, true, measure, maxLines = 4)) {
                ops.add(Op.Text(left + padX, fieldY + 32, line, 28f, true, INK))
                fieldY += 40f
            }
            y = fieldY + 6f
        }
        val height = y + 16f - top
        // The plate can only be sized once the content is laid out; it is inserted at index 0 so
        // it lies behind the module's text.
        ops.add(0, Op.Rect(left, top, right - left, height, RADIUS * 2f / 3f, TABLE_HEAD))
        return ops to height
    }

    /** Build the typed-reply (plus house modules) poster plan. */
    fun text(title: String, mark: String, text: String, measure: Measure, watermark: String = "", question: String = ""): Plan {
        val (body, modules) = ReplyGrid.split(text)
        // When the split finds modules, only the body is printed above them; otherwise the whole
        // text is printed.
        val reply = if (modules.isNotEmpty()) body else text
        val head = headOps(title.ifEmpty { "PV agent 的回复" }, "", mark, measure, WIDTH.toFloat())
        val left = head.left
        val right = head.right
        val lines = mutableListOf<Pair<String, Boolean>>()
        var afterBlank = false
        for (raw in reply.replace("\r\n", "\n").split('\n')) {
            // A blank line marks the next wrapped line as a paragraph start, but only once some
            // line exists, and a run of blanks gives one gap.
            if (raw.isBlank()) { afterBlank = lines.isNotEmpty(); continue }
            for (line in wrapText(raw, right - left, 30f, false, measure)) {
                lines.add(line to afterBlank)
                afterBlank = false
            }
        }
        val ops = mutableListOf<Op>()
        var y = head.y + 30
        val ask = question.replace(Regex("[\\t\\r\\n]+"), " ").trim()
        if (ask.isNotEmpty()) {
            val panel = (right - left)
            val askLines = wrapText("问：$ask", panel - 32, 26f, false, measure)
            // Example: a question of two wrapped lines gives a panel 16 + 80 + 12 = 108 px tall.
            val panelH = 16f + askLines.size * 40f + 12f
            ops.add(Op.Rect(left, y, panel, panelH, 12f, TABLE_HEAD))
            askLines.forEachIndexed { i, text -> ops.add(Op.Text(left + 16f, y + 36f + i * 40f, text, 26f, false, INK)) }
            y += panelH + 18f
        }
        // Only the first MAX_TEXT_LINES lines are drawn, each 50 px, with 22 px more before a
        // paragraph start.
        for ((line, paraGap) in lines.take(MAX_TEXT_LINES)) {
            if (paraGap) y += 22
            ops.add(Op.Text(left, y + 34, line, 30f, false, INK))
            y += 50
        }
        // A reply with no text gets a note instead, and a capped reply gets a note with the full
        // line count.
        val note = when {
            lines.isEmpty() -> "这条回复没有文字"
            lines.size > MAX_TEXT_LINES -> "一共 ${lines.size} 行，这里是前 $MAX_TEXT_LINES 行"
            else -> ""
        }
        if (note.isNotEmpty()) {
            ops.add(Op.Text(left, y + 48, note, 24f, false, MUTED))
            y += 64
        }
        if (modules.isNotEmpty()) {
            // Modules sit 48 px below the text and 48 px apart.
            if (lines.isNotEmpty()) y += 48
            modules.forEachIndexed { i, module ->
                if (i > 0) y += 48
                val (h, height) = houseModule(module, left, right, y, measure)
                ops.addAll(h)
                y += height
            }
        }
        // The foot never rises above head.y + 124, which keeps a minimum body height; an empty day
        // means the foot shows no date.
        return assemble(head, ops, footOps(maxOf(y + 22, head.y + 124), left, right, ""), WIDTH.toFloat(), watermark)
    }

    /** Fit natural column widths into [total]: the narrowest columns are served first. */
    fun columnWidths(natural: List<Float>, total: Float): List<Float> {
        val result = FloatArray(natural.size)
        var left = total
        // Example: natural [100, 300, 500] with total 600 gives 100 (limit 200), then 250 (limit
        // 250), then 250 (limit 250), which is [100, 250, 250].
        val ordered = natural.indices.sortedBy { natural[it] }
        for ((slot, index) in ordered.withIndex()) {
            val remaining = left / (ordered.size - slot)
            result[index] = min(natural[index], remaining)
            left -= result[index]
        }
        // The 0.5 px threshold ignores rounding dust; natural [100, 200] with total 600 leaves
        // 300, which is shared as [200, 400].
        if (left > 0.5f) {
            // Leftover width is shared out in proportion to each column.
            val total2 = result.sum().let { if (it > 0) it else 1f }
            return natural.indices.map { result[it] + left * result[it] / total2 }
        }
        return result.toList()
    }

    /** Build the table poster plan: up to [MAX_ROWS] rows and [MAX_COLS] columns. */
    fun table(title: String, headers: List<String>, rows: List<List<String>>, measure: Measure, day: String, watermark: String = ""): Plan {
        // Columns past MAX_COLS and cells past the shown columns are dropped, and missing cells
        // read as empty through getOrNull.
        val cols = min(headers.size, MAX_COLS)
        val shownRows = rows.take(MAX_ROWS)
        val pad = 16f
        // A column's natural width is the widest of its header (bold 24) and shown cells (26),
        // rounded up, plus 16 px on each side, kept between 96 and 560.
        val natural = (0 until cols).map { col ->
            var digest = measure.width(oneLine(headers[col]), 24f, true)
            for (row in shownRows) digest = max(digest, measure.width(oneLine(row.getOrNull(col)), 26f, false))
            min(max(kotlin.math.ceil(digest.toDouble()).toFloat() + pad * 2, 96f), MAX_COL_WIDTH)
        }
        // Example: natural widths summing to 1200 give 192 + 1200 = 1392 px, inside the 1080 to
        // 1600 range.
        val width = ((MARGIN + PAD) * 2 + natural.sum()).coerceIn(WIDTH.toFloat(), MAX_WIDTH.toFloat())
        // The code line counts all rows and headers given, before the caps.
        val head = headOps(title.ifEmpty { "表格" }, "", "${rows.size} 行 · ${headers.size} 列", measure, width)
        val left = head.left
        val right = head.right
        val widths = columnWidths(natural, right - left)
        val ops = mutableListOf<Op>()
        var y = head.y + 28
        ops.add(Op.Rect(left, y, right - left, 60f, 12f, TABLE_HEAD))
        var x = left
        (0 until cols).forEach { col ->
            val text = fitText(oneLine(headers[col]), widths[col] - pad * 2, 24f, true, measure)
            ops.add(Op.Text(x + pad, y + 39, text, 24f, true, TABLE_HEAD_INK))
            x += widths[col]
        }
        y += 60
        shownRows.forEachIndexed { rowIndex, row ->
            val cells = widths.mapIndexed { col, w ->
                wrapText(oneLine(row.getOrNull(col)), w - pad * 2, 26f, false, measure, maxLines = MAX_CELL_LINES)
            }
            // With MAX_CELL_LINES 2, a row is 64 px or 100 px; with no columns it counts as one
            // line.
            val lines = cells.maxOfOrNull { it.size } ?: 1
            val height = (lines - 1) * 36f + 64f
            // Zebra plates are Rects, so assemble draws them under the watermark.
            if (rowIndex % 2 == 1) ops.add(Op.Rect(left, y, right - left, height, 0f, ZEBRA))
            var cellX = left
            cells.forEachIndexed { col, cell ->
                cell.forEachIndexed { line, text ->
                    if (text.isNotEmpty()) ops.add(Op.Text(cellX + pad, y + 41 + line * 36, text, 26f, false, INK))
                }
                cellX += widths[col]
            }
            y += height
            if (rowIndex < shownRows.size - 1) ops.add(Op.Line(left, y, right, y, LINE))
        }
        // All notes are joined into one line and fitted with an ellipsis.
        val notes = mutableListOf<String>()
        if (rows.size > shownRows.size) notes.add("一共 ${rows.size} 行，这里是前 ${shownRows.size} 行")
        if (headers.size > cols) notes.add("另有 ${headers.size - cols} 列没放进来")
        if (shownRows.isEmpty()) notes.add("这张表还没有内容")
        if (notes.isNotEmpty()) {
            // The divider is drawn only when rows sit above the note.
            if (shownRows.isNotEmpty()) ops.add(Op.Line(left, y, right, y, LINE))
            ops.add(Op.Text(left, y + 48, fitText(notes.joinToString("；"), right - left, 24f, false, measure), 24f, false, MUTED))
            y += 64
        }
        return assemble(head, ops, footOps(y + 22, left, right, day), width, watermark)
    }

    /** Measures the drawn width of a text at a size and weight. */
    fun interface Measure {
        /**
         * Every width used in layout comes from this, so the plan follows whatever metrics it
         * returns.
         */
        fun width(text: String, size: Float, bold: Boolean): Float
    }

    /**
     * Width and height are whole pixels, already rounded up from the float layout.
     */
    data class Plan(val width: Int, val height: Int, val ops: List<Op>)

    /** One labelled value of a house poster; [wide] makes it take a whole row. */
    data class Field(val k: String, val v: String, val wide: Boolean = false)

    /**
     * y is the head's bottom; left and right are the content edges used by the body and the foot.
     */
    private class Frame(val ops: List<Op>, val y: Float, val left: Float, val right: Float)

    /**
     * Draw steps in paint order: Rect has a corner radius r and an optional shadow, Band fills
     * with a gradient from one color to another, Text with right = true is placed relative to x
     * from its end, and Stamp carries the tilt given by stampOps.
     */
    sealed class Op {
        data class Rect(val x: Float, val y: Float, val w: Float, val h: Float, val r: Float, val fill: Int, val shadow: Boolean = false) : Op()
        data class Band(val x: Float, val y: Float, val w: Float, val h: Float, val r: Float, val from: Int, val to: Int) : Op()
        data class Text(val x: Float, val y: Float, val text: String, val size: Float, val bold: Boolean, val color: Int, val right: Boolean = false) : Op()
        data class Line(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val color: Int) : Op()
        data class Logo(val x: Float, val y: Float, val size: Float) : Op()
        data class Stamp(val x: Float, val y: Float, val text: String, val size: Float, val color: Int, val angle: Float) : Op()
    }
}
