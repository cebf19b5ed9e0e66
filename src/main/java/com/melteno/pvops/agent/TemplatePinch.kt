package com.melteno.pvops.agent

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout

/**
 * 双指缩放容器：里面的表格按左上角放大缩小（1–3 倍），放大后单指左右拖看右边。
 * 量出的高度跟着放大，外层 ScrollView 照常上下滚。
 */
class TemplatePinch(context: Context) : FrameLayout(context) {

    private var scale = 1f
    private var panX = 0f
    private var lastX = 0f

    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomTo(scale * detector.scaleFactor)
            return true
        }
    })

    private fun zoomTo(next: Float) {
        val s = next.coerceIn(MIN, MAX)
        if (s == scale) return
        scale = s
        // The height changes with the scale, so the parent scroll range follows.
        requestLayout()
        place()
    }

    /** 子视图左上角对齐缩放，横向平移限制在放大后多出的宽度内。 */
    private fun place() {
        val child = getChildAt(0) ?: return
        val spare = (child.width * scale - width).coerceAtLeast(0f)
        panX = panX.coerceIn(-spare, 0f)
        child.pivotX = 0f
        child.pivotY = 0f
        child.scaleX = scale
        child.scaleY = scale
        child.translationX = panX
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val child = getChildAt(0) ?: return
        // For example, a 600px table at 1.5x reports 900px, so the outer ScrollView can reach its
        // bottom.
        setMeasuredDimension(measuredWidth, (child.measuredHeight * scale).toInt())
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        place()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        detector.onTouchEvent(ev)
        when (ev.actionMasked) {
            // A second finger means a pinch: the outer ScrollView must not take the gesture.
            MotionEvent.ACTION_POINTER_DOWN -> parent?.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_DOWN -> lastX = ev.x
            // When one finger of a pinch lifts, panning carries on from the finger that stays.
            MotionEvent.ACTION_POINTER_UP -> lastX = ev.getX(if (ev.actionIndex == 0) 1 else 0)
            MotionEvent.ACTION_MOVE -> {
                // One finger on a zoomed table pans it sideways; the vertical part stays with the
                // ScrollView.
                if (ev.pointerCount == 1 && scale > MIN && !detector.isInProgress) {
                    panX += ev.x - lastX
                    place()
                }
                lastX = ev.x
            }
        }
        super.dispatchTouchEvent(ev)
        return true
    }

    private companion object {
        const val MIN = 1f
        const val MAX = 3f
    }
}
