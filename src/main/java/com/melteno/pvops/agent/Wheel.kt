package com.melteno.pvops.agent

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.Scroller
import kotlin.math.abs

/**
 * 数字滚轮：0 到 count-1 竖排，两位数显示（05），上下拖动或甩动，停下时吸到最近一格。
 * 中间那一格就是 [value]。
 */
class Wheel(context: Context, private val count: Int, initial: Int) : View(context) {

    private val rowH = SoftUi.dp(context, 44)
    private val scroller = Scroller(context)
    private val minFling = ViewConfiguration.get(context).scaledMinimumFlingVelocity
    private val maxFling = ViewConfiguration.get(context).scaledMaximumFlingVelocity
    private var tracker: VelocityTracker? = null
    private var lastY = 0f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
    }
    private val band = Paint(Paint.ANTI_ALIAS_FLAG)

    /** 当前选中的数；甩动途中取它将停下的那一格。 */
    val value: Int
        get() = indexAt(if (scroller.isFinished) scrollY else scroller.finalY)

    init {
        isClickable = true
        isFocusable = true
        scrollTo(0, initial.coerceIn(0, (count - 1).coerceAtLeast(0)) * rowH)
    }

    private val maxScroll get() = (count - 1).coerceAtLeast(0) * rowH

    /** For example, with 44px rows a scroll of 150px is nearest row 3. */
    private fun indexAt(y: Int): Int = ((y + rowH / 2) / rowH).coerceIn(0, (count - 1).coerceAtLeast(0))

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val vt = tracker ?: VelocityTracker.obtain().also { tracker = it }
        vt.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A running fling or snap stops where it is now.
                if (!scroller.isFinished) scroller.forceFinished(true)
                // The dialog or list around the wheel must not take the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // Dragging up moves to larger numbers; the ends stop at 0 and count-1.
                // Only whole pixels move; the fraction left over carries into the next move.
                val step = (lastY - event.y).toInt()
                scrollTo(0, (scrollY + step).coerceIn(0, maxScroll))
                lastY -= step
            }
            MotionEvent.ACTION_UP -> {
                vt.computeCurrentVelocity(1000, maxFling.toFloat())
                val vy = vt.yVelocity.toInt()
                if (abs(vy) > minFling) {
                    scroller.fling(0, scrollY, 0, -vy, 0, 0, 0, maxScroll)
                    // The fling ends on a whole row.
                    scroller.finalY = indexAt(scroller.finalY) * rowH
                } else {
                    snap()
                }
                release()
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> { snap(); release(); invalidate() }
        }
        return true
    }

    private fun snap() {
        val target = indexAt(scrollY) * rowH
        if (target != scrollY) scroller.startScroll(0, scrollY, 0, target - scrollY, 180)
    }

    private fun release() {
        tracker?.recycle()
        tracker = null
    }

    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.currY)
            postInvalidateOnAnimation()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Colours are read at draw time, so they follow the current day or night theme.
        val ink = SoftUi.color(context, R.color.pv_text)
        val muted = SoftUi.color(context, R.color.pv_muted)
        band.color = SoftUi.color(context, R.color.pv_well)
        val mid = scrollY + height / 2f
        canvas.drawRect(0f, mid - rowH / 2f, width.toFloat(), mid + rowH / 2f, band)
        val first = ((scrollY - height / 2) / rowH - 1).coerceAtLeast(0)
        val last = ((scrollY + height / 2) / rowH + 1).coerceAtMost(count - 1)
        for (i in first..last) {
            // Row i is centred at height/2 + i*rowH in scroll space, so row value sits mid-view.
            val cy = height / 2f + i * rowH
            val picked = abs(cy - mid) < rowH / 2f
            paint.color = if (picked) ink else muted
            paint.textSize = SoftUi.dp(context, if (picked) 22 else 17).toFloat()
            paint.typeface = if (picked) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            val base = cy - (paint.descent() + paint.ascent()) / 2f
            canvas.drawText("%02d".format(i), width / 2f, base, paint)
        }
    }
}
