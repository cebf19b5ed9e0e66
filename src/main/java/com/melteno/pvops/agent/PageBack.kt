/*
 * Adds a top return bar to any activity page that lacks its own back control, and gives that bar
 * the same back behaviour as the system back key. Lifecycle is registered as activity callbacks
 * and posts ensure after each start and resume. ensure asks PageBackPolicy whether to inject,
 * wraps the page's first view under a ChromeFresh bar, and runs PageChrome.polish in both cases.
 */
package com.melteno.pvops.agent

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.Toolbar

/**
 * 全局兜底：页面没有自带返回时，在顶部插入全局页栏。
 *
 * 不再每个 Activity 单独处理。
 */
object PageBack {
    fun ensure(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        val name = activity.javaClass.simpleName
        val skipActivity = PageBackPolicy.skipSimpleName(name)
        // This value is passed to needsInject in its firstLogin slot, so when it is true no bar is
        // injected.
        val forceShowTarget = activity is ConnectActivity &&
            !activity.showsReturnBar()

        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        if (content.childCount == 0) return

        val hasBtnBack = activity.findViewById<View>(R.id.btnBack) != null
        // Either marker id counts as an earlier injection, so repeated start and resume passes do
        // not wrap the page twice.
        val injected = activity.findViewById<View>(R.id.page_back_strip) != null ||
            activity.findViewById<View>(R.id.page_back_corner) != null
        val firstView = content.getChildAt(0)
        val hasToolbarNav = findToolbarNav(firstView)

        if (!PageBackPolicy.needsInject(skipActivity, hasBtnBack, hasToolbarNav, injected, forceShowTarget)) {
            PageChrome.polish(activity)
            return
        }

        // The first child has to be detached before it can be re-added under the new root. There
        // it gets height 0 with weight 1, so it fills the space below the bar.
        content.removeView(firstView)

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            SoftUi.applyPage(this)
        }
        val title = activity.title?.toString().orEmpty().let { if (it.isBlank()) "" else it }
        root.addView(
            ChromeFresh.bar(activity, title).root,
        )
        root.addView(
            firstView,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f),
        )
        content.addView(
            root,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )

        PageChrome.polish(activity)
    }

    fun goBack(activity: Activity) {
        // 与系统返回一致：交给 OnBackPressedDispatcher，否则直接 finish
        if (activity is ComponentActivity) {
            activity.onBackPressedDispatcher.onBackPressed()
        } else {
            activity.finish()
        }
        // The exit transition is overridden only when the back dispatch actually ended the
        // activity. A callback that handles back inside the page leaves it open.
        if (activity.isFinishing) {
            activity.overridePendingTransition(R.anim.page_hold, R.anim.page_close_exit)
        }
    }

    /**
     * Depth-first search that returns true as soon as any Toolbar in the tree shows a navigation
     * icon.
     */
    private fun findToolbarNav(root: View): Boolean {
        if (root is Toolbar && root.navigationIcon != null) return true
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                if (findToolbarNav(root.getChildAt(i))) return true
            }
        }
        return false
    }

    object Lifecycle : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) { schedule(activity) }
        override fun onActivityResumed(activity: Activity) { schedule(activity) }
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
        private fun schedule(activity: Activity) {
            // post defers ensure until the view's queued work has run. A missing content view
            // skips it.
            activity.findViewById<View>(android.R.id.content)?.post { ensure(activity) }
        }
    }
}
