/*
 * Builds and fills the top bars of sub-pages and the freshness text in the main shell's toolbar.
 * bar creates a horizontal strip with a back button, an ellipsized title and a hidden freshness
 * label, and returns all three in Bar so callers can update them. apply later writes the line from
 * WorkbenchFresh.line into that label and shows it. setMain pushes the same kind of line into
 * MainActivity's toolbar, and paintMainFromHome feeds it the cached home_bundle object.
 */
package com.melteno.pvops.agent

import android.app.Activity
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.json.JSONObject

/** 子页顶栏与刷新小字，与工作台刷新条共用文案。 */
object ChromeFresh {

    /** 主壳顶栏：展示首页数据的刷新情况。 */
    fun setMain(activity: Activity?, obj: JSONObject?) {
        // Any activity other than MainActivity is ignored, so callers may pass whatever activity
        // they hold.
        val main = activity as? MainActivity ?: return
        // A null object yields an empty line.
        val line = obj?.let { WorkbenchFresh.line(it, false) }.orEmpty()
        // The background-fetch line is blanked rather than shown in the main toolbar.
        main.setToolbarFresh(if (line == "后台正在拉取") "" else line)
    }

    fun paintMainFromHome(activity: Activity?) {
        val main = activity ?: return
        // Reads the home data from PageCache under the home_bundle key and passes whatever comes
        // back, including null, on to setMain.
        setMain(main, PageCache.get(main, "home_bundle"))
    }

    data class Bar(
        val root: LinearLayout,
        val title: TextView,
        val fresh: TextView,
    )

    fun bar(activity: Activity, title: String): Bar {
        val root = LinearLayout(activity)
        /**
         * These are fixed resource ids, so every bar built here carries the same ids for its
         * strip, back button, title and freshness label.
         */
        root.id = R.id.page_back_strip
        root.orientation = LinearLayout.HORIZONTAL
        root.gravity = Gravity.CENTER_VERTICAL
        root.elevation = 0f
        root.setBackgroundColor(SoftUi.color(activity, R.color.pv_light))
        root.setPadding(SoftUi.dp(activity, 16), SoftUi.dp(activity, 8), SoftUi.dp(activity, 8), SoftUi.dp(activity, 8))

        /**
         * The chevron drawable is the button's background and its text stays empty. The content
         * description supplies the accessible label.
         */
        val back = TextView(activity).apply {
            id = R.id.btnBack
            text = ""
            contentDescription = activity.getString(R.string.page_back)
            gravity = Gravity.CENTER
            includeFontPadding = false
            setTextColor(ContextCompat.getColor(activity, R.color.pv_text))
            textSize = 18f
            background = ContextCompat.getDrawable(activity, R.drawable.ic_chevron_left)
            isClickable = true
            isFocusable = true
            elevation = 0f
            layoutParams = LinearLayout.LayoutParams(SoftUi.dp(activity, 32), SoftUi.dp(activity, 32))
            setOnClickListener { PageBack.goBack(activity) }
        }
        val ripple = TypedValue()
        /**
         * The borderless ripple is set as the foreground only if the theme resolves the attribute.
         * Otherwise this code gives the button no press effect.
         */
        if (activity.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true)) {
            back.foreground = ContextCompat.getDrawable(activity, ripple.resourceId)
        }

        val titleView = TextView(activity).apply {
            id = R.id.page_back_title
            text = title
            textSize = 18f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(SoftUi.color(activity, R.color.pv_text))
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            // Zero width with weight 1 lets the title take the leftover space. This pushes the
            // freshness label to the right end and ellipsizes long titles.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = SoftUi.dp(activity, 8)
            }
        }

        val fresh = SoftUi.freshCorner(activity).apply {
            id = R.id.page_back_fresh
            // The label stays hidden until apply is called, so a bar with no freshness data shows
            // nothing here.
            visibility = View.GONE
        }

        root.addView(back)
        root.addView(titleView)
        root.addView(fresh)
        PageChrome.styleBackBadge(back)
        return Bar(root, titleView, fresh)
    }

    fun apply(view: TextView, obj: JSONObject?, loading: Boolean = false) {
        // The loading flag only matters when there is no object or it is still pending. For
        // settled data the line is always built with loading false.
        view.text = if (obj == null || WorkbenchFresh.isPending(obj)) {
            WorkbenchFresh.line(obj, loading)
        } else {
            WorkbenchFresh.line(obj, false)
        }
        view.visibility = View.VISIBLE
    }
}
