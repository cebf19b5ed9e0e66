/*
 * Turns a server JSON response about a document template into native Android views inside a
 * caller-supplied LinearLayout, and separately downloads a sample file into the cache and opens it
 * in a viewer activity. The entry point paint clears the host and tries each way of drawing in a
 * fixed order: a sim_preview block by kind, then page images with coloured boxes laid over them,
 * then a paper paragraph flow, then page titles, then one or more tables with chip switching, and
 * finally highlighted plain text. The first way whose data is present wins and returns. toneBg and
 * toneFg give every sim renderer the same palette per tone, and slot and calc strings are
 * highlighted in pink and blue wherever text is drawn. The object keeps no state of its own; the
 * sheet-switch closures and the overlay's frame tag carry what must survive between layout passes
 * and clicks.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * 生成预览（纯原生 Android View，不走 WebView）：
 * - PDF 模板：服务端渲染成图，原生 ImageView 显示，标色用原生 View 叠在图上
 * - Excel 表：原生 View 表格 + HorizontalScrollView，列宽按字体度量
 */
object TemplateSheetUi {

    /**
     * 下载示例文件到缓存目录 tpl_sim，再用 FilePeek 打开。
     */
    fun openNativeSample(ctx: Context, scope: CoroutineScope, url: String, fileName: String) {
        // A blank url returns with no toast, so the caller gets no feedback in that case.
        if (url.isBlank()) return
        Toast.makeText(ctx, "正在打开原生预览…", Toast.LENGTH_SHORT).show()
        // Only the download and the file write are moved to Dispatchers.IO. The toasts and
        // startActivity run in the scope's own context, so the scope has to be one that may touch
        // the UI.
        scope.launch {
            val bytes = withContext(Dispatchers.IO) { ApiClient.downloadPvAgentFile(ctx, url) }
            // A null result and a zero-length result are treated the same: nothing is written to
            // the cache.
            if (bytes == null || bytes.isEmpty()) {
                Toast.makeText(ctx, "示例文件暂未获取到，请检查电脑连接", Toast.LENGTH_SHORT).show()
                return@launch
            }
            val f = withContext(Dispatchers.IO) {
                // The result of mkdirs is ignored, so an existing tpl_sim folder is simply reused.
                val dir = File(ctx.cacheDir, "tpl_sim").apply { mkdirs() }
                // Characters that are illegal in file names become underscores, so "a/b:c.pdf"
                // turns into "a_b_c.pdf". A later sample with the same name overwrites the cached
                // copy.
                val safe = fileName.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "sample.pdf" }
                File(dir, safe).apply { writeBytes(bytes) }
            }
            // The viewer title is the caller's unsanitised fileName, and only a blank name falls
            // back to the cached file's name.
            ctx.startActivity(FilePeek.intent(ctx, f, fileName.ifBlank { f.name }))
        }
    }

    /** 在 host 里画出预览；支持多 Sheet（chip 切换）；返回是否画出真实内容 */
    fun paint(
        ctx: Context,
        host: LinearLayout,
        res: JSONObject?,
        title: String,
        onOpenNativeFile: ((String, String) -> Unit)? = null,
    ): Boolean {
        // Clearing first means calling paint again replaces the old preview instead of stacking a
        // second one under it.
        host.removeAllViews()
        // The failure path is taken only when res is null, or when ok is false and there is
        // neither a grid nor non-blank text. For example, {"ok":false,"hint":"x"} shows "x" and
        // returns false, while {"ok":false,"grid":[...]} still goes on to draw.
        if (res == null || (!res.optBoolean("ok") && res.optJSONArray("grid") == null
                && res.optString("text").isBlank())) {
            val msg = res?.optString("hint").orEmpty().ifBlank { "这份模板没有打开。下拉再试。" }
            host.addView(note(ctx, msg))
            return false
        }
        // From here res is known to be non-null. The header line prefers the server's file_name
        // over the caller's title.
        val fileName = res.optString("file_name").ifBlank { title }
        host.addView(TextView(ctx).apply {
            text = fileName
            textSize = 13f
            setTextColor(SoftUi.color(ctx, R.color.pv_muted))
            setPadding(0, 0, 0, SoftUi.dp(ctx, 8))
        })
        // 模拟预览：按 kind 分发对应可视化渲染器（PDF 批量 / Excel / Word）。
        val sim = res.optJSONObject("sim_preview")
        // Each known kind returns true right away, so none of the later branches draw. An unknown
        // or missing kind falls through to the normal preview.
        if (sim != null) {
            when (sim.optString("kind")) {
                "pdf_batch" -> { paintPdfBatchSim(ctx, host, sim, onOpenNativeFile); return true }
                "excel" -> { paintExcelSim(ctx, host, sim, onOpenNativeFile); return true }
                "word" -> { paintWordSim(ctx, host, sim, onOpenNativeFile); return true }
            }
        }
        // PDF 模板：服务端渲染成图，原生显示图 + 标色用原生 View 叠在图上
        val sheets = res.optJSONArray("sheets")
        // Image mode needs both a sheets array and at least one data-URL image. Sheets that only
        // carry grids fall through to pagesOf further down.
        val images = pageImages(res)
        if (sheets != null && images.isNotEmpty()) {
            host.addView(legend(ctx))
            for (i in 0 until sheets.length()) {
                val sheet = sheets.optJSONObject(i) ?: continue
                val img = sheet.optString("image")
                // Sheets without a data-URL image are skipped in this mode, so in a response that
                // mixes both kinds only the image sheets appear.
                if (img.startsWith("data:image")) {
                    host.addView(paperShot(ctx, img, sheet.optJSONArray("lines"), res))
                }
            }
            return true
        }
        // 有 paper 段落流时按排版信息画
        val paper = res.optJSONArray("paper")
        // The paper flow is used only when it has at least one entry. An empty array falls through
        // to the next branch.
        if (paper != null && paper.length() > 0) {
            paintPaper(ctx, host, res, paper)
            return true
        }
        // 原生画每页标题与副标题
        val pdfPages = res.optJSONArray("pages")
        // The first element must be a JSON object, so a pages array of plain strings skips this
        // branch. Later elements that are not objects are skipped one by one.
        if (pdfPages != null && pdfPages.length() > 0 && pdfPages.optJSONObject(0) != null) {
            val page = paperBox(ctx)
            for (i in 0 until pdfPages.length()) {
                val p = pdfPages.optJSONObject(i) ?: continue
                page.addView(lineView(ctx, p.optString("title"), 18f, true, "center", null, null))
                val sub = p.optString("sub")
                if (sub.isNotBlank()) page.addView(lineView(ctx, sub, 12f, false, "left", null, null))
            }
            host.addView(page)
            return true
        }
        // 其余归一成"表格列表"画（Excel 带 Sheet 切换）
        host.addView(legend(ctx))
        val pages = pagesOf(res)
        if (pages.isNotEmpty()) {
            // The tables get their own container so that a chip click clears and redraws only that
            // container, leaving the file-name header and the legend above it alone.
            val show = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            host.addView(show)
            paintShow(show, pages, ctx, 0)
        } else {
            // With no grid anywhere, the whole text is shown with slot and calc strings
            // highlighted.
            host.addView(TextView(ctx).apply {
                text = markedText(res)
                textSize = 15f
                setTextColor(SoftUi.color(ctx, R.color.pv_text))
                setLineSpacing(0f, 1.4f)
            })
        }
        // This returns true even when markedText falls back to its "nothing to show" placeholder.
        return true
    }

    // ========================================================================
    // 模拟生成预览（sim_preview）——按 kind 分发
    // ========================================================================

    /** tone 对应的背景色 */
    private fun toneBg(tone: String): Int = when (tone) {
        "fill", "plain", "slot" -> TemplatePreviewPaint.FILL      // 浅粉 待填
        "calc" -> TemplatePreviewPaint.CALC                       // 浅蓝 运算
        "optional" -> TemplatePreviewPaint.OPTIONAL               // 浅黄 选填
        else -> TemplatePreviewPaint.PLAIN                        // 白 静态
    }

    /** tone 对应的文字色 */
    private fun toneFg(tone: String): Int = when (tone) {
        "fill", "plain", "slot" -> 0xFF9F1239.toInt()      // 深玫红
        "calc" -> 0xFF1E3A8A.toInt()                       // 深蓝
        "optional" -> 0xFF92400E.toInt()                   // 深褐
        else -> 0xFF191919.toInt()                         // 近黑 静态
    }

    /** 按 sim.legend 画图例；没有时退回默认图例 */
    private fun simLegend(ctx: Context, sim: JSONObject): LinearLayout {
        // Each legend chip is added to this horizontal row, and the callers wrap the row in a
        // HorizontalScrollView so a long legend can scroll.
        val actions = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 0, 0, SoftUi.dp(ctx, 8))
        }

        // When the legend array is missing or empty, the fixed three-chip legend is used instead.
        val arr = sim.optJSONArray("legend")
        if (arr != null && arr.length() > 0) {
            for (i in 0 until arr.length()) {
                val g = arr.optJSONObject(i) ?: continue
                val tone = g.optString("tone")
                val raw = g.optString("label")
                // Only the part after the first "·" is kept, so "A · x" shows "x". A label with no
                // "·" keeps its whole trimmed text, and one that is blank after the "·", such as
                // "A·", falls back to the raw label.
                val label = raw.substringAfter("·").trim().ifBlank { raw }
                actions.addView(TextView(ctx).apply {
                    text = label
                    textSize = 11f
                    setTextColor(toneFg(tone))
                    gravity = Gravity.CENTER
                    setPadding(SoftUi.dp(ctx, 8), SoftUi.dp(ctx, 4), SoftUi.dp(ctx, 8), SoftUi.dp(ctx, 4))
                    background = GradientDrawable().apply {
                        setColor(toneBg(tone)); cornerRadius = SoftUi.dp(ctx, 6).toFloat()
                    }
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { marginEnd = SoftUi.dp(ctx, 6) }
                })
            }
            return actions
        }

        // This is the fixed fill/calc/optional legend that the non-sim previews also use.
        return legend(ctx)
    }

    /** 模拟预览顶部的原生打开入口；url 为空或没有回调时不显示 */
    private fun nativeOpenBar(ctx: Context, label: String, url: String, fileName: String,
                              onOpenNativeFile: ((String, String) -> Unit)?): View? {
        // Returning null lets callers add the bar with ?.let, so the bar disappears whenever there
        // is nothing to open or no one to handle the tap.
        if (url.isBlank() || onOpenNativeFile == null) return null
        return TextView(ctx).apply {
            text = label
            textSize = 13f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            minHeight = SoftUi.dp(ctx, 38)
            setTextColor(Color.WHITE)
            setPadding(SoftUi.dp(ctx, 14), SoftUi.dp(ctx, 6), SoftUi.dp(ctx, 14), SoftUi.dp(ctx, 6))
            background = GradientDrawable().apply {
                setColor(0xFF1677FF.toInt())
                cornerRadius = SoftUi.dp(ctx, 9).toFloat()
            }
            // The tap only hands url and fileName back to the caller; this object does not
            // download or open anything here.
            setOnClickListener { onOpenNativeFile.invoke(url, fileName) }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = SoftUi.dp(ctx, 10) }
        }
    }

    /**
     * pdf_batch：首个示例文档的页清单，每页按 tone 标色；
     * 卡片顶部放原生打开入口。
     */
    private fun paintPdfBatchSim(ctx: Context, host: LinearLayout, sim: JSONObject,
                                 onOpenNativeFile: ((String, String) -> Unit)?) {
        // Only the first sample document is drawn. With no sample_docs, or no object at index 0,
        // nothing at all is added below the file-name header that paint already wrote.
        val pieces = sim.optJSONArray("sample_docs") ?: JSONArray()
        val sample = pieces.optJSONObject(0) ?: return
        val fileName = sample.optString("name")
        val sampleUrl = sample.optString("file_url")

        // Only this card switches between night and day colours. The other sim renderers use fixed
        // colours.
        val isNight = PhoneTheme.isNight(ctx)
        host.addView(HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false; addView(simLegend(ctx, sim))
        })

        val paper = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val d = SoftUi.dp(ctx, 12); setPadding(d, d, d, d)
            background = GradientDrawable().apply {
                setColor(if (isNight) 0xFF23252A.toInt() else 0xFFFFFFFF.toInt())
                // coerceAtLeast(1) keeps the border visible even on screens where one dp rounds
                // down to zero pixels.
                setStroke(SoftUi.dp(ctx, 1).coerceAtLeast(1), if (isNight) 0xFF3A3E47.toInt() else 0xFFDBE4F0.toInt())
                cornerRadius = SoftUi.dp(ctx, 10).toFloat()
            }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = SoftUi.dp(ctx, 10) }
        }
        paper.addView(TextView(ctx).apply {
            // A missing page_count shows as 0, both here and in the open-bar label.
            text = "${fileName} · 共 ${sample.optInt("page_count")} 页"
            textSize = 14f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(SoftUi.color(ctx, R.color.pv_text))
            setPadding(0, 0, 0, SoftUi.dp(ctx, 6))
        })
        // The open bar sits inside the card, between the title and the page list.
        nativeOpenBar(ctx, "纯原生翻页预览 PDF（共 ${sample.optInt("page_count")} 页）", sampleUrl, fileName, onOpenNativeFile)?.let { paper.addView(it) }
        val pages = sample.optJSONArray("pages")
        // With a missing or empty pages array the card shows only the title and the open bar.
        if (pages != null && pages.length() > 0) {
            paper.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                for (i in 0 until pages.length()) {
                    val p = pages.optJSONObject(i) ?: continue
                    val tone = p.optString("tone")
                    addView(TextView(ctx).apply {
                        // A page {"no":3,"label":"L","rule":"R"} is shown as "P3  L  ·  R". A
                        // missing no shows as P0.
                        text = "P${p.optInt("no")}  ${p.optString("label")}  ·  ${p.optString("rule")}"
                        textSize = 11.5f; setTextColor(toneFg(tone))
                        setPadding(SoftUi.dp(ctx, 8), SoftUi.dp(ctx, 5), SoftUi.dp(ctx, 8), SoftUi.dp(ctx, 5))
                        background = GradientDrawable().apply {
                            setColor(toneBg(tone)); cornerRadius = SoftUi.dp(ctx, 6).toFloat()
                        }
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            .apply { bottomMargin = SoftUi.dp(ctx, 4) }
                    })
                }
            })
        }
        // The card is attached only after all of its children are built.
        host.addView(paper)
    }

    /** excel：表头（tone + 格式提示）+ 示例数据行，顶部可原生打开示例 Excel。 */
    private fun paintExcelSim(ctx: Context, host: LinearLayout, sim: JSONObject,
                              onOpenNativeFile: ((String, String) -> Unit)?) {
        // house_count is used only in this heading. The number of rows drawn comes from the rows
        // array.
        val n = sim.optInt("house_count", 3)
        host.addView(TextView(ctx).apply {
            text = "真实模板模拟填充（${n} 户示例 + 小数精度/日期格式标注）"
            textSize = 13f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(SoftUi.color(ctx, R.color.pv_primary))
            setPadding(0, 0, 0, SoftUi.dp(ctx, 6))
        })
        host.addView(HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false; addView(simLegend(ctx, sim))
        })

        // When there is no sample_file_url, or no callback, no open bar is added; paintWordSim
        // relies on this when it reuses this method.
        nativeOpenBar(
            ctx,
            "纯原生全屏打开模拟 Excel 文件",
            sim.optString("sample_file_url"),
            sim.optString("sample_file_name").ifBlank { "示例预览.xlsx" },
            onOpenNativeFile,
        )?.let { host.addView(it) }

        // Missing arrays become empty ones, so every lookup below degrades to an empty string
        // instead of throwing.
        val specs = sim.optJSONArray("col_specs") ?: JSONArray()
        val rows = sim.optJSONArray("rows") ?: JSONArray()
        val rowTones = sim.optJSONArray("row_tones") ?: JSONArray()
        val cols = specs.length()
        // With no column specs, no table is drawn, but the heading and legend added above stay in
        // host.
        if (cols == 0) return

        // 按文字度量定列宽
        val paint = TextPaint().apply {
            // Column widths are measured at 13sp while the cells draw at 12.5sp, which gives the
            // text a little slack.
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, ctx.resources.displayMetrics)
        }
        val minW = SoftUi.dp(ctx, 96); val maxW = SoftUi.dp(ctx, 210)
        // Each column is as wide as the wider of its header and format hint plus 22dp, grown to
        // fit any data cell plus 20dp, then clamped to 96–210dp. At density 1, a header of 50px, a
        // hint of 80px and a cell of 150px give max(102, 170) = 170. A cell of 300px would be
        // clamped to 210.
        val widths = IntArray(cols) { c ->
            val s = specs.optJSONObject(c)
            val headw = maxOf(paint.measureText(s?.optString("header") ?: ""),
                              paint.measureText(s?.optString("format_hint") ?: ""))
            var w = headw + SoftUi.dp(ctx, 22)
            for (r in 0 until rows.length()) {
                // A missing row or a short row measures as an empty string, which adds only the
                // padding.
                val t = rows.optJSONArray(r)?.optString(c) ?: ""
                w = maxOf(w, paint.measureText(t) + SoftUi.dp(ctx, 20))
            }
            w.toInt().coerceIn(minW, maxW)
        }

        // The header row and the data rows stack in this one vertical layout, so one horizontal
        // scroll moves them together.
        val gridV = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // 表头：tone（fill/calc/optional/plain 等）+ format_hint 副标
        gridV.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            for (c in 0 until cols) {
                // A column whose spec is not an object gets no header cell, although the data rows
                // below still draw every column index.
                val s = specs.optJSONObject(c) ?: continue
                val tone = s.optString("tone")
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(SoftUi.dp(ctx, 8), SoftUi.dp(ctx, 6), SoftUi.dp(ctx, 8), SoftUi.dp(ctx, 6))
                    background = GradientDrawable().apply {
                        setColor(toneBg(tone)); setStroke(1, 0xFFD8DEE9.toInt())
                    }
                    addView(TextView(ctx).apply {
                        text = s.optString("header")
                        textSize = 12.5f; setTypeface(typeface, Typeface.BOLD)
                        setTextColor(0xFF0F172A.toInt())
                    })
                    addView(TextView(ctx).apply {
                        text = s.optString("format_hint")
                        textSize = 10.5f; setTextColor(toneFg(tone))
                        setPadding(0, SoftUi.dp(ctx, 2), 0, 0)
                    })
                }, LinearLayout.LayoutParams(widths[c], ViewGroup.LayoutParams.MATCH_PARENT))
            }
        })
        // 数据行：按 row_tones 标色，calc 用运算色字；"合计"开头的行加粗
        for (r in 0 until rows.length()) {
            val row = rows.optJSONArray(r) ?: continue
            val rt = rowTones.optJSONArray(r)
            // Rows whose first cell starts with "合计" are drawn bold here; this is a prefix match.
            val isSummary = row.optString(0).startsWith("合计")
            gridV.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                for (c in 0 until cols) {
                    val t = row.optString(c)
                    // With no row_tones entry for a cell, the tone is empty, which gives a white
                    // background through toneBg.
                    val ct = rt?.optString(c) ?: ""
                    addView(TextView(ctx).apply {
                        text = t.ifBlank { " " }
                        textSize = 12.5f; if (isSummary) setTypeface(typeface, Typeface.BOLD)
                        // Only calc changes the text colour. The other tones change just the
                        // background.
                        setTextColor(if (ct == "calc") 0xFF1E3A8A.toInt() else 0xFF191919.toInt())
                        setPadding(SoftUi.dp(ctx, 8), SoftUi.dp(ctx, 7), SoftUi.dp(ctx, 8), SoftUi.dp(ctx, 7))
                        background = GradientDrawable().apply {
                            setColor(toneBg(ct)); setStroke(1, 0xFFE2E8F0.toInt())
                        }
                    }, LinearLayout.LayoutParams(widths[c], ViewGroup.LayoutParams.MATCH_PARENT))
                }
            })
        }
        // The whole grid scrolls sideways as one unit, with a visible scrollbar.
        host.addView(HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = true; addView(gridV)
        })
    }

    /** word：按模板段落顺序分段标色，另有多户明细表时附在后面。 */
    private fun paintWordSim(ctx: Context, host: LinearLayout, sim: JSONObject,
                             onOpenNativeFile: ((String, String) -> Unit)?) {
        // multi_household changes only the heading text. Whether a detail table is drawn depends
        // on multi_table being present.
        val multi = sim.optBoolean("multi_household")
        host.addView(TextView(ctx).apply {
            text = if (multi) "真实模拟填充预览（多户明细 + 自动汇总精度）"
                   else "真实模拟填充预览（按模板原排版标色）"
            textSize = 13f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(SoftUi.color(ctx, R.color.pv_primary))
            setPadding(0, 0, 0, SoftUi.dp(ctx, 6))
        })
        host.addView(HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false; addView(simLegend(ctx, sim))
        })

        nativeOpenBar(
            ctx,
            "纯原生翻页预览模拟成稿 PDF",
            sim.optString("sample_file_url"),
            sim.optString("sample_file_name").ifBlank { "示例预览.pdf" },
            onOpenNativeFile,
        )?.let { host.addView(it) }

        // 段落：段内每个 segment 按 tone 加背景色 + 文字色
        val paper = paperBox(ctx)
        val blocks = sim.optJSONArray("blocks") ?: JSONArray()
        for (i in 0 until blocks.length()) {
            val b = blocks.optJSONObject(i) ?: continue
            // Blocks of any other kind, tables included, are skipped entirely.
            if (b.optString("kind") != "p") continue   // 表格走多户明细表，不在段落流里
            val segs = b.optJSONArray("segments") ?: continue
            val sp = SpannableStringBuilder()
            for (j in 0 until segs.length()) {
                val s = segs.optJSONObject(j) ?: continue
                // Empty segments are skipped so that no zero-length span is ever set.
                val t = s.optString("text"); if (t.isEmpty()) continue
                // Span ranges come from the builder's length before and after each append. A first
                // segment "AB" gets 0..2, and a following "CDE" gets 2..5.
                val st = sp.length; sp.append(t); val en = sp.length
                val tone = s.optString("tone")
                // Static and blank tones keep the default near-black text with no background, so
                // only fill, calc and similar segments stand out.
                if (tone != "static" && tone.isNotBlank()) {
                    sp.setSpan(BackgroundColorSpan(toneBg(tone)), st, en, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    sp.setSpan(ForegroundColorSpan(toneFg(tone)), st, en, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            paper.addView(TextView(ctx).apply {
                text = sp
                // Bold blocks are also drawn one point larger, which makes them read as headings.
                textSize = if (b.optBoolean("bold")) 14.5f else 13.5f
                if (b.optBoolean("bold")) setTypeface(typeface, Typeface.BOLD)
                setTextColor(0xFF191919.toInt())
                setLineSpacing(0f, 1.45f)
                // Any align value other than "center" or "right", including a missing one, starts
                // the text at the left.
                gravity = when (b.optString("align")) {
                    "center" -> Gravity.CENTER_HORIZONTAL
                    "right" -> Gravity.END
                    else -> Gravity.START
                }
                setPadding(0, SoftUi.dp(ctx, 2), 0, SoftUi.dp(ctx, 4))
            })
        }
        // The paper box is added even when there are no paragraph blocks, which leaves an empty
        // page.
        host.addView(paper)

        // 多户明细表：multi_table
        val mt = sim.optJSONObject("multi_table")
        if (mt != null) {
            host.addView(TextView(ctx).apply {
                text = mt.optString("title").ifBlank { "多户模拟明细" }
                textSize = 13f; setTypeface(typeface, Typeface.BOLD)
                setTextColor(SoftUi.color(ctx, R.color.pv_primary))
                setPadding(0, SoftUi.dp(ctx, 12), 0, SoftUi.dp(ctx, 6))
            })
            // 复用 excel 表渲染：col_specs 由 multi_table 的 headers/tones/formats 拼
            val headers = mt.optJSONArray("headers") ?: JSONArray()
            val tones = mt.optJSONArray("tones") ?: JSONArray()
            val fmts = mt.optJSONArray("formats") ?: JSONArray()
            val rows = mt.optJSONArray("rows") ?: JSONArray()
            // Each header becomes one col_specs entry. When the tones or formats arrays are
            // shorter, optString gives an empty string, meaning a white cell and no hint.
            val specs = JSONArray()
            for (c in 0 until headers.length()) {
                specs.put(JSONObject().put("header", headers.optString(c))
                    .put("tone", tones.optString(c)).put("format_hint", fmts.optString(c)))
            }
            // 首格为"合计"的行整行用 calc，其余行沿用各列 tone
            val rowTones = JSONArray()
            for (r in 0 until rows.length()) {
                // Here the match is exact: only a first cell equal to "合计" marks a whole row as
                // calc. paintExcelSim bolds any row that merely starts with it.
                val isSum = rows.optJSONArray(r)?.optString(0) == "合计"
                val rt = JSONArray()
                for (c in 0 until headers.length()) rt.put(if (isSum) "calc" else tones.optString(c))
                rowTones.put(rt)
            }
            // This builds exactly the three fields that paintExcelSim reads for its table.
            val multiSim = JSONObject()
                .put("col_specs", specs).put("rows", rows).put("row_tones", rowTones)
            // 借用 excel paint（它只用上面三个字段 + 共享 legend）
            val wrap = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            // multiSim has no legend or sample_file_url and the callback is null. wrap therefore
            // gets the heading, the default legend and, when there are columns, the table scroll,
            // in that order.
            paintExcelSim(ctx, wrap, multiSim, null)
            // 只取最后加的表视图，丢掉标题与图例，避免重复
            if (specs.length() > 0 && wrap.childCount > 0) {
                // The view is detached from wrap before being added to host, because Android
                // refuses to add a view that already has a parent.
                val tableOnly = wrap.getChildAt(wrap.childCount - 1)
                wrap.removeView(tableOnly); host.addView(tableOnly)
            }
        }
    }

    /** 从 res 归一出 (标题, grid, tones) 列表：多 Sheet 或单表 */
    private fun pagesOf(res: JSONObject): List<Triple<String, JSONArray, JSONArray?>> {
        // Each result is a (title, grid, tones) triple. Sheets without a non-empty grid are left
        // out, so image-only sheets never reach the table path.
        val out = mutableListOf<Triple<String, JSONArray, JSONArray?>>()
        val sheets = res.optJSONArray("sheets")
        if (sheets != null) {
            for (i in 0 until sheets.length()) {
                val s = sheets.optJSONObject(i) ?: continue
                val g = s.optJSONArray("grid")
                if (g == null || g.length() == 0) continue
                // The fallback title uses the sheet's position in the array counting from 1,
                // skipped sheets included. An unnamed grid sheet that comes after an image-only
                // sheet is titled "第2页".
                out.add(Triple(s.optString("name").ifBlank { "第${i + 1}页" },
                    g, s.optJSONArray("tones")))
            }
        }
        // The top-level grid is used only when no sheet gave a grid. Its empty title never shows,
        // because chips appear only when there is more than one page.
        if (out.isEmpty()) {
            val g = res.optJSONArray("grid")
            if (g != null && g.length() > 0) out.add(Triple("", g, res.optJSONArray("tones")))
        }
        return out
    }

    /** 把 host 的内容切换为第 i 个 page 的表格 + chip 条 */
    private fun paintShow(host: LinearLayout, pages: List<Triple<String, JSONArray, JSONArray?>>,
                          ctx: Context, active: Int) {
        // The chip closures call this method again with their own index. Each call clears the
        // container and rebuilds the chip row with the right chip highlighted, plus that page's
        // table. pages must be non-empty and active must be a valid index.
        host.removeAllViews()
        // A single page gets no chip row at all.
        if (pages.size > 1) {
            val chips = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            pages.forEachIndexed { idx, p ->
                chips.addView(chip(ctx, p.first, idx == active) { paintShow(host, pages, ctx, idx) })
            }
            host.addView(HorizontalScrollView(ctx).apply {
                isHorizontalScrollBarEnabled = false; addView(chips)
            })
        }
        paintGrid(ctx, host, pages[active].second, pages[active].third)
    }

    /**
     * A selected chip uses the primary colour for both fill and border. An unselected one uses the
     * surface fill with a border in the text colour.
     */
    private fun chip(ctx: Context, label: String, on: Boolean, click: () -> Unit): TextView =
        TextView(ctx).apply {
            text = label
            textSize = 13f
            gravity = Gravity.CENTER
            minHeight = SoftUi.dp(ctx, 32)
            setPadding(SoftUi.dp(ctx, 12), 0, SoftUi.dp(ctx, 12), 0)
            setTextColor(SoftUi.color(ctx, if (on) R.color.pv_cta_on else R.color.pv_text))
            background = GradientDrawable().apply {
                setColor(SoftUi.color(ctx, if (on) R.color.pv_primary else R.color.pv_surface))
                setStroke(SoftUi.dp(ctx, 1), SoftUi.color(ctx, if (on) R.color.pv_primary else R.color.pv_text))
                cornerRadius = SoftUi.dp(ctx, 8).toFloat()
            }
            setOnClickListener { click() }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = SoftUi.dp(ctx, 8) }
        }

    /**
     * These fixed colours equal toneBg for fill, calc and optional, so this legend matches the sim
     * palettes.
     */
    private fun legend(ctx: Context): LinearLayout =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 0, 0, SoftUi.dp(ctx, 8))
            listOf("要填" to TemplatePreviewPaint.FILL, "运算" to TemplatePreviewPaint.CALC, "选填" to TemplatePreviewPaint.OPTIONAL).forEach { (t, c) ->
                addView(TextView(ctx).apply {
                    text = t
                    textSize = 12f
                    setTextColor(0xFF191919.toInt())
                    gravity = Gravity.CENTER
                    minHeight = SoftUi.dp(ctx, 28)
                    setPadding(SoftUi.dp(ctx, 10), 0, SoftUi.dp(ctx, 10), 0)
                    background = GradientDrawable().apply {
                        setColor(c); cornerRadius = SoftUi.dp(ctx, 6).toFloat()
                        setStroke(SoftUi.dp(ctx, 1), 0xFF191919.toInt())
                    }
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { marginEnd = SoftUi.dp(ctx, 8) }
                })
            }
        }

    /** 正文 + 标色（待填 / 运算），纯原生 TextView 渲染 */
    private fun markedText(res: JSONObject): CharSequence {
        // The shown text is the first non-blank of text, then hint, then a fixed placeholder.
        val text = res.optString("text").ifBlank { res.optString("hint") }
            .ifBlank { "这份模板没有可看的内容" }
        val sp = SpannableString(text)
        // Every non-overlapping occurrence of each string is highlighted, and the search resumes
        // after the end of the last match. In "AAA", the string "AA" is marked only at 0..2. Blank
        // strings are skipped; an empty string would match at the same index forever.
        fun paint(arr: JSONArray?, bg: Int) {
            if (arr == null) return
            for (i in 0 until arr.length()) {
                val t = arr.optString(i); if (t.isBlank()) continue
                var from = 0
                while (true) {
                    val idx = text.indexOf(t, from); if (idx < 0) break
                    sp.setSpan(BackgroundColorSpan(bg), idx, idx + t.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    from = idx + t.length
                }
            }
        }
        // Slots are painted before calcs, so a string found in both lists gets two background
        // spans over the same range.
        paint(res.optJSONArray("slots"), TemplatePreviewPaint.FILL)
        paint(res.optJSONArray("calcs"), TemplatePreviewPaint.CALC)
        return sp
    }

    /**
     * 表格：原生 TextView 网格 + HorizontalScrollView 横向滚动。
     * 只画至少有一格非空的列；列宽用真实字号度量。
     */
    private fun paintGrid(ctx: Context, host: LinearLayout, grid: JSONArray, tones: JSONArray?) {
        // Cells are trimmed, and rows are kept ragged as they arrive. maxCols is the length of the
        // longest row.
        val rows = mutableListOf<List<String>>()
        var maxCols = 0
        for (r in 0 until grid.length()) {
            // An entry that is not an array becomes an empty row instead of being dropped, so row
            // r still lines up with tones row r.
            val rowArr = grid.optJSONArray(r) ?: JSONArray()
            val cells = (0 until rowArr.length()).map { rowArr.optString(it).trim() }
            maxCols = maxOf(maxCols, cells.size)
            rows.add(cells)
        }
        // headerAt is used only as an index. Every lookup through it goes through getOrNull, so an
        // index outside the rows cannot throw here.
        val headerAt = TemplatePreviewPaint.headerAt(rows)
        // Columns that are blank in every row are dropped. From here widths is indexed by position
        // in cols, not by the original column number c.
        val cols = (0 until maxCols).filter { c -> rows.any { (it.getOrNull(c) ?: "").isNotBlank() } }
        if (cols.isEmpty()) {
            host.addView(note(ctx, "这张表是空的"))
            return
        }
        val paint = TextPaint().apply {
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, ctx.resources.displayMetrics)
        }
        val pad = SoftUi.dp(ctx, 20)
        val minW = SoftUi.dp(ctx, 88); val maxW = SoftUi.dp(ctx, 240)
        // Each width starts at 88dp, grows to the widest non-blank cell plus 20dp, and is capped
        // at 240dp. At density 2 that is 176px to 480px with 40px padding, so a cell measuring
        // 300px gives 340px.
        val widths = cols.map { c ->
            var w = minW.toFloat()
            for (row in rows) {
                val t = row.getOrNull(c) ?: ""
                if (t.isNotBlank()) w = maxOf(w, paint.measureText(t) + pad)
            }
            w.toInt().coerceIn(minW, maxW)
        }
        val table = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        rows.forEachIndexed { r, row ->
            val tRow = tones?.optJSONArray(r)
            table.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                cols.forEachIndexed { idx, c ->
                    val cell = row.getOrNull(c) ?: ""
                    // Each cell is classified using the header cell of its own column, as well as
                    // its own text and tone.
                    val head = rows.getOrNull(headerAt)?.getOrNull(c) ?: ""
                    val kind = TemplatePreviewPaint.kind(
                        cell, tRow?.optString(c) ?: "", r > headerAt,
                        TemplatePreviewPaint.calcHeader(head),
                        TemplatePreviewPaint.optionalHeader(head),
                    )
                    val w = widths[idx]
                    addView(TextView(ctx).apply {
                        text = cell.ifBlank { " " }
                        textSize = 13f
                        // Only the header row is bold, and TemplatePreviewPaint.color is also told
                        // which row that is.
                        if (r == headerAt) setTypeface(typeface, Typeface.BOLD)
                        setTextColor(0xFF191919.toInt())
                        gravity = Gravity.TOP or Gravity.START
                        // The width is pinned in three ways and again in the layout params, so
                        // long text wraps inside the column instead of widening it and breaking
                        // the alignment between rows.
                        setWidth(w)
                        setMinWidth(w)
                        setMaxWidth(w)
                        setPadding(SoftUi.dp(ctx, 8), SoftUi.dp(ctx, 8), SoftUi.dp(ctx, 8), SoftUi.dp(ctx, 8))
                        background = GradientDrawable().apply {
                            setColor(TemplatePreviewPaint.color(kind, r == headerAt))
                            setStroke(1, 0xFFE0E0E0.toInt())
                        }
                    }, LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT))
                }
            })
        }
        host.addView(HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = true; addView(table)
        })
    }

    /** PDF：从 res.sheets 取页图 dataURL（非空即走图片模式） */
    private fun pageImages(res: JSONObject): List<String> {
        // This is the same data:image test that paint uses for each sheet, so the image mode is
        // used exactly when this list is non-empty.
        val sheets = res.optJSONArray("sheets") ?: return emptyList()
        return (0 until sheets.length()).mapNotNull { i ->
            val img = sheets.optJSONObject(i)?.optString("image").orEmpty()
            if (img.startsWith("data:image")) img else null
        }
    }

    /** 一页 PDF 图 + 叠加的占位标色块（原生 View 绝对定位覆盖在图上） */
    private fun paperShot(ctx: Context, dataUrl: String, lines: JSONArray?, res: JSONObject): FrameLayout {
        val frame = FrameLayout(ctx).apply {
            setBackgroundColor(Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = SoftUi.dp(ctx, 12) }
        }
        // Everything after "base64," is decoded on the calling thread. A URL without that marker
        // yields an empty string, which decodes to no bitmap.
        val b64 = dataUrl.substringAfter("base64,", "")
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val img = ImageView(ctx).apply {
            setImageBitmap(bmp)
            adjustViewBounds = true      // 按图自身比例定高
            // FIT_XY stretches the bitmap to the view, while adjustViewBounds makes the view
            // height follow the bitmap's proportions, so the image is not distorted.
            scaleType = ImageView.ScaleType.FIT_XY
        }
        frame.addView(img, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        // 标色块：等图布局出来拿到真实尺寸后，按 794x1123 坐标等比换算
        val marks = lines?.let {
            TemplatePreviewPaint.paperMarks(
                it,
                res.optJSONArray("slots"),
                res.optJSONArray("calcs"),
                res.optJSONArray("optionals"),
            )
        }.orEmpty()
        if (marks.isNotEmpty()) {
            // This listener runs on every layout change of the image. placeMarks skips the work
            // when the size and mark count have not changed.
            img.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                placeMarks(frame, img, marks)
            }
        }
        return frame
    }

    private fun placeMarks(frame: FrameLayout, img: ImageView, marks: List<TemplatePreviewPaint.PaperMark>) {
        // Before the image is laid out its size is zero, and nothing is placed.
        val w = img.width; val h = img.height
        if (w <= 0 || h <= 0) return
        // The key combines the image size and the mark count. The frame tag is compared with it as
        // a string, so only a new size, or a new number of marks, triggers a redraw.
        val key = "$w:$h:${marks.size}"
        if (frame.getTag() == key) return   // 已画过同尺寸，避免 layout 抖动重复叠
        frame.setTag(key)
        (0 until frame.childCount).map { frame.getChildAt(it) }
            .filter { it.getTag() == "mark" }
            .forEach { frame.removeView(it) }
        // If the image is laid out at 397×561px, then sx = 0.5 and sy ≈ 0.4996. A mark at left
        // 100, top 200, width 80 and height 20 becomes margins of 50 and 99 with a size of 40×9px.
        val sx = w / 794f; val sy = h / 1123f   // A4 预览坐标 -> 实际像素
        for (mk in marks) {
            // The marks are added after the image, so they draw on top of it. Each size is kept at
            // least 1px so that tiny marks do not vanish.
            frame.addView(View(frame.context).apply {
                setTag("mark")
                setBackgroundColor(TemplatePreviewPaint.markInk(mk.kind))
            }, FrameLayout.LayoutParams(
                (mk.width * sx).toInt().coerceAtLeast(1),
                (mk.height * sy).toInt().coerceAtLeast(1)
            ).apply {
                leftMargin = (mk.left * sx).toInt()
                topMargin = (mk.top * sy).toInt()
            })
        }
    }

    // ──────────────────────────────────────────────────────────────
    // paper 段落流：按 page 分页，逐段带字号/加粗/对齐画，table 段画成表格
    // ──────────────────────────────────────────────────────────────
    private fun paintPaper(ctx: Context, host: LinearLayout, res: JSONObject, paper: JSONArray) {
        val slots = res.optJSONArray("slots")
        val calcs = res.optJSONArray("calcs")
        // 按 page 分组，页按首次出现的顺序；同页内按 paper 顺序渲染
        val pages = linkedMapOf<Int, MutableList<JSONObject>>()
        for (i in 0 until paper.length()) {
            val it = paper.optJSONObject(i) ?: continue
            val pg = it.optInt("page", 0)
            pages.getOrPut(pg) { mutableListOf() }.add(it)
        }
        // This happens only when no paper entry is an object. The placeholder still sits in a
        // paper box so it looks like a page.
        if (pages.isEmpty()) {
            paperBox(ctx).let { box -> box.addView(note(ctx, "这份模板没有可看的内容")); host.addView(box) }
            return
        }
        for ((_, items) in pages) {
            val box = paperBox(ctx)
            for (it in items) {
                if (it.optString("kind") == "table") {
                    // A table entry with no rows array is skipped without leaving a gap.
                    val rows = it.optJSONArray("rows") ?: continue
                    box.addView(plainTable(ctx, rows))
                } else {
                    val text = it.optString("text")
                    // A missing size gives 12pt, and lineView also turns any size of 0 or less
                    // into 12pt.
                    val size = it.optDouble("size", 12.0).toFloat()
                    val bold = it.optBoolean("bold")
                    val align = it.optString("align")
                    // Only slots and calcs are highlighted in paragraph lines; optionals are not
                    // used here.
                    box.addView(lineView(ctx, text, size, bold, align, slots, calcs))
                }
            }
            host.addView(box)
        }
    }

    /** A4 纸样式容器：白底 + 页间留白 */
    private fun paperBox(ctx: Context): LinearLayout =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            elevation = SoftUi.dp(ctx, 2).toFloat()
            val pad = SoftUi.dp(ctx, 28)
            setPadding(pad, pad, pad, pad)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = SoftUi.dp(ctx, 12) }
            // A4 比例约 210:297；给个最小高度近似（内容多会自然撑开）
            post {
                if (this@apply.width > 0) {
                    minimumHeight = (this@apply.width * 297f / 210f).toInt()
                }
            }
        }

    /** 一行段落文字：按 pt 字号、对齐、加粗画；待填/运算串在行内所有出现位置涂底色 */
    private fun lineView(ctx: Context, text: String, sizePt: Float, bold: Boolean,
                         align: String, slots: JSONArray?, calcs: JSONArray?): TextView {
        val tv = TextView(ctx).apply {
            val sp = markedLine(text, slots, calcs)
            this.text = sp
            // Sizes are set in points (COMPLEX_UNIT_PT) so they match the template's own font
            // sizes, not sp.
            setTextSize(TypedValue.COMPLEX_UNIT_PT, if (sizePt > 0) sizePt else 12f)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setTextColor(0xFF191919.toInt())
            // This uses the same alignment mapping as the word blocks: any value other than
            // "center" or "right" falls back to the start.
            gravity = when (align) {
                "center" -> Gravity.CENTER_HORIZONTAL
                "right" -> Gravity.END
                else -> Gravity.START
            }
            setPadding(0, SoftUi.dp(ctx, 2), 0, SoftUi.dp(ctx, 2))
        }
        return tv
    }

    /** 行内占位标色：slots/calcs 中每个串在行内的所有出现位置都涂底色 */
    private fun markedLine(text: String, slots: JSONArray?, calcs: JSONArray?): CharSequence {
        // Empty text becomes a single space, so an empty paragraph still takes up a line of
        // height.
        if (text.isEmpty()) return " "
        val sp = SpannableString(text)
        // This finds matches the same way as markedText, but only within one line:
        // non-overlapping, resuming after each match, blank strings skipped.
        fun paint(arr: JSONArray?, bg: Int) {
            if (arr == null) return
            for (i in 0 until arr.length()) {
                val t = arr.optString(i); if (t.isBlank()) continue
                var from = 0
                while (true) {
                    val idx = text.indexOf(t, from); if (idx < 0) break
                    sp.setSpan(BackgroundColorSpan(bg), idx, idx + t.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    from = idx + t.length
                }
            }
        }
        paint(slots, TemplatePreviewPaint.FILL)
        paint(calcs, TemplatePreviewPaint.CALC)
        return sp
    }

    /** paper 里的表格段：转成网格后复用 paintGrid */
    private fun plainTable(ctx: Context, rows: JSONArray): HorizontalScrollView {
        // Rows that are not arrays are dropped here, and each cell is turned into its string form
        // before paintGrid trims it.
        val grid = JSONArray()
        for (r in 0 until rows.length()) {
            val rr = rows.optJSONArray(r) ?: continue
            val cells = JSONArray()
            for (c in 0 until rr.length()) cells.put(rr.optString(c))
            grid.put(cells)
        }
        val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // With null tones, each cell is classified only from its text and its header column.
        paintGrid(ctx, box, grid, null)   // 复用网格渲染，不带 tones
        // paintGrid 把表格塞进 HorizontalScrollView 后再塞进 box；这里把它解出来直接返回
        val scroll = box.getChildAt(0)
        if (scroll is HorizontalScrollView) { box.removeView(scroll); return scroll }
        // 兜底：直接套一层
        val sv = HorizontalScrollView(ctx); sv.addView(box); return sv
    }

    /**
     * This is the one style for placeholders and messages: plain 15sp text in the theme's text
     * colour, with no padding.
     */
    private fun note(ctx: Context, text: String): TextView =
        TextView(ctx).apply {
            this.text = text
            textSize = 15f
            setTextColor(SoftUi.color(ctx, R.color.pv_text))
        }
}
