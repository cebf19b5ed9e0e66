/*
 * Builds and configures SwipeRefreshLayout pull-to-refresh containers tinted with the pv_text
 * color. make creates the layout and installs a scroll-up check that walks the whole child tree,
 * so the pull gesture only starts when nothing inside can still scroll up. page wraps content in a
 * NestedScrollView inside such a layout, while attach only tints an existing layout and sets its
 * listener. Callers end the spinner with stop once loading finishes.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * 统一下拉刷新：SwipeRefreshLayout。
 *
 * 用法：
 *  - [page]：把内容包进 NestedScrollView，再包一层 SRL。
 *  - [attach]：已有 SwipeRefreshLayout（如根布局本身就是它）→ 只设主题色并挂刷新监听；
 *    列表区的滚动由列表自身负责，本工具不包列表。
 */
object PullRefresh {

    /** 创建并返回一个带主题色的 SwipeRefreshLayout（不包内容，由调用方或 [page] 添加）。 */
    fun make(context: Context, onRefresh: () -> Unit): SwipeRefreshLayout {
        return SwipeRefreshLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            setColorSchemeColors(SoftUi.color(context, R.color.pv_text))
            setOnRefreshListener { onRefresh() }
            // The recursive check lets any scrollable descendant, not just the direct child, keep
            // the pull from starting while it is not at its top.
            setOnChildScrollUpCallback { _, child -> childCanScrollUp(child) }
        }
    }

    /** 该 View 或其子树内是否有任一 View 还能向上滚动 */
    private fun childCanScrollUp(child: View?): Boolean {
        if (child == null) return false
        // Direction -1 means upward; a true result here ends the search early without visiting
        // children.
        if (child.canScrollVertically(-1)) return true
        if (child is ViewGroup) {
            for (i in 0 until child.childCount) {
                if (childCanScrollUp(child.getChildAt(i))) return true
            }
        }
        return false
    }

    /**
     * 给已存在的 [srl] 设主题色并挂刷新监听。
     * 常用于根布局本身就是 SwipeRefreshLayout 的页面。
     */
    fun attach(srl: SwipeRefreshLayout, onRefresh: () -> Unit) {
        srl.setColorSchemeColors(SoftUi.color(srl.context, R.color.pv_text))
        srl.setOnRefreshListener { onRefresh() }
    }

    /**
     * 把 [content] 包进 NestedScrollView，再包成带下拉刷新的 SRL 并返回。
     * 刷新监听已由 [make] 挂好。
     */
    fun page(context: Context, content: View, onRefresh: () -> Unit): SwipeRefreshLayout {
        val srl = make(context, onRefresh)
        val scroll = NestedScrollView(context).apply {
            // Fill viewport so short content still stretches to the screen and can be pulled down.
            isFillViewport = true
            overScrollMode = View.OVER_SCROLL_ALWAYS
            addView(content, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        srl.addView(scroll, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return srl
    }

    /** 停止刷新动画（可传 null）。 */
    fun stop(srl: SwipeRefreshLayout?) {
        // Null-safe, so callers can stop a layout that was never created.
        srl?.isRefreshing = false
    }
}
