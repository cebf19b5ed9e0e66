/*
 * The gesture state x0, y0 and dragging lives in locals captured by each card's own listener, so
 * every wrapped card tracks its own swipe; the returned wrapper carries preset LinearLayout
 * params.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 端内「左滑删除」轻量套件：包一层 FrameLayout —— 底下是红色删除按钮，上面是原内容卡片。
 * 卡片 TouchListener 处理水平位移，松手时超过阈值则回调 [onDelete]，随后卡片回弹。
 * 纯 Android API。
 */
object SwipeDelete {

    fun wrap(ctx: Context, front: View, onDelete: () -> Unit): FrameLayout {
        val wrap = FrameLayout(ctx)
        // delW is both the button width and the farthest the card may slide left.
        val delW = SoftUi.dp(ctx, 88)
        val del = TextView(ctx).apply {
            text = "删除"; gravity = Gravity.CENTER; textSize = 14f
            setTextColor(0xFFFFFFFF.toInt()); setBackgroundColor(0xFFFA5151.toInt())
        }
        wrap.addView(del, FrameLayout.LayoutParams(delW, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
            .apply { gravity = Gravity.END })
        // Added after the button, so the card is drawn on top of it.
        wrap.addView(front, FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT))

        var x0 = 0f; var y0 = 0f; var dragging = false
        front.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> { x0 = e.rawX; y0 = e.rawY; dragging = false }
                android.view.MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - x0; val dy = e.rawY - y0
                    // A drag begins only when motion is mostly horizontal and more than 12 raw
                    // pixels leftward; the parent is then barred from intercepting, so a scrolling
                    // container cannot take over the gesture.
                    if (!dragging && kotlin.math.abs(dx) > kotlin.math.abs(dy) && dx < -12) {
                        dragging = true; v.parent?.requestDisallowInterceptTouchEvent(true)
                    }
                    // Clamped to [-delW, 0], so the card never moves right.
                    if (dragging) v.translationX = dx.coerceIn(-delW.toFloat(), 0f)
                }
                else -> {
                    // This branch covers UP, CANCEL and any other action; deleting needs a drag
                    // past 55% of delW, e.g. with delW 176 the card must sit left of -96.8.
                    if (dragging && v.translationX < -delW * 0.55f) {
                        onDelete()
                    }
                    // The card springs back on every such event, whether or not it was deleted.
                    v.animate().translationX(0f).setDuration(140).start()
                    // This listener consumes every event, so a lift (UP) without a drag is forwarded
                    // as a click.
                    if (!dragging && e.actionMasked == android.view.MotionEvent.ACTION_UP) v.performClick()
                }
            }
            true
        }
        wrap.layoutParams = LinearLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = SoftUi.dp(ctx, 8) }
        return wrap
    }
}
