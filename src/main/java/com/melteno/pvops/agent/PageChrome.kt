/*
 * Styles the back control of secondary activities as a fixed-size chevron badge and decides what
 * sits beside it. polish is the entry point: it skips finishing, destroyed and excluded
 * activities, then styles btnBack, gives it PageBack.goBack as a default click, and either mounts
 * a refresh button for CheckUpdateActivity or hides any page_overflow view elsewhere.
 * overflowButton builds the page_overflow button that attachOverflow and mountRefresh insert next
 * to the back view.
 */
package com.melteno.pvops.agent

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

/** 二级页统一：返回角标 + 右上角「刷新」（仅检查更新页）。 */
object PageChrome {

    /**
     * Matches Activity simple names, so renaming either class changes which screens are left
     * untouched.
     */
    fun skipSimpleName(name: String): Boolean = when (name) {
        "MainActivity", "BankLookupActivity" -> true
        else -> false
    }

    fun polish(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        if (skipSimpleName(activity.javaClass.simpleName)) return

        val back = activity.findViewById<View>(R.id.btnBack) ?: return
        styleBackBadge(back)
        // A listener already set by the activity is kept.
        if (!back.hasOnClickListeners()) {
            back.setOnClickListener { PageBack.goBack(activity) }
        }
        if (activity is CheckUpdateActivity) {
            mountRefresh(activity, back)
        } else {
            activity.findViewById<View?>(R.id.page_overflow)?.visibility = View.GONE
        }
    }

    fun styleBackBadge(back: View) {
        val ctx = back.context
        val size = SoftUi.dp(ctx, 28)
        val inset = SoftUi.dp(ctx, 6)
        back.elevation = 0f
        back.isEnabled = true
        back.isClickable = true
        // ImageButton is tested before ImageView because it is a subclass; other view types only
        // get size, margin and state.
        when (back) {
            is ImageButton -> {
                back.setImageResource(R.drawable.ic_chevron_left)
                back.scaleType = ImageView.ScaleType.CENTER_INSIDE
                back.setPadding(inset, inset, inset, inset)
            }
            is ImageView -> {
                back.setImageResource(R.drawable.ic_chevron_left)
                back.scaleType = ImageView.ScaleType.CENTER_INSIDE
                back.setPadding(inset, inset, inset, inset)
            }
            is TextView -> {
                // A TextView drops its text and shows the chevron as its background.
                back.text = ""
                back.includeFontPadding = false
                back.background = ContextCompat.getDrawable(ctx, R.drawable.ic_chevron_left)
                back.setPadding(inset, inset, inset, inset)
            }
        }
        back.isEnabled = true
        back.isClickable = true
        // Example: a 28 dp square with 6 dp padding on every side and an 8 dp end margin;
        // reassigning layoutParams makes the view apply the new size. A view without layout params
        // keeps its size.
        back.layoutParams?.let { lp ->
            lp.width = size
            lp.height = size
            if (lp is ViewGroup.MarginLayoutParams) {
                lp.marginEnd = SoftUi.dp(ctx, 8)
            }
            back.layoutParams = lp
        }
    }

    fun overflowButton(activity: Activity): ImageButton =
        ImageButton(activity).apply {
            id = R.id.page_overflow
            setImageResource(R.drawable.ic_more_vert)
            val tv = TypedValue()
            // The borderless ripple is used when the theme resolves the attribute; otherwise the
            // button has no background.
            background = if (activity.theme.resolveAttribute(
                    android.R.attr.selectableItemBackgroundBorderless, tv, true
                )
            ) {
                ContextCompat.getDrawable(activity, tv.resourceId)
            } else {
                null
            }
            contentDescription = activity.getString(R.string.menu_check_update)
            scaleType = ImageView.ScaleType.CENTER
            setOnClickListener { openUpdate(activity) }
            layoutParams = LinearLayout.LayoutParams(SoftUi.dp(activity, 40), SoftUi.dp(activity, 40))
        }

    private fun mountRefresh(activity: CheckUpdateActivity, back: View) {
        // An existing page_overflow button is reused; otherwise one is added only when the back
        // view's parent is a horizontal LinearLayout, and without that nothing is mounted.
        var btn = activity.findViewById<ImageButton?>(R.id.page_overflow)
        if (btn == null) {
            val parent = back.parent
            if (parent is LinearLayout && parent.orientation == LinearLayout.HORIZONTAL) {
                parent.addView(overflowButton(activity))
                btn = activity.findViewById(R.id.page_overflow)
            }
        }
        btn ?: return
        btn.visibility = View.VISIBLE
        // The button is repurposed from the overflow default, replacing its icon, description and
        // update-opening click with a tinted refresh that calls onChromeRefresh.
        btn.setImageResource(R.drawable.ic_refresh)
        btn.imageTintList = ColorStateList.valueOf(SoftUi.color(activity, R.color.pv_text))
        btn.contentDescription = "刷新"
        btn.setOnClickListener { activity.onChromeRefresh() }
    }

    /** 在返回角标所在的横向 LinearLayout 中追加「更多」按钮 */
    fun attachOverflow(activity: Activity, back: View) {
        // The id check makes repeated calls add at most one button.
        if (activity.findViewById<View?>(R.id.page_overflow) != null) return
        val parent = back.parent
        if (parent !is LinearLayout || parent.orientation != LinearLayout.HORIZONTAL) return
        parent.addView(overflowButton(activity))
    }

    fun openUpdate(activity: Activity) {
        activity.startActivity(Intent(activity, CheckUpdateActivity::class.java))
    }
}
