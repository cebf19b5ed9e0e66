/*
 * Shows a local file inside the app, picking a renderer from the extension of the display name.
 * onCreate builds the top bar, adds save and share actions when the path is a real file, and sets
 * a scrollable body under the bar. It then sends the file to one of several routes: image, paged
 * PDF, CSV, xlsx with sheet tabs, docx, a zip listing, or raw text. CSV, xlsx and docx tables all
 * end in paintSheet, which sizes columns from FilePeek.columnSpans and builds each cell with
 * sheetCell. The PDF renderer, its descriptor and the current page index live in fields so the
 * page buttons can reuse them, and onDestroy closes both.
 */
package com.melteno.pvops.agent

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.text.TextPaint
import android.util.TypedValue
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.zip.ZipFile

// 在手机里「看一下」文件，不开外部 App。种类不同，画法不同：
// 图片直接看，PDF 翻页，表格画成行列，文档读正文。
// 文件在的时候顶栏加「保存 / 分享」，都走 WeChatShare。
class FilePeekActivity : ScaledActivity() {
    /**
     * Kept open after showPdf so the page buttons can render more pages, and closed in onDestroy.
     */
    private var pdf: PdfRenderer? = null
    private var pdfFd: ParcelFileDescriptor? = null
    /**
     * Zero-based index of the PDF page on screen, read and changed only by showPdf's paint and its
     * buttons.
     */
    private var page = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val path = intent.getStringExtra("path") ?: ""
        // A blank "name" extra falls back to the file's own name, and this name alone decides the
        // renderer below.
        val name = intent.getStringExtra("name").orEmpty().ifBlank { File(path).name }
        val file = File(path)
        val bar = ChromeFresh.bar(this, name)
        // 文件在才给「保存」「分享」两个入口。
        if (file.isFile) {
            bar.root.addView(TextView(this).apply {
                text = "保存"; textSize = 15f
                setTextColor(SoftUi.color(this@FilePeekActivity, R.color.pv_text))
                gravity = Gravity.CENTER
                setPadding(SoftUi.dp(this@FilePeekActivity, 10), 0, SoftUi.dp(this@FilePeekActivity, 8), 0)
                setOnClickListener {
                    // Any exception from reading the bytes or saving becomes the failure text;
                    // otherwise the text returned by saveToDownloads is toasted.
                    val message = runCatching {
                        WeChatShare.saveToDownloads(applicationContext, name, file.readBytes())
                    }.getOrElse { "保存失败" }
                    Toast.makeText(this@FilePeekActivity, message, Toast.LENGTH_SHORT).show()
                }
            })
            //「分享」拉系统分享面板；返回「请选择分享到的应用」时不再弹提示。
            bar.root.addView(TextView(this).apply {
                text = "分享"; textSize = 15f; setTypeface(typeface, Typeface.BOLD)
                setTextColor(SoftUi.color(this@FilePeekActivity, R.color.pv_primary))
                gravity = Gravity.CENTER
                setPadding(SoftUi.dp(this@FilePeekActivity, 8), 0, SoftUi.dp(this@FilePeekActivity, 10), 0)
                setOnClickListener {
                    val message = runCatching {
                        WeChatShare.openShareSheet(this@FilePeekActivity, name, file.readBytes())
                    }.getOrElse { "分享失败" }
                    if (message != "请选择分享到的应用") {
                        Toast.makeText(this@FilePeekActivity, message, Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // 正文垫一层 ScrollView，占满顶栏下面的高度，可以上下滚。
        val scroll = ScrollView(this).apply { addView(body, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) }
        // This local layout shadows the page-index field, which is why the PDF code reaches the
        // field through this@FilePeekActivity.
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        SoftUi.applyPage(page)
        page.addView(bar.root)
        page.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(page)
        // The content view is already set, so the missing-file note appears under the bar, and the
        // return skips the type dispatch.
        if (!file.isFile) { body.addView(note("文件不在了")); return }
        // The extension is taken from the name, not the path, and lowercased, so "Q3.XLSX" picks
        // showSheet; a name without a dot gives "" and falls to the raw-text branch, capped at
        // 200,000 characters.
        when (name.substringAfterLast('.', "").lowercase()) {
            "png", "jpg", "jpeg", "gif", "webp" -> showImage(body, file)
            "pdf" -> showPdf(body, file)
            "csv" -> showCsv(body, file)
            "xlsx", "xlsm" -> showSheet(body, file)
            "docx" -> showDoc(body, file)
            "zip" -> body.addView(note(try { zipText(file) } catch (_: Exception) { "这份压缩包打不开" }))
            else -> body.addView(note(file.readText().take(200_000)))
        }
    }

    /**
     * The page renderer is closed before the descriptor it reads from.
     */
    override fun onDestroy() { pdf?.close(); pdfFd?.close(); super.onDestroy() }

    /**
     * Every message and fallback in this screen goes through here, so a blank result still shows
     * the empty-file notice.
     */
    private fun note(text: String) = TextView(this).apply {
        this.text = text.ifBlank { "这份材料是空的" }; textSize = 14f
        setTextColor(SoftUi.color(this@FilePeekActivity, R.color.pv_text))
        setPadding(SoftUi.dp(this@FilePeekActivity, 16), SoftUi.dp(this@FilePeekActivity, 12),
            SoftUi.dp(this@FilePeekActivity, 16), SoftUi.dp(this@FilePeekActivity, 16))
    }

    private fun showImage(body: LinearLayout, file: File) {
        // A file BitmapFactory cannot decode yields null, leaving an empty image view with no
        // message.
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        body.addView(ImageView(this).apply {
            setImageBitmap(bitmap); adjustViewBounds = true
        })
    }

    private fun showPdf(body: LinearLayout, file: File) {
        try {
            // If the descriptor fails to open or the renderer rejects the file, only the note is
            // shown and no page controls are built.
            pdfFd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            pdf = PdfRenderer(pdfFd!!)
        } catch (_: Exception) {
            body.addView(note("这份 PDF 打不开")); return
        }
        val image = ImageView(this).apply { adjustViewBounds = true }
        val count = TextView(this)
        // Renders the current page into a new bitmap at the page's own size, with 1 as a floor for
        // a zero dimension. The page is closed before paint returns, because PdfRenderer allows
        // only one open page at a time.
        fun paint() {
            val renderer = pdf ?: return
            val page = renderer.openPage(this.page)
            val bitmap = Bitmap.createBitmap(page.width.coerceAtLeast(1),
                page.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            page.close(); image.setImageBitmap(bitmap)
            // Shown one-based, for example "1 / 12" for the first page.
            count.text = "${this.page + 1} / ${renderer.pageCount}"
        }
        body.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(SoftUi.actionBtn(this@FilePeekActivity, "上一页", fill = false) {
                // Both buttons keep the index within 0..pageCount-1; with 3 pages, "next" on index
                // 2 does nothing and no repaint happens.
                if (this@FilePeekActivity.page > 0) { this@FilePeekActivity.page--; paint() }
            })
            // -2 is WRAP_CONTENT, and weight 1 lets the counter take the width between the two
            // buttons.
            addView(count, LinearLayout.LayoutParams(0, -2, 1f))
            addView(SoftUi.actionBtn(this@FilePeekActivity, "下一页", fill = false) {
                if (this@FilePeekActivity.page + 1 < (pdf?.pageCount ?: 0)) { this@FilePeekActivity.page++; paint() }
            })
        })
        body.addView(image)
        // The first paint shows page 0.
        paint()
    }

    private fun showCsv(body: LinearLayout, file: File) {
        val grid = try { FilePeek.readCsv(file) } catch (_: Exception) {
            body.addView(note("这份表格打不开")); return
        }
        paintSheet(body, grid)
    }

    // docx 有表格就按表画，一张表都读不出来再退成纯文字。
    private fun showDoc(body: LinearLayout, file: File) {
        // A failed table read counts as having no tables, so the document falls back to plain text
        // instead of an error.
        val tables = try { FilePeek.readDocxTables(file) } catch (_: Exception) { emptyList() }
        if (tables.isEmpty()) {
            body.addView(note(try { docxText(file) } catch (_: Exception) { "这份文档打不开" })); return
        }
        // Each table is passed through FilePeek.padSheet and drawn one after another in the same
        // body.
        tables.forEach { paintSheet(body, FilePeek.padSheet(it)) }
    }

    // xlsx 多工作表：横排标签，点哪个切哪个。单表不搞这套。
    private fun showSheet(body: LinearLayout, file: File) {
        val sheets = FilePeek.readXlsxSheets(file)
        // 单表直接画，不摆标签。
        if (sheets.size <= 1) {
            val grid = try {
                // With no sheet listed, the conventional first-sheet path inside the package is
                // tried.
                FilePeek.readXlsx(file, sheets.firstOrNull()?.path ?: "xl/worksheets/sheet1.xml")
            } catch (_: Exception) {
                body.addView(note("这份表格打不开")); return
            }
            paintSheet(body, grid); return
        }
        val bar = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false }
        val tabs = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(SoftUi.dp(this@FilePeekActivity, 10), SoftUi.dp(this@FilePeekActivity, 8),
                SoftUi.dp(this@FilePeekActivity, 10), SoftUi.dp(this@FilePeekActivity, 6))
        }
        val grid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val tabViews = ArrayList<TextView>()
        // Restyles every tab so only tab i is highlighted, then clears the grid and paints sheet i
        // into it. A sheet that fails to read leaves its own note in the grid and does not touch
        // the other tabs.
        fun show(i: Int) {
            fun tone(color: Int) = SoftUi.color(this, color)
            tabViews.forEachIndexed { idx, view ->
                val on = idx == i
                view.setTextColor(if (on) Color.WHITE else tone(R.color.pv_text))
                view.background = GradientDrawable().apply {
                    cornerRadius = SoftUi.dp(this@FilePeekActivity, 16).toFloat()
                    setColor(if (on) tone(R.color.pv_primary) else 0x1A64748B)
                }
            }
            grid.removeAllViews()
            paintSheet(grid, try { FilePeek.readXlsx(file, sheets[i].path) } catch (_: Exception) {
                grid.addView(note("这张工作表打不开")); return
            })
        }
        sheets.forEachIndexed { i, sheet ->
            val tab = TextView(this).apply {
                text = sheet.name; textSize = 13f
                setPadding(SoftUi.dp(this@FilePeekActivity, 12), SoftUi.dp(this@FilePeekActivity, 6),
                    SoftUi.dp(this@FilePeekActivity, 12), SoftUi.dp(this@FilePeekActivity, 6))
                setOnClickListener { show(i) }
            }
            tabViews.add(tab)
            tabs.addView(tab, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = SoftUi.dp(this@FilePeekActivity, 8)
            })
        }
        // show(0) selects and paints the first sheet when the tabs first appear.
        bar.addView(tabs); body.addView(bar); body.addView(grid); show(0)
    }

    // 画一张表。第一行只有一格有字、第二行有好几格时，第一行当说明单独成行，
    // 下面的行才画成表；格子按内容算宽度。
    private fun paintSheet(body: LinearLayout, grid: FilePeek.SheetGrid) {
        if (grid.rows.isEmpty()) { body.addView(note("这张表是空的")); return }
        var rows = grid.rows
        // Example: row 0 ["Q1 summary", "", ""] over row 1 ["Name", "Age", "City"] makes "Q1
        // summary" a title note and drops row 0. If row 1 had only one filled cell, row 0 would
        // stay in the table.
        val title = rows.first().filter { it.isNotBlank() }.singleOrNull()
            ?.takeIf { rows.size > 1 && (rows.getOrNull(1)?.count { c -> c.isNotBlank() } ?: 0) > 1 }
        if (title != null) { body.addView(note(title)); rows = rows.drop(1) }
        // The column count is the longest row's length, with a floor of 1, so ragged rows still
        // line up.
        val cols = rows.maxOf { it.size }.coerceAtLeast(1)
        // 表头粗体——粗体文字比常规宽，按粗体量才能让列宽放得下字，不从中间断掉。
        val spans = FilePeek.columnSpans(rows, cols)
        val measure = TextPaint().apply {
            textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 13f, resources.displayMetrics)
            typeface = Typeface.DEFAULT_BOLD
        }
        // The unit width is one bold "0" at 13sp; a column spanning 6 units with charW 20px gets
        // 6*20 plus 16dp of padding.
        val charW = measure.measureText("0").toInt().coerceAtLeast(1)
        val pad = SoftUi.dp(this, 16)
        val scroll = HorizontalScrollView(this)
        val table = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        rows.forEach { row ->
            val line = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            // FilePeek.headerRow decides per row whether its cells are bold and tinted.
            val head = FilePeek.headerRow(row)
            for (c in 0 until cols) {
                // Rows shorter than cols are padded with blank cells, so every line has the same
                // number of cells and borders.
                val cell = if (c in row.indices) row[c] else ""
                line.addView(sheetCell(cell, head, spans[c] * charW + pad))
            }
            table.addView(line)
        }
        scroll.addView(table); body.addView(scroll)
        // grid.more counts rows the reader left out, and the note sends the user to the share
        // button to see them.
        if (grid.more > 0) body.addView(note("还有 ${grid.more} 行没画出来。点右上角分享，用表格软件看全部。"))
    }

    private fun sheetCell(text: String, header: Boolean, widthPx: Int) = TextView(this).apply {
        this.text = text; textSize = 13f
        // In night mode every cell is white text on black with a grey border, whatever the header
        // flag.
        val night = PhoneTheme.isNight(this@FilePeekActivity)
        setTextColor(if (night) Color.WHITE else SoftUi.color(this@FilePeekActivity, R.color.pv_text))
        if (header) setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        setPadding(SoftUi.dp(this@FilePeekActivity, 8), SoftUi.dp(this@FilePeekActivity, 6),
            SoftUi.dp(this@FilePeekActivity, 8), SoftUi.dp(this@FilePeekActivity, 6))
        layoutParams = LinearLayout.LayoutParams(widthPx, -2)
        background = GradientDrawable().apply {
            setColor(if (night) 0xFF000000.toInt() else if (header) 0xFFE7EEF8.toInt() else 0xFFFFFFFF.toInt())
            setStroke(1, if (night) 0xFF666666.toInt() else 0xFFD0D5DD.toInt())
        }
        // 锁住底色：系统强制深色时不再反色。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }
    }

    /**
     * Reads only the main body XML, turns paragraph ends into newlines, strips every tag and keeps
     * 200,000 characters. The early return leaves docxText itself, because use is inline.
     */
    private fun docxText(file: File): String = ZipFile(file).use { zip ->
        val entry = zip.getEntry("word/document.xml") ?: return "这份文档没有正文"
        zip.getInputStream(entry).bufferedReader().readText()
            .replace("</w:p>", "\n").replace(Regex("<[^>]+>"), "").take(200_000)
            .ifBlank { "这份文档是空的" }
    }

    // 只列内容，不把里面的东西当文件解开。
    private fun zipText(file: File) = ZipFile(file).use { zip ->
        zip.entries().toList().take(80).joinToString("\n") { it.name }
    }
}
