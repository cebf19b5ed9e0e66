/*
 * Shows a readiness dialog that lists what is still missing before a feature can be used, and acts
 * as a gate for callers. A caller fetches a snapshot through ApiClient, then passes it to
 * guardOrShow, which either lets the action proceed or shows the card and returns false. show
 * filters the items, moves to the UI thread, and skips creating a card while the stored dialog is
 * still showing. The dismiss listener clears that shared field. buildCard assembles the card in
 * code, without layout resources.
 */
package com.melteno.pvops.agent

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * 「现在还用不了」可用性弹卡 + 网关。
 *
 * 不给重试钮/前往按钮，只给「我知道了」关闭。
 */
object UseReadyGate {

    // Only one dialog survives; rapid double-trigger guard.
    @Volatile private var dialog: Dialog? = null

    /** Fetch the server-side readiness snap. */
    fun fetch(context: Context): ApiClient.UseReadySnap? = ApiClient.fetchUseReady(context)

    /**
     * 弹卡（已在显示时不重复弹）。只展示有 label 的缺项；全部为空时退回「电脑后台还没起来」。
     * 可从任意线程调用（内部 runOnUiThread）。
     */
    fun show(activity: Activity, items: List<ApiClient.UseReadyItem>) {
        if (activity.isFinishing || activity.isDestroyed) return
        // Items with blank labels are dropped, and if none remain a single pc item is shown
        // instead, so the card is never empty. For example, two items whose labels are both blank
        // yield only the PC_DOWN entry.
        val rows = items.filter { it.label.isNotBlank() }
            .ifEmpty {
                listOf(
                    ApiClient.UseReadyItem(
                        key = "pc",
                        label = UseReadyCopy.PC_DOWN_LABEL,
                        why = UseReadyCopy.PC_DOWN_WHY,
                    )
                )
            }
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so show is callable from any thread.
        activity.runOnUiThread {
            // This is checked again because the activity can finish between posting the block and
            // running it.
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            // This check runs on the main thread, so two quick calls are serialized and the second
            // one sees the first card showing.
            if (dialog?.isShowing == true) return@runOnUiThread
            val d = Dialog(activity).apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                setCancelable(true)
            }
            // The done callback captures d, so the button dismisses exactly this dialog.
            d.setContentView(buildCard(activity, rows) { d.dismiss() })
            // Clearing the field on dismiss lets a later show call build a fresh card. This covers
            // both the button and a back-press cancel, because the dialog is cancelable.
            d.setOnDismissListener { dialog = null }
            // A match-parent window width lets the 24dp padding of the wrapper decide the card's
            // side margins.
            d.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            // Translucent black ARGB background behind the card.
            d.window?.setBackgroundDrawable(ColorDrawable(0x73000000))
            // The dialog is stored before show so that the catch block can reset it if show
            // throws.
            dialog = d
            try {
                d.show()
                Log.i("UseReady", "dialog ${rows.joinToString { it.key }}")
            } catch (e: Exception) {
                // Resetting the field here keeps a dialog that never appeared from blocking later
                // calls.
                dialog = null
                Log.e("UseReady", "dialog fail", e)
            }
        }
    }

    /**
     * [snap.ready] 且没有缺项则放行；否则弹卡并返回 false（拦下）。
     */
    fun guardOrShow(activity: Activity, snap: ApiClient.UseReadySnap): Boolean {
        // Both conditions must hold, so a snap marked ready that still lists missing items is
        // blocked.
        if (snap.ready && snap.missing.isEmpty()) return true
        // When called off the UI thread, false can be returned before the card is visible.
        show(activity, snap.missing)
        return false
    }

    // ── view construction ──

    private fun dp(ctx: Context, n: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, n.toFloat(), ctx.resources.displayMetrics).toInt()

    /**
     * Builds the card in root, stacking the title, the lead, a scrolling body, a 16dp spacer and
     * the full-width done button in that order, then centers root inside a padded wrapper.
     */
    private fun buildCard(
        ctx: Context, rows: List<ApiClient.UseReadyItem>, onDone: () -> Unit,
    ): LinearLayout {
        val card = GradientDrawable().apply {
            setColor(0xFFFFFFFF.toInt())
            cornerRadius = dp(ctx, 20).toFloat()
        }
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 20), dp(ctx, 22), dp(ctx, 20), dp(ctx, 18))
            background = card
            contentDescription = UseReadyCopy.TITLE
        }

        val title = TextView(ctx).apply {
            // Platform ids give the title and the button fixed ids without any resource file.
            id = android.R.id.title
            text = UseReadyCopy.TITLE
            contentDescription = UseReadyCopy.TITLE
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(0xFF191919.toInt())
        }
        val lead = TextView(ctx).apply {
            text = UseReadyCopy.LEAD
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setTextColor(0xFF888888.toInt())
            setPadding(0, dp(ctx, 8), 0, dp(ctx, 12))
        }
        val body = TextView(ctx).apply {
            // This uses the same joining as UseReadyCopy.body but leaves out the lead, which has
            // its own TextView above.
            text = rows.joinToString("\n\n") { item ->
                if (item.why.isBlank()) item.label else "${item.label}\n${item.why}"
            }
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTextColor(0xFF191919.toInt())
            setLineSpacing(0f, 1.15f)
        }
        val done = Button(ctx).apply {
            id = android.R.id.button1
            text = UseReadyCopy.DONE
            contentDescription = UseReadyCopy.DONE
            // Turning off all caps keeps the button text as written.
            isAllCaps = false
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(0xFFFFFFFF.toInt())
            background = GradientDrawable().apply {
                setColor(0xFF1677FF.toInt())
                cornerRadius = dp(ctx, 8).toFloat()
            }
            minimumHeight = dp(ctx, 44)
            setOnClickListener { onDone() }
        }
        // The body goes inside a ScrollView so that a long list of items can scroll.
        val bodyScroll = ScrollView(ctx).apply {
            addView(body, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        root.addView(title)
        root.addView(lead)
        root.addView(bodyScroll)
        // This empty LinearLayout is a fixed 16dp gap above the button.
        root.addView(LinearLayout(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 16))
        })
        root.addView(done,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Centered card.
        val wrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // The 24dp padding keeps the card away from the screen edges.
            setPadding(dp(ctx, 24), dp(ctx, 24), dp(ctx, 24), dp(ctx, 24))
            addView(root, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        return wrap
    }
}
