/*
 * Decides by file extension whether FilePeekActivity can preview a file, builds the Intent that
 * opens it, and turns csv, xlsx and docx contents into grids of strings. The xlsx and docx files
 * are opened as zip archives, and their XML parts are scanned with regular expressions instead of
 * an XML parser. readXlsxSheets lists sheet paths for readXlsx, which loads the shared strings and
 * hands the sheet XML to cellsOf. Both cellsOf and readCsv end in padSheet, so callers get at most
 * SHEET_ROWS rows of exactly SHEET_COLS cells plus a count of dropped rows. columnSpans and
 * headerRow help lay out that grid.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.content.Intent
import java.io.File
import java.util.zip.ZipFile

/**
 * 文件预览：按扩展名判断能否由 FilePeekActivity 预览，
 * 并读取 xlsx / csv / docx 的表格内容。
 */
object FilePeek {

    /**
     * handles looks up the lowercased text after the last dot, or an empty string when the name
     * has no dot.
     */
    private val ACTIVITY_EXT = setOf(
        "png", "jpg", "jpeg", "", "gif", "pdf", "txt", "", "csv",
        "", "", "", "zip",
    )

    /** 电子表格预览的最大行数。 */
    const val SHEET_ROWS = 80

    /** 电子表格预览的列数。 */
    const val SHEET_COLS = 16

    /** 扩展名在可预览列表内则返回 true。 */
    fun handles(name: String): Boolean = name.substringAfterLast('.', "").lowercase() in ACTIVITY_EXT

    /** 预览活动启动意图。 */
    fun intent(context: Context, file: File, name: String): Intent =
        Intent(context, FilePeekActivity::class.java)
            .putExtra(EXTRA_PATH, file.absolutePath)
            .putExtra(EXTRA_NAME, name)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    // ── 电子表格（xlsx = sharedStrings + sheet 单元格，用正则解析） ──
    private val rowXml = Regex("(?s)<row\\b([^>]*)>(.*?)</row>")
    /**
     * cellsOf reads group 1 of a cell match as its attribute text and group 2 as its body.
     */
    private val cellXml = Regex("")
    /**
     * attrs pairs group 1 with group 2 for every match, and a repeated attribute name keeps its
     * last value.
     */
    private val attrXml = Regex("")
    private val textXml = Regex("")
    private val valueXml = Regex("")
    private val sharedXml = Regex("")
    /**
     * The optional slash lets self-closing tags match, and group 1 holds only the attribute text.
     */
    private val sheetTagXml = Regex("<sheet\\b([^>]*)/?>")
    private val relTagXml = Regex("<Relationship\\b([^>]*)/?>")
    private val decEntity = Regex("")
    private val hexEntity = Regex("")

    /** 多 sheet 拆页：name 来自 xl/workbook.xml 的 <sheet>·path 为该 sheet 在压缩包内的路径。 */
    data class SheetEntry(val name: String, val path: String)

    /** 列出工作簿内各 sheet：rId→路径走 xl/_rels/workbook.xml.rels，找不到则按序号取 sheetN.xml；出错返回空列表。 */
    fun readXlsxSheets(file: File): List<SheetEntry> = runCatching {
        // runCatching wraps all the reading, so a missing or corrupt archive or any parse error
        // gives an empty list instead of an exception.
        ZipFile(file).use { zf ->
            val rels = HashMap<String, String>()
            // The first pass maps relationship ids to targets, skipping entries where either value
            // is blank.
            zf.getEntry("xl/_rels/workbook.xml.rels")?.let { e ->
                val text = zf.getInputStream(e).reader().readText()
                relTagXml.findAll(text).forEach { m ->
                    val a = attrs(m.groupValues[1])
                    val id = a[""].orEmpty()
                    var target = a["Target"].orEmpty().trimStart(*charArrayOf())
                    if (id.isNotBlank() && target.isNotBlank()) {
                        if (!target.startsWith("")) target = "" + target
                        rels[id] = target
                    }
                }
            }
            val out = mutableListOf<SheetEntry>()
            zf.getEntry("xl/workbook.xml")?.let { e ->
                val text = zf.getInputStream(e).reader().readText()
                var sheetNum = 1
                // sheetNum counts every sheet tag, including ones dropped later, so the fallback
                // path follows document order; a third tag with no rels entry becomes
                // xl/worksheets/sheet3.xml.
                sheetTagXml.findAll(text).forEach { m ->
                    val a = attrs(m.groupValues[1])
                    val nm = unescape(a["name"].orEmpty()).ifBlank { "" + sheetNum }
                    val rId = a[""].orEmpty().ifBlank { a[""].orEmpty() }
                    val r = rels[rId]
                        ?: ("xl/worksheets/sheet" + sheetNum + ".xml")
                    // A sheet is listed only if its resolved path exists in the archive.
                    if (zf.getEntry(r) != null) out.add(SheetEntry(nm, r))
                    sheetNum++
                }
            }
            // When no tag produced a usable sheet, sheet1.xml is still offered if it exists.
            if (out.isEmpty() && zf.getEntry("xl/worksheets/sheet1.xml") != null)
                out.add(SheetEntry("", "xl/worksheets/sheet1.xml"))
            out
        }
    }.getOrElse { emptyList() }

    /** 表格行数据 + 被截去的行数 more。 */
    data class SheetGrid(val rows: List<List<String>>, val more: Int)

    fun unescape(text: String): String {
        // 数字字符引用 → 字符；超出 Unicode 范围或解析失败时保留原文。
        fun codePoint(s: String, radix: Int): String? =
            s.toIntOrNull(radix)?.takeIf { it in 1 until 0x110000 }?.let { String(Character.toChars(it)) }
        /**
         * Hex references are converted before decimal ones, and Character.toChars turns code
         * points above U+FFFF into a surrogate pair.
         */
        val out = hexEntity.replace(text) { mm -> codePoint(mm.groupValues[1], 16) ?: mm.value }
        return decEntity.replace(out) { mm -> codePoint(mm.groupValues[1], 10) ?: mm.value }
            .replace("", "<").replace("", ">")
            .replace("&quot;", "\"").replace("&apos;", "'").replace("", "&")
    }

    private fun attrs(raw: String): Map<String, String> = attrXml.findAll(raw).associate {
        it.groupValues[1] to it.groupValues[2]
    }

    /** "AB10" → 列号 27（前缀字母按 26 进制折算，从 0 起）。 */
    private fun columnIndex(ref: String): Int {
        // Reading stops at the first non-letter, and the letters count in base 26 with A as 1:
        // "AB" gives 1*26+2 = 28, returned as 27. With no leading letters the result is -1, and
        // cellsOf then places the cell by position.
        val letters = ref.takeWhile { it.isLetter() }.uppercase()
        if (letters.isEmpty()) return -1
        var n = 0
        for (c in letters) n = n * 26 + (c - 'A' + 1)
        return n - 1
    }

    /**
     * With 5 rows the grid has 24 rows and more is unchanged; with 100 rows it keeps 80 rows and
     * more grows by 20. Cells past SHEET_COLS are cut.
     */
    fun padSheet(rows: List<List<String>>, more: Int = 0): SheetGrid {
        // 行数取 24..SHEET_ROWS，每行补满 SHEET_COLS 列。
        val want = rows.size.coerceAtLeast(24).coerceAtMost(SHEET_ROWS)
        val padded = (0 until want).map { r ->
            val line = rows.getOrElse(r) { emptyList() }
            (0 until SHEET_COLS).map { c -> line.getOrElse(c) { "" } }
        }
        // 截去的行数累加到 more。
        val trimmed = (rows.size - SHEET_ROWS).coerceAtLeast(0)
        return SheetGrid(padded, more + trimmed)
    }

    /** CSV 一行→列（引号内逗号、双引号转义）。 */
    fun splitCsvLine(line: String): List<String> {
        // A doubled quote inside quotes adds one literal quote, and any other quote switches inQ
        // and is dropped, so a,"b,""c""" splits into a and b,"c".
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var inQ = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                c == '"' -> if (inQ && i + 1 < line.length && line[i + 1] == '"') { cur.append('"'); i++ } else inQ = !inQ
                c == ',' && !inQ -> { out += cur.toString(); cur.setLength(0) }
                else -> cur.append(c)
            }
            i++
        }
        // The last field is always appended, so an empty line gives one empty field and a trailing
        // comma gives a trailing empty field.
        out += cur.toString()
        if (out.isNotEmpty()) out[0] = out[0].trimStart(*charArrayOf())
        return out
    }

    fun readCsv(file: File): SheetGrid {
        // The whole file is read, but only SHEET_ROWS lines are split, so padSheet trims nothing
        // and more stays 0 even for longer files.
        val rows = file.readLines().take(SHEET_ROWS).map { splitCsvLine(it) }
        return padSheet(rows)
    }

    /** 读取 docx 中各表格的单元格文本，空表格跳过。 */
    fun readDocxTables(file: File): List<List<List<String>>> = ZipFile(file).use { zf ->
        val doc = zf.getEntry("word/document.xml") ?: return emptyList()
        // This read is not wrapped in runCatching, so zip and IO errors reach the caller. Each
        // cell is its text runs joined and then unescaped.
        val xml = zf.getInputStream(doc).bufferedReader().readText()
        tblXml.findAll(xml).map { tm ->
            trXml.findAll(tm.groupValues[1]).map { tr ->
                tcXml.findAll(tr.groupValues[1]).map { tc ->
                    unescape(wtXml.findAll(tc.groupValues[1]).joinToString("") { it.groupValues[1] })
                }.toList()
            }.toList()
        }.filter { it.isNotEmpty() }.toList()
    }

    /**
     * These values are set when the object initializes, before any method runs, so their place
     * after readDocxTables has no effect.
     */
    private val tblXml = Regex("")
    private val trXml = Regex("")
    private val tcXml = Regex("")
    private val wtXml = Regex("")

    /** 读指定 sheet 路径（默认 sheet1.xml），找不到时退回 sheet1.xml。 */
    fun readXlsx(file: File, sheetPath: String = "xl/worksheets/sheet1.xml"): SheetGrid = ZipFile(file).use { zf ->
        val shared = mutableListOf<String>()
        // Shared strings are kept in document order so that a cell's numeric index selects its
        // entry, and rich-text runs are joined into one string.
        zf.getEntry("xl/sharedStrings.xml")?.let { e ->
            val text = zf.getInputStream(e).reader().readText()
            sharedXml.findAll(text).forEach { m ->
                val raw = textXml.findAll(m.groupValues[1]).joinToString("") { it.groupValues[1] }
                shared.add(unescape(raw))
            }
        }
        // If neither the requested sheet nor sheet1.xml exists, the result is an empty 24-row
        // grid.
        val sheet = zf.getEntry(sheetPath) ?: zf.getEntry("xl/worksheets/sheet1.xml")
            ?: return padSheet(emptyList())
        val xml = zf.getInputStream(sheet).reader().readText()
        cellsOf(xml, shared)
    }

    private fun cellsOf(xml: String, shared: List<String>): SheetGrid {
        // 行号→单元格列表；按单元格引用定列，超出 SHEET_COLS 的列丢弃。
        val rows = HashMap<Int, ArrayList<String>>()
        var maxRow = -1
        rowXml.findAll(xml).forEach { rm ->
            val rIdx = attrs(rm.groupValues[1])[""]?.toIntOrNull()?.let { it - 1 } ?: (maxRow + 1)
            if (rIdx < 0) return@forEach
            val cellList = ArrayList<String>()
            var colIdx = 0
            cellXml.findAll(rm.groupValues[2]).forEach { cm ->
                val a = attrs(cm.groupValues[1])
                val ref = a[""].orEmpty()
                // A cell without a usable reference goes right after the previous cell.
                var c = columnIndex(ref)
                if (c < 0) c = colIdx
                // A dropped wide cell does not advance colIdx.
                if (c >= SHEET_COLS) return@forEach
                val t = a[""].orEmpty()
                val body = cm.groupValues[2]
                // The first branch treats the value as a shared-string index, and an out-of-range
                // index gives an empty string.
                val value = when (t) {
                    "" -> valueXml.find(body)?.groupValues?.get(1)?.toIntOrNull()
                        ?.let { idx -> shared.getOrElse(idx) { "" } } ?: ""
                    "inlineStr" -> unescape(textXml.findAll(body).joinToString("") { it.groupValues[1] })
                    else -> unescape(valueXml.find(body)?.groupValues?.get(1) ?: "")
                }
                // Skipped columns are filled with empty strings, and a cell whose column is
                // already filled replaces it: references A1 then C1 give a, empty, c.
                while (cellList.size < c) cellList.add("")
                if (cellList.size == c) cellList.add(value) else cellList[c] = value
                colIdx = c + 1
            }
            // When row numbers repeat, the later row replaces the earlier one.
            rows[rIdx] = cellList
            if (rIdx > maxRow) maxRow = rIdx
        }
        // 总行数取已知最大行号+1，只取前 SHEET_ROWS 行。
        val total = (maxRow + 1).coerceAtLeast(0)
        // Row numbers that never appeared become empty rows. With a highest row of 120, total is
        // 120, 80 rows are kept and more is 40.
        val ordered = (0 until total.coerceAtMost(SHEET_ROWS)).map { rows[it].orEmpty() }
        // padSheet 补满空位；more = 总行数 − SHEET_ROWS。
        return padSheet(ordered, (total - SHEET_ROWS).coerceAtLeast(0))
    }

    /**
     * These are the keys under which intent stores the absolute path and the display name.
     */
    const val EXTRA_PATH = "path"
    const val EXTRA_NAME = "name"

    /** 每列显示宽度（字符单位：≤U+00FF 算 1、其余算 2；下限 6、上限 20）。 */
    fun columnSpans(rows: List<List<String>>, cols: Int): IntArray {
        // Width is counted per UTF-16 unit, so a character outside the BMP counts 4. For example,
        // "总计" measures 4 and is raised to 6.
        fun dw(s: String) = s.fold(0) { a, c -> a + if (c.code <= 0xFF) 1 else 2 }
        return IntArray(cols) { c -> (rows.maxOfOrNull { r -> dw(r.getOrElse(c) { "" }) } ?: 0).coerceAtLeast(6).coerceAtMost(20) }
    }
    /** 首行判表头:≥2 个非空格·每格 ≤8 字、含非 ASCII 字符、数字少于 2 个 */
    fun headerRow(line: List<String>): Boolean {
        // Blank cells are ignored. A row of 名称 and 数量 passes, while one containing "ID" fails
        // because it has no non-ASCII character.
        val cells = line.filter { it.isNotBlank() }
        if (cells.size < 2) return false
        return cells.all { it.length <= 8 && it.any { ch -> ch.code > 0x7F } && it.count(Char::isDigit) < 2 }
    }
}
