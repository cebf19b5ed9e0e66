/*
 * Sorts each line of an agent reply into plain answer, source note, or positive/negative status,
 * and renders the result as styled text. paint joins the blocks from ChatMarkdown.blocks, runs
 * groups the lines by the kind splitLine gives them, and each status run gets a drawn DrawnMark
 * circle ahead of its coloured body, while answer runs go through ChatMarkdown.span. For status
 * lines, splitLine also rewrites the body through normalizeText. The object itself holds only
 * patterns, so calls share no mutable state.
 */
package com.melteno.pvops.agent

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ReplacementSpan
import android.text.style.TypefaceSpan

/**
 * Turns the agent's free-form answers into styled text.
 *
 * Lines that read as a status judgement get a drawn ✓/✗ mark and a status colour; everything
 * else is rendered as ordinary markdown answer text.
 */
object ReplyFace {
    /**
     * ANSWER is ordinary markdown text, NOTE is a line naming where a figure came from, and OK/BAD
     * are positive or negative status lines.
     */
    enum class Kind { ANSWER, NOTE, OK, BAD }

    /**
     * One output block: consecutive ANSWER lines are merged into a single Run, while every other
     * line gets a Run of its own.
     */
    data class Run(val kind: Kind, val text: String)

    private val listLead = Regex("")
    private val lead = Regex("")
    private val boldWrap = Regex("")
    /**
     * Negative status words; splitLine tests these before working, so "不会自动派单", which contains
     * both "不会" and "会自动", is classed BAD.
     */
    private val blocked = Regex("不会|关着|已关闭|未开启|还没|不能|没有打开|未打开|未登录|没登录|掉线|离线|异常|失败|等待|连接中|请重新登录")
    private val working = Regex("会自动|开着|已开启|已登录|已连接|在线|正常")
    /**
     * Anchored at the start, so a topic name only counts when the line opens with it.
     */
    private val named = Regex("""^(华夏惠租|光伏生活|电力小维|PC微信|对话模型|视觉模型|手机和电脑)""")

    /** Collapses the many ways of phrasing a status into one canonical wording. */
    private fun normalizeText(body: String): String {
        /**
         * Text that the pattern does not match as a whole comes back unchanged.
         */
        val m = Regex("").matchEntire(body) ?: return body
        val subject = m.groupValues[1]
        val state = m.groupValues[2].trim().trimEnd(*charArrayOf())
        /**
         * Maps the on/off phrasings of auto-dispatch and auto-review to one wording each, e.g.
         * "自动派单已经打开，有单会自动派" becomes "自动派单已开启"; unmatched states pass through as they are.
         */
        val normalizedState = when {
            Regex("""^自动派单(?:已经)?(?:开启|打开|开着)(?:[，,]?\s*(?:有单)?会自动派(?:单)?)?$""").matches(state) -> "自动派单已开启"
            Regex("""^自动派单(?:已经)?(?:关闭|关掉|关着)(?:[，,]?\s*不会自动派(?:单)?)?$""").matches(state) -> "自动派单已关闭"
            Regex("""^自动审核(?:已经)?(?:开启|打开|开着)(?:[，,]?\s*会自动审(?:核)?)?$""").matches(state) -> "自动审核已开启"
            Regex("""^自动审核(?:已经)?(?:关闭|关掉|关着)(?:[，,]?\s*不会自动审(?:核)?)?$""").matches(state) -> "自动审核已关闭"
            Regex("""^(?:平台)?(?:已经|页面)?已登录$""").matches(state) ||
                Regex("").matches(state) ||
                Regex("""^(?:平台)?(?:还未|还没|尚未|未|没有)登录$""").matches(state) -> ""
            else -> state
        }
        /**
         * Subject and state are joined with no separator between them.
         */
        return "$subject$normalizedState"
    }

    /**
     * Same rules as splitLine, with the body discarded.
     */
    fun kindOf(line: String): Kind = splitLine(line).first

    /**
     * Split a line into (kind, body). A leading ✓/✗ mark decides the kind; otherwise status
     * words in topic-led or short lines do, and anything else stays an answer.
     */
    fun splitLine(line: String): Pair<Kind, String> {
        val raw = line.trim()
        val stripped = raw.replace(listLead, "").trim()
        val mark = stripped.firstOrNull()
        var kind: Kind? = null
        when (mark) {
            '✗', '✕', '×' -> kind = Kind.BAD
            '✓', '✔' -> kind = Kind.OK
        }
        val text = lead
            .replace(stripped, "")
            .replace(boldWrap, "$1")
            .trim()
        // An explicit mark wins over every word-based rule below.
        if (kind != null) return kind to normalizeText(text)
        if (text.startsWith("这份数字来自")) return Kind.NOTE to text
        val topicLed = named.containsMatchIn(text)
        val framed = text.contains('：') || text.contains(':')
        val hasStatus = Regex("已登录|未登录|开着|关着|已开启|已关闭|在线|离线").containsMatchIn(text)
        // A topic-led line must also have a colon (full-width or ASCII) or a status word before it
        // can be a status line.
        if (topicLed && (framed || hasStatus)) {
            if (blocked.containsMatchIn(text)) return Kind.BAD to normalizeText(text)
            if (working.containsMatchIn(text)) return Kind.OK to normalizeText(text)
        }
        // Fallback for short lines: e.g. a 10-character line ending in "关着" becomes BAD, and one
        // ending in "开着" becomes OK; lines over 28 characters stay answers.
        if (text.length <= 28 && Regex("(?:开着|关着|已开启|已关闭|已登录|未登录)$").containsMatchIn(text)) {
            return (if (Regex("(?:关着|已关闭|未登录)$").containsMatchIn(text)) Kind.BAD else Kind.OK) to normalizeText(text)
        }
        // Returns the trimmed raw line rather than the stripped text, so the markdown for
        // ChatMarkdown.span stays intact.
        return Kind.ANSWER to raw
    }

    fun runs(raw: String?): List<Run> {
        val text = raw?.replace("\r\n", "\n") ?: ""
        // Blank lines are dropped, so they never split or pad a run.
        val lines = text.split(*charArrayOf()).filter { it.isNotBlank() }
        // Text with no non-blank line comes back as a single ANSWER run.
        if (lines.isEmpty()) return listOf(Run(Kind.ANSWER, text))
        val out = mutableListOf<Run>()
        for (line in lines) {
            val (kind, body) = splitLine(line)
            val last = out.lastOrNull()
            // Only ANSWER follows ANSWER merges; lines [answer, answer, OK] give two runs.
            if (last != null && last.kind == Kind.ANSWER && kind == Kind.ANSWER) {
                out[out.lastIndex] = last.copy(text = last.text + "\n" + body)
            } else {
                out += Run(kind, body)
            }
        }
        return out
    }

    fun paint(raw: String?, openPath: ((String) -> Unit)? = null): CharSequence {
        val source = ChatMarkdown.blocks(raw).joinToString("\n")
        val parts = runs(source)
        // A reply that is entirely answer text skips the span building and goes straight to
        // markdown.
        if (parts.size == 1 && parts[0].kind == Kind.ANSWER) return ChatMarkdown.span(parts[0].text, openPath)
        val sb = SpannableStringBuilder()
        for ((i, run) in parts.withIndex()) {
            if (i > 0) sb.append('\n')
            if (run.kind == Kind.ANSWER) {
                sb.append(ChatMarkdown.span(run.text, openPath))
                continue
            }
            if (run.kind == Kind.OK || run.kind == Kind.BAD) {
                val markStart = sb.length
                // The object replacement character only carries the DrawnMark span, which draws in
                // its place.
                sb.append('\uFFFC')
                sb.setSpan(DrawnMark(run.kind == Kind.BAD), markStart, markStart + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            val bodyStart = sb.length
            sb.append(run.text)
            val bodyEnd = sb.length
            sb.setSpan(TypefaceSpan("sans-serif"), bodyStart, bodyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The second argument true makes 12 and 15 density-independent pixels.
            sb.setSpan(
                AbsoluteSizeSpan(if (run.kind == Kind.NOTE) 12 else 15, true),
                bodyStart, bodyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            val ink = when (run.kind) {
                Kind.OK -> 0xFF14532D.toInt()
                Kind.BAD -> 0xFF9F1239.toInt()
                Kind.NOTE -> 0xFF8A8A8A.toInt()
                else -> 0xFF111111.toInt()
            }
            sb.setSpan(ForegroundColorSpan(ink), bodyStart, bodyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return sb
    }

    /**
     * Replaces one character with a filled circle that holds a white tick, or a cross when bad is
     * true.
     */
    private class DrawnMark(private val bad: Boolean) : ReplacementSpan() {
        /**
         * Reserves 1.38 times the text size; at a text size of 40 that is 55 pixels, wider than
         * the 41.6-pixel circle, leaving a gap before the body.
         */
        override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
            (paint.textSize * 1.38f).toInt().coerceAtLeast(1)

        override fun draw(
            canvas: Canvas,
            text: CharSequence,
            start: Int,
            end: Int,
            x: Float,
            top: Int,
            y: Int,
            bottom: Int,
            paint: Paint
        ) {
            val glyph = paint.textSize * 1.04f
            // Centres the circle on the midpoint between ascent and descent, measured from the
            // baseline y, so it lines up with the glyphs around it.
            val cy = y + (paint.fontMetrics.ascent + paint.fontMetrics.descent) * 0.5f
            val r = glyph * 0.5f
            val cx = x + r
            val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = if (bad) 0xFFE11D48.toInt() else 0xFF16A34A.toInt()
            }
            canvas.drawCircle(cx, cy, r, fill)
            val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = glyph * 0.06f
                color = if (bad) 0x38FFFFFF else 0x44FFFFFF
            }
            // Pulls the ring in by half its stroke width so the stroke stays inside the filled
            // circle.
            canvas.drawCircle(cx, cy, r - ring.strokeWidth * 0.5f, ring)
            val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
                strokeWidth = glyph * 0.14f
                color = 0xFFFFFFFF.toInt()
            }
            val p = Path()
            if (bad) {
                // The cross arms reach 0.42 of the radius from the centre along each diagonal,
                // keeping the rounded caps inside the circle.
                val d = r * 0.42f
                p.moveTo(cx - d, cy - d); p.lineTo(cx + d, cy + d); canvas.drawPath(p, stroke)
                p.reset(); p.moveTo(cx + d, cy - d); p.lineTo(cx - d, cy + d); canvas.drawPath(p, stroke)
            } else {
                // The tick is one open path through three points: down to the bottom-left corner,
                // then up to the right.
                p.moveTo(cx - r * 0.46f, cy + r * 0.02f)
                p.lineTo(cx - r * 0.12f, cy + r * 0.36f)
                p.lineTo(cx + r * 0.48f, cy - r * 0.34f)
                canvas.drawPath(p, stroke)
            }
        }
    }
}
