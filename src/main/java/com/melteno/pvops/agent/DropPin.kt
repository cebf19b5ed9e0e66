/*
 * Draws a pin marker: a filled circle head near the top, a triangular tail whose tip touches the
 * bottom centre, and a white hole. All sizes scale from the view width, and the tip follows the
 * view height.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

// 图钉形的落点标记：上面圆头，下面一个尖
internal class DropPin(
    context: Context,
    color: Int
) : View(context) {

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    private val hole = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.WHITE }
    private val path = Path()

    // 尖尖落在视图底边正中
    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // For width 40, r=16.8 and cy=17.8, so the head spans x 3.2 to 36.8.
        val r = w * 0.42f
        val cx = w / 2f
        val cy = r + 1f
        canvas.drawCircle(cx, cy, r, fill)
        // 圆心稍下方左右两点连到尖尖，尖尖在圆心正下方
        path.reset()
        val half = r * 0.62f
        // The tail's base sits just below the circle's centre, inside the head, so head and tail
        // join without a seam.
        val knee = cy + r * 0.2f
        path.moveTo(cx - half, knee)
        path.lineTo(cx, h - 1f)
        path.lineTo(cx + half, knee)
        path.close()
        canvas.drawPath(path, fill)
        // 圆头中间的白色小孔
        canvas.drawCircle(cx, cy, r * 0.36f, hole)
    }
}
