/*
 * Draws a fixed-height chart of one main series, as bars or a polyline, with optional overlay
 * series, a Y grid, axis titles, X tick labels and a tooltip for a tapped point. Assigning points
 * clears the selection and every property setter calls invalidate, so onDraw rebuilds the whole
 * picture each time. onDraw takes one shared scale from maxValue and lays points out in equal
 * slots by index. Overlays are lined up with the main series by matching the time strings exactly.
 * onTouchEvent repeats onDraw's left and right margins to map a tap to a slot, so the two must
 * stay in step.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.max

/**
 * 发电量图表：纯 Canvas 自绘。
 * - setPoints：图1 发电量趋势（折线/柱，手动切换）
 * - setExtras：图2 叠加对比序列
 * - 底部显式刻度 + 坐标轴标签（X=时间、Y=单位）+ 单位说明
 * - 触摸点数据：点一个点浮出「时间 / 数值+单位」气泡
 */
class GenerationChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * t is both the text shown on screen and the key used to match overlay values to main points,
     * so it must match exactly, character for character.
     */
    data class Pt(val t: String, val v: Double)

    /** 图1 主序列（发电量） */
    var points: List<Pt> = emptyList(); set(value) { field = value; picked = -1; invalidate() }
    /** 图2 叠加对比序列（名称 + 数据） */
    var extras: List<Pair<String, List<Pt>>> = emptyList(); set(value) { field = value; invalidate() }
    /** "bar" 柱 / "line" 折线（图1手动） */
    var style: String = "bar"; set(value) { field = if (value == "line") "line" else "bar"; invalidate() }
    var xLabel: String = "时间"
    var yLabel: String = "发电量（kWh）"
    /**
     * Only the tooltip uses unit; the axis title comes from yLabel, so changing one does not
     * change the other.
     */
    var unit: String = "kWh"

    /**
     * Index into points, or -1 when nothing is selected; a tap toggles it and assigning points
     * resets it.
     */
    private var picked = -1
    fun getPicked() = picked

    private val axisP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF334155.toInt(); strokeWidth = 2f; style = Paint.Style.STROKE }
    private val tickP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF64748B.toInt(); textSize = SoftUi.dp(context, 10).toFloat() }
    private val gridP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE2E8F0.toInt(); strokeWidth = 1f }
    private val barP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF07C160.toInt(); style = Paint.Style.FILL }
    private val lineP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF07C160.toInt(); strokeWidth = 4f; style = Paint.Style.STROKE }
    private val benchP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF59E0B.toInt(); strokeWidth = 4f; style = Paint.Style.STROKE }
    private val benchFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF59E0B.toInt(); style = Paint.Style.FILL; alpha = 180 }
    private val tipBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xF00F172A.toInt(); style = Paint.Style.FILL }
    private val tipTx = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = SoftUi.dp(context, 11).toFloat() }
    /**
     * Overlay number ei takes extraColors[ei % 3], so a fourth overlay reuses the first colour.
     */
    private val extraColors = intArrayOf(0xFFF59E0B.toInt(), 0xFF10B981.toInt(), 0xFF8B5CF6.toInt())

    override fun onMeasure(w: Int, h: Int) {
        // The height is always 260dp whatever the parent asks for, while the width takes the size
        // from the spec.
        val hh = SoftUi.dp(context, 260)
        setMeasuredDimension(MeasureSpec.getSize(w), hh)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The 40dp left margin leaves room for the Y tick text drawn at x = 4.
        val left = SoftUi.dp(context, 40).toFloat()
        val right = width.toFloat() - SoftUi.dp(context, 10)
        val top = SoftUi.dp(context, 22).toFloat()
        val bottom = height.toFloat() - SoftUi.dp(context, 36)
        // All series share one scale, so an overlay bar or line is directly comparable with the
        // main series.
        val maxV = maxValue()

        // Y 刻度 + 网格
        for (i in 0..4) {
            // Five grid lines from bottom to top; with maxV = 80 the labels read 0, 20, 40, 60 and
            // 80.
            val y = bottom - (bottom - top) * i / 4
            canvas.drawLine(left, y, right, y, gridP)
            canvas.drawText(fmt(maxV * i / 4), 4f, y + 4f, tickP)
        }
        // 坐标轴
        canvas.drawLine(left, top, left, bottom, axisP)
        canvas.drawLine(left, bottom, right, bottom, axisP)
        // Y / X 轴标签
        canvas.drawText(yLabel, left, SoftUi.dp(context, 12).toFloat(), tickP)
        canvas.drawText(xLabel, (left + right) / 2 - 18, height.toFloat() - 8f, tickP)

        // Axes and titles are already drawn, so a view too narrow for a plot area still shows its
        // frame.
        if (right <= left) return
        if (points.isEmpty()) {
            val ticks = listOf("00:00", "06:00", "12:00", "18:00", "24:00")
            ticks.forEachIndexed { i, t ->
                val tw = tickP.measureText(t)
                // Each placeholder tick is centred on its quarter mark, then shifted so the text
                // stays inside the view.
                var x = left + (right - left) * i / 4 - tw / 2
                if (x < left) x = left
                if (x + tw > width) x = width - tw
                canvas.drawText(t, x, bottom + SoftUi.dp(context, 12), tickP)
            }
            return
        }

        val n = points.size
        // Each point gets an equal slot; with a 300px plot and 10 points each slot is 30px, and
        // point i is centred at left + 30i + 15.
        val slot = (right - left) / max(n, 1)

        if (style == "bar") {
            // Bars fill 55% of a slot and are at least 2px wide; a 30px slot gives 16.5px bars.
            val bw = max(2f, slot * 0.55f)
            points.forEachIndexed { i, p ->
                val cx = left + i * slot + slot / 2f
                // The 2px minimum keeps zero values visible as a thin bar.
                val h = (if (maxV <= 0) 2f else max(2f, ((p.v / maxV) * (bottom - top)).toFloat()))
                canvas.drawRect(cx - bw / 2, bottom - h, cx + bw / 2, bottom, barP)
            }
            // 图2 叠加对比：用第二种颜色窄柱紧贴主柱，避免严重重叠
            extras.forEachIndexed { ei, pe ->
                val pp = if (ei == 0) benchFill else Paint(benchFill).apply { color = extraColors[ei % extraColors.size] }
                // Overlay values are joined to main points by time string; a repeated time keeps
                // its last value, and times missing from points are never drawn.
                val vmap = pe.second.associate { it.t to it.v }
                val bw2 = max(2f, slot * 0.28f)
                points.forEachIndexed { i, p ->
                    val v = vmap[p.t] ?: return@forEachIndexed
                    // The overlay bar is shifted right by its own width (8.4px for a 30px slot),
                    // so it sits beside the main bar and does not cover it.
                    val cx = left + i * slot + slot / 2f + bw2
                    val h = (if (maxV <= 0) 2f else ((v / maxV) * (bottom - top)).toFloat())
                    canvas.drawRect(cx - bw2 / 2, bottom - h, cx + bw2 / 2, bottom, pp)
                }
            }
        } else {
            // 折线：主序列
            drawLine(canvas, points, left, bottom, top, slot, maxV, lineP)
            // 图2 叠加对比：按主序列的时间对齐
            extras.forEachIndexed { ei, pe ->
                val pp = Paint(benchP).apply { color = extraColors[ei % extraColors.size] }
                val src = pe.second
                // Passing points as alignTo places overlay values at the main series' slot
                // indices, not their own.
                if (src.isNotEmpty()) drawLine(canvas, src, left, bottom, top, slot, maxV, pp, points)
            }
        }

        // X 刻度
        val step = max(1, n / 6)
        // Labels every step-th point plus the last; with n = 20, step is 3, so indices 0, 3, …, 18
        // and 19 are labelled.
        points.forEachIndexed { i, p ->
            if (i % step == 0 || i == n - 1) {
                val cx = left + i * slot + slot / 2f
                val tw = shortT(p.t).let { tickP.measureText(it) }
                var x = cx - tw / 2
                if (x < 0) x = 0f
                if (x + tw > width) x = width - tw
                canvas.drawText(shortT(p.t), x, bottom + SoftUi.dp(context, 12), tickP)
            }
        }

        // 选中点气泡
        if (picked in 0 until n) {
            val p = points[picked]
            val cx = left + picked * slot + slot / 2f
            // The tooltip is anchored at the top of the bar or at the line vertex for the selected
            // point.
            val cy = if (maxV <= 0) bottom else bottom - (p.v / maxV * (bottom - top)).toFloat()
            val tw = fmt(p.v) + " " + unit
            val lines = mutableListOf("${p.t}", tw)
            // For each overlay, the first entry with the same time adds a "name value" line.
            extras.forEach { (nm, src) -> src.firstOrNull { it.t == p.t }?.let { lines.add("$nm ${fmt(it.v)}") } }
            drawTip(canvas, cx, cy, lines)
        }
    }

    private fun drawTip(canvas: Canvas, cx: Float, cy: Float, lines: List<String>) {
        val pad = SoftUi.dp(context, 4).toFloat()
        val sidePad = SoftUi.dp(context, 8).toFloat()
        val linePad = SoftUi.dp(context, 6).toFloat()
        val lineGap = SoftUi.dp(context, 2).toFloat()
        // The width is at least 1, so wrapping always gets a positive limit even in a tiny view.
        val maxTextWidth = (width.toFloat() - pad * 2 - sidePad * 2).coerceAtLeast(1f)
        val wrapped = lines.flatMap { ChartTipLayout.wrap(it, maxTextWidth, tipTx::measureText) }
        if (wrapped.isEmpty()) return

        val metrics = tipTx.fontMetrics
        val lineHeight = metrics.descent - metrics.ascent
        val contentWidth = wrapped.maxOf(tipTx::measureText)
        // For example, 3 lines of height 30 with a gap of 4 and linePad 12 give 90 + 8 + 24 = 122.
        val contentHeight = wrapped.size * lineHeight +
            (wrapped.size - 1).coerceAtLeast(0) * lineGap + linePad * 2
        // ChartTipLayout.place works out the box position from the anchor, the box size, the view
        // size and the padding.
        val box = ChartTipLayout.place(
            cx, cy,
            contentWidth + sidePad * 2,
            contentHeight,
            width.toFloat(), height.toFloat(), pad,
            SoftUi.dp(context, 8).toFloat(),
        )

        val radius = SoftUi.dp(context, 6).toFloat()
        canvas.drawRoundRect(
            box.left, box.top, box.left + box.width, box.top + box.height,
            radius, radius, tipBg,
        )

        // The ascent is negative, so subtracting it puts the first line's top exactly linePad
        // below the box top.
        var baseline = box.top + linePad - metrics.ascent
        wrapped.forEach { line ->
            canvas.drawText(line, box.left + sidePad, baseline, tipTx)
            baseline += lineHeight + lineGap
        }
    }

    private fun drawLine(
        canvas: Canvas,
        pts: List<Pt>,
        left: Float,
        bottom: Float,
        top: Float,
        slot: Float,
        maxV: Double,
        paint: Paint,
        alignTo: List<Pt>? = null,
    ) {
        val path = Path(); var first = true
        (alignTo ?: pts).forEachIndexed { i, p ->
            // 对齐模式下，该时间点在 pts 中没有数据则跳过
            val v = if (alignTo != null) pts.firstOrNull { it.t == p.t }?.v ?: return@forEachIndexed else p.v
            val x = left + i * slot + slot / 2f
            val y = if (maxV <= 0) bottom else bottom - (v / maxV * (bottom - top)).toFloat()
            if (first) {
                path.moveTo(x, y)
                first = false
            } else {
                path.lineTo(x, y)
            }
            canvas.drawCircle(x, y, 4f, paint)
        }
        // The path is drawn only when at least one vertex was added.
        if (!first) {
            canvas.drawPath(path, paint)
        }
    }

    /**
     * It always returns true, so the view takes ACTION_DOWN and goes on to get the ACTION_UP it
     * acts on.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_UP && points.isNotEmpty()) {
            val left = SoftUi.dp(context, 40).toFloat()
            val right = width.toFloat() - SoftUi.dp(context, 10)
            val slot = (right - left) / max(points.size, 1)
            // With left = 40 and slot = 30, a tap at x = 100 gives index 2 with centre 115; the
            // 15px gap is within 36px, so it is accepted, and tapping the same index again clears
            // the selection.
            val idx = ((e.x - left) / slot).toInt().coerceIn(0, points.lastIndex)
            val cx = left + idx * slot + slot / 2f
            if (abs(e.x - cx) <= slot * 1.2f) {
                picked = if (picked == idx) -1 else idx
                invalidate()
            }
        }
        return true
    }

    private fun maxValue(): Double {
        var m = points.maxOfOrNull { it.v } ?: 0.0
        extras.forEach { m = max(m, it.second.maxOfOrNull { p -> p.v } ?: 0.0) }
        // If no value is positive the scale falls back to 1.0, so the height divisions never
        // divide by zero.
        return if (m <= 0) 1.0 else m
    }

    /**
     * Whole numbers print without decimals, for example 5.0 as "5"; others get two decimals in the
     * default locale.
     */
    private fun fmt(v: Double) = if (v % 1.0 == 0.0) v.toInt().toString() else String.format("%.2f", v)
    private fun shortT(t: String): String {
        val s = t.trim()
        // 含 "H:MM" / "HH:MM(:SS)" 时取出并补零为 "HH:MM"
        Regex("(\\d{1,2}):(\\d{2})(?::\\d{2})?").find(s)?.let {
            return it.groupValues[1].padStart(2, '0') + ":" + it.groupValues[2]
        }
        // 兜底：日期 "yyyy-MM-dd..." → 取 "MM-dd"
        return if (s.length >= 10 && s[4] == '-') s.substring(5, 10) else s
    }
}
