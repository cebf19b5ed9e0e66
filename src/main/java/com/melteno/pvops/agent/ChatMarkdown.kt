/*
 * Turns an AI chat reply into display text by two routes. One builds HTML for HtmlCompat
 * (toSpanned, toHtml, renderBlock, inlineHtml). The other builds spans directly and attaches click
 * handlers (span, spanLine, appendPieces, mark). Both routes start from blocks, which trims lines,
 * drops filtered ones and merges bare paths, quote-only lines and unfinished quoted sentences into
 * the previous block. Inside a block, one token regex splits text into emphasis, code, quote and
 * path pieces, and quotes that look like files are treated as paths. plainPreview reuses the HTML
 * route to flatten a reply into one line.
 */
package com.melteno.pvops.agent

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.View
import androidx.core.text.HtmlCompat
import java.net.URLEncoder

/**
 * AI 对话气泡正文：Markdown 样式 + 纯路径/文件名变点击链接。
 *
 * 段落判定走 [ReplyFace]：仅 [ReplyFace.Kind.ANSWER] 行可接续上一块，其余行另起一块。
 */
object ChatMarkdown {

    const val EMPH = ""
    const val LINK = ""
    const val QUOTE = ""

    /** 可点击行触控目标（dp）。 */
    const val TAP_DP = 44

    private const val EMPH_ARGB = 0xFFC87D00.toInt()
    private const val QUOTE_ARGB = 0xFF111111.toInt() // 「引用」：黑粗体

    /** 气泡内文最大可用宽度（px）。 */
    fun bubbleInnerPx(itemPx: Int, density: Float, @Suppress("UNUSED_PARAMETER") mine: Boolean): Int {
        // Subtracts an 8dp margin from the item width, with a 120dp floor; at density 2, itemPx
        // 300 gives 284, while itemPx 100 gives 84 and is raised to 240.
        val wrapPx = (8f * density).toInt()
        return (itemPx - wrapPx).coerceAtLeast((120f * density).toInt())
    }

    // ── 对外入口 ────────────────────────────────────────────────────

    fun toSpanned(raw: String?): Spanned {
        // CRLF is normalized before lone CR, so a Windows line ending becomes one newline rather
        // than two; null input yields an empty builder.
        val s = raw?.replace("\r\n", "\n")?.replace('\r', '\n') ?: return SpannableStringBuilder("")
        if (s.isBlank()) return SpannableStringBuilder("")
        return HtmlCompat.fromHtml(toHtml(s), HtmlCompat.FROM_HTML_MODE_COMPACT)
    }

    /**
     * Blocks that render to an empty string are dropped before the rest are concatenated.
     */
    fun toHtml(raw: String): String =
        blocks(raw).mapNotNull { b -> renderBlock(b).takeIf { it.isNotEmpty() } }.joinToString("")

    fun blocks(raw: String?): List<String> {
        val lines = (raw ?: "").replace("\r\n", "\n").replace('\r', '\n').split(*charArrayOf())
        // Every line is trimmed first, so the regex checks and later merging never see surrounding
        // whitespace.
        val out = lines.map { it.trim() }
        val cleaned = out.filterNot { t ->
            t.isEmpty() || punctOnly.matches(t) || youSaid.matches(t)
        }

        val merged = mutableListOf<StringBuilder>()
        // True while a quote added to the last block left its sentence open, so the next ordinary
        // line is glued onto that block.
        var continueQuote = false
        for (line in cleaned) {
            val path = barePath(line)
            when {
                // A line that is only a path joins the previous block through appendPath and
                // closes any open quote; only when no block exists yet does it start one.
                path != null -> {
                    if (merged.isNotEmpty()) {
                        appendPath(merged.last(), path)
                        continueQuote = false
                        continue
                    }
                    merged.add(StringBuilder(line))
                }
                // Whether the sentence stays open is judged on the block before the quote was
                // appended, not on the quote itself.
                quoteOnly(line) && merged.isNotEmpty() && !startsNewBlock(line) -> {
                    val prevHadSentenceEnd = endsSentence(merged.last())
                    merged.last().append(line)
                    continueQuote = !prevHadSentenceEnd
                }
                // Lines keep joining the open block until the merged text ends a sentence or a
                // line qualifies as a new block.
                continueQuote && merged.isNotEmpty() && !startsNewBlock(line) -> {
                    merged.last().append(line)
                    continueQuote = !endsSentence(merged.last())
                }
                else -> {
                    continueQuote = false
                    merged.add(StringBuilder(line))
                }
            }
        }

        // Blank blocks are removed, so callers may get an empty list.
        return merged.map { it.toString() }.filter { it.isNotBlank() }
    }

    /** Markdown + 路径变点击（气泡主展示）。 */
    fun span(raw: String?, openPath: ((String) -> Unit)?): CharSequence {
        // Blocks are separated by single newlines, with none after the last; no blocks gives an
        // empty builder.
        val pieces = blocks(raw)
        if (pieces.isEmpty()) return SpannableStringBuilder("")
        val out = SpannableStringBuilder()
        for (i in pieces.indices) {
            if (i > 0) out.append('\n')
            out.append(spanLine(pieces[i], openPath))
        }
        return out
    }

    /** 会话列表 / 一行预览：去标记后拍平成一行。 */
    fun plainPreview(raw: String?, max: Int = 80): String {
        // Because this goes through the HTML route, markup is already removed; newlines become
        // spaces, and longer text is cut to its first max characters before the suffix is added.
        val flat = toSpanned(raw).toString().replace('\n', ' ').replace("", "").trim()
        return if (flat.length <= max) flat else flat.take(max) + ""
    }

    // ── 渲染 ────────────────────────────────────────────────────────

    private fun renderBlock(line: String): String {
        // Checks run in a fixed order: heading, numbered item, the prefix cases, then bullet
        // stripping, so a line matching several takes the first.
        val t = line.trim()
        val h = heading.matchEntire(t)
        if (h != null) {
            val body = inlineHtml(h.groupValues[2].trim())
            return "" + body + ""
        }
        val order = numbered.matchEntire(t)
        if (order != null) {
            val num = "" + order.groupValues[1] + order.groupValues[2] + " "
            val body = order.groupValues[3].trim()
            val bodyHtml = inlineHtml(body)
            // The length test uses the raw body before token markup is removed; spanLine applies
            // the same 24-character cut.
            return if (body.length <= 24) {
                "" + num + bodyHtml + ""
            } else {
                "" + num + "" + bodyHtml
            }
        }
        if (t.startsWith("") || t.startsWith("")) {
            val body = t
            return "<font color=\"#07C160\">${inlineHtml(body)}</font>"
        }
        if (t.startsWith("")) {
            return "<font color=\"#C87D00\">${inlineHtml(t)}</font>"
        }
        if (t.startsWith("")) {
            return "" + inlineHtml(t) + ""
        }
        val bullet = stripBullet(t)
        // A line holding only a bullet renders empty, and toHtml then drops it.
        if (bullet.isEmpty()) return ""
        return inlineHtml(bullet)
    }

    private fun spanLine(line: String, openPath: ((String) -> Unit)?): CharSequence {
        val t = line.trim()
        val sb = SpannableStringBuilder()

        // A heading's whole text is bolded after its pieces are added, so inner spans keep their
        // own styling under the bold.
        heading.matchEntire(t)?.let { m ->
            appendPieces(sb, m.groupValues[2].trim(), openPath)
            if (sb.isNotEmpty()) {
                sb.setSpan(StyleSpan(Typeface.BOLD), 0, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return sb
        }

        numbered.matchEntire(t)?.let { m ->
            val num = "" + m.groupValues[1] + m.groupValues[2] + " "
            val body = m.groupValues[3].trim()
            sb.append(num)
            sb.setSpan(StyleSpan(Typeface.BOLD), 0, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val bodyStart = sb.length
            appendPieces(sb, body, openPath)
            // The number is always bold, but the body only when it is at most 24 characters; a
            // 10-character body is bold and a 30-character one is not.
            if (body.length <= 24 && sb.length > bodyStart) {
                sb.setSpan(StyleSpan(Typeface.BOLD), bodyStart, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return sb
        }

        // Zero means no accent, so callers test accent against 0 rather than a nullable value.
        val accent = when {
            t.startsWith("") || t.startsWith("") -> 0xFF07C160.toInt()
            t.startsWith("") -> 0xFFC87D00.toInt()
            else -> 0
        }
        val wantBullet = t.startsWith("")
        // Accent and bullet lines keep their prefix text; other lines pass through stripBullet
        // first.
        val body = if (accent != 0 || wantBullet) t else stripBullet(t)
        if (body.isEmpty()) return sb

        val start = sb.length
        appendPieces(sb, body, openPath)
        if (accent != 0 && sb.length > start) {
            sb.setSpan(ForegroundColorSpan(accent), start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (wantBullet && sb.length > start) {
            sb.setSpan(StyleSpan(Typeface.BOLD), start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return sb
    }

    // ── 行内 token ─────────────────────────────────────────────────

    private fun inlineHtml(raw: String): String {
        val out = StringBuilder()
        // last marks the end of the previous match, so the text between matches is escaped and
        // appended as plain text.
        var last = 0
        for (m in token.findAll(raw)) {
            if (m.range.first > last) out.append(escapeHtml(raw.substring(last, m.range.first)))
            out.append(pieceHtml(m))
            last = m.range.last + 1
        }
        if (last < raw.length) out.append(escapeHtml(raw.substring(last)))
        return out.toString()
    }

    private fun pieceHtml(m: MatchResult): String {
        // The groups map to the token alternatives; precedence is emphasis, then code, then path,
        // then a file-like quote, then a plain quote.
        val md = m.groupValues[1].ifEmpty { m.groupValues[2] }
        val code = m.groupValues[3]
        val quote = m.groupValues[4]
        val path = m.groupValues[5]
        return when {
            md.isNotEmpty() -> "" + escapeHtml(md) + ""
            code.isNotEmpty() -> "<code>${escapeHtml(code)}</code>"
            path.isNotEmpty() -> linkHtml(path, path)
            quote.isNotEmpty() && looksLikeFile(quote) -> linkHtml(quote.trim(), quote.trim())
            quote.isNotEmpty() -> "<b><font color=\"#111111\">${escapeHtml(quote)}</font></b>"
            else -> escapeHtml(m.value)
        }
    }

    private fun linkHtml(path: String, visible: String): String {
        // URLEncoder turns spaces into '+', which is replaced by %20 so the href keeps spaces;
        // backslashes are removed only from the visible text.
        val enc = URLEncoder.encode(path, Charsets.UTF_8.name()).replace("+", "%20")
        val href = "pvfile:$enc"
        return "<a href=\"$href\"><font color=\"#191919\">${escapeHtml(visible).replace("\\", "")}</font></a>"
    }

    /**
     * Mirrors inlineHtml but emits spans, so both routes split tokens the same way.
     */
    private fun appendPieces(sb: SpannableStringBuilder, raw: String, openPath: ((String) -> Unit)?) {
        var last = 0
        for (m in token.findAll(raw)) {
            if (m.range.first > last) sb.append(raw.substring(last, m.range.first))
            val md = m.groupValues[1].ifEmpty { m.groupValues[2] }
            val code = m.groupValues[3]
            val quote = m.groupValues[4]
            val path = m.groupValues[5]
            when {
                md.isNotEmpty() -> mark(sb, md, kind = "emph", path = "", openPath)
                code.isNotEmpty() -> {
                    val s = sb.length
                    sb.append(code)
                    // Code pieces are appended verbatim with a monospace span.
                    sb.setSpan(TypefaceSpan("monospace"), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                path.isNotEmpty() -> mark(sb, path, kind = "path", path = path, openPath)
                quote.isNotEmpty() && looksLikeFile(quote) ->
                    mark(sb, quote.trim(), kind = "file", path = quote.trim(), openPath)
                quote.isNotEmpty() -> mark(sb, quote, kind = "quote", path = "", openPath)
                else -> sb.append(m.value)
            }
            last = m.range.last + 1
        }
        if (last < raw.length) sb.append(raw.substring(last))
    }

    private fun mark(
        sb: SpannableStringBuilder,
        text: String,
        kind: String,
        path: String,
        openPath: ((String) -> Unit)?,
    ) {
        if (text.isEmpty()) return
        val s = sb.length
        // Path and file text is shown without backslashes, but the click span receives the
        // unmodified path.
        sb.append(if (kind == "path" || kind == "file") text.replace("\\", "") else text)
        val e = sb.length
        when (kind) {
            "emph" -> {
                sb.setSpan(StyleSpan(Typeface.BOLD), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.setSpan(RelativeSizeSpan(1.15f), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            "quote" -> {
                sb.setSpan(StyleSpan(Typeface.BOLD), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.setSpan(ForegroundColorSpan(QUOTE_ARGB), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            "path", "file" -> {
                // Without a callback, paths still appear but are not clickable.
                if (openPath != null && path.isNotBlank()) {
                    sb.setSpan(PathClick(path, openPath), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }

    private class PathClick(private val path: String, private val openPath: (String) -> Unit) : ClickableSpan() {
        override fun onClick(widget: View) = openPath(path)
        override fun updateDrawState(ds: TextPaint) {
            // super is not called, so the text keeps its own color and gets no link underline.
            ds.isUnderlineText = false
        }
    }

    // ── 块合并细节 ─────────────────────────────────────────────────

    private fun barePath(line: String): String? {
        val t = line.trim().trimEnd(*charArrayOf())
        // The whole trimmed line must match winPath; a path embedded in a sentence returns null.
        return t.takeIf { winPath.matches(it) }
    }

    private fun quoteOnly(line: String): Boolean {
        val t = line.trim()
        // Requires at least two characters with the quote delimiters at both ends; the index check
        // then admits exactly one opening '「'.
        if (t.length < 2 || !t.startsWith("") || !t.endsWith("")) return false
        // 多段引号（句中引用别人标题）不算独占意群
        return t.indexOf('「') == t.lastIndexOf('「')
    }

    private fun startsNewBlock(line: String): Boolean {
        // Headings and list lines always break the block, whatever ReplyFace says.
        if (heading.matchEntire(line) != null) return true
        if (listLine.containsMatchIn(line)) return true
        // 只有 ANSWER 类的行可接续上一块，其余另起
        return ReplyFace.kindOf(line) != ReplyFace.Kind.ANSWER
    }

    private fun endsSentence(text: CharSequence): Boolean {
        // The last non-whitespace character is checked; empty text never ends a sentence.
        val t = text.trimEnd()
        if (t.isEmpty()) return false
        return t.last() in ""
    }

    private fun appendPath(cur: StringBuilder, path: String) {
        if (path.isEmpty()) return
        val text = cur.toString()
        // A path already at the end of the block is not appended again, so repeated path lines
        // collapse into one.
        if (text.endsWith(path)) return
        val lastPath = winPath.findAll(text).lastOrNull()
        // The text ends with a path when the last winPath match reaches its final character; this
        // chooses a different separator.
        val endsWithPath = lastPath != null && lastPath.range.last == text.lastIndex
        val sep = when {
            text.isEmpty() -> ""
            text.endsWith("") || text.endsWith(":") || text.endsWith("") ||
                text.endsWith(";") -> ""
            endsWithPath -> ""
            else -> ""
        }
        cur.append(sep).append(path)
    }

    private fun stripBullet(t: String): String {
        var s = leadingBullet.replaceFirst(t, "")
        // After leadingBullet is removed, stacked bullet symbols are peeled off one at a time; "·
        // • item" becomes "item".
        while (s.isNotEmpty() && (s[0] == '·' || s[0] == '•' || s[0] == '▪' || s[0] == '◦')) {
            s = s.substring(1).trimStart()
        }
        return s
    }

    // ── 正则 ───────────────────────────────────────────────────────

    private val winPath = Regex(
        "",
    )
    private val fileExt = Regex("")
    private val leadingBullet = Regex("")
    private val punctOnly = Regex("")
    /** 单独一行的「你说：」，直接丢弃。 */
    private val youSaid = Regex("^你说[：:。！？!?\\s]*$")
    private val heading = Regex("")
    private val numbered = Regex("")
    private val listLine = Regex(
        "",
    )
    /**
     * The token pattern embeds winPath's pattern, so inline paths match the same shapes that
     * barePath accepts on whole lines.
     */
    private val token = Regex(
        "" + winPath.pattern + ")",
    )

    private fun looksLikeFile(text: String): Boolean {
        val t = text.trim()
        if (t.isEmpty()) return false
        // A drive-style ":\" or a full winPath match counts at once; otherwise only the extension
        // of the last path segment decides.
        if (t.contains(":\\") || winPath.matches(t)) return true
        return fileExt.containsMatchIn(fileName(t))
    }

    private fun fileName(path: String): String {
        val t = path.trim().trimEnd(*charArrayOf())
        // Both separators are tried, so mixed slashes still yield the last segment; a blank name
        // falls back to the whole trimmed text.
        val name = t.substringAfterLast('\\').substringAfterLast('/').trim()
        return name.ifBlank { t }
    }

    private fun escapeHtml(s: String): String = s
        .replace("&", "")
        .replace("<", "")
        .replace(">", "")
}
