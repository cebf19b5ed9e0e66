/*
 * Shows a bottom-anchored dialog with two Wheel columns for hour and minute, preset from the given
 * values. The chosen pair is passed to onPick only when the confirm button is pressed. Each call
 * builds a fresh view tree: a title, the wheels split by a colon, captions under the wheels, and a
 * cancel/confirm row. Nothing is stored between calls, and cancel only dismisses.
 */
package com.melteno.pvops.agent

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 时:分 滚轮面板——底部弹出、圆角，
 * 左 0-23 时 / 右 0-59 分，下方"时/分"标签 + [取消][确定]。
 */
object TimePickSheet {

    fun show(
        activity: Activity,
        hour: Int,
        minute: Int,
        onPick: (hour: Int, minute: Int) -> Unit,
    ) {
        val dlg = Dialog(activity)
        // Out-of-range inputs are clamped, so hour 25 opens at 23 and minute -5 opens at 0.
        val hourWheel = Wheel(activity, 24, hour.coerceIn(0, 23))
        val minWheel = Wheel(activity, 60, minute.coerceIn(0, 59))
        // Both wheels share this fixed height so the two columns line up.
        val panelH = SoftUi.dp(activity, 220)

        val radius = SoftUi.dp(activity, 20).toFloat()
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val p = SoftUi.dp(activity, 16)
            setPadding(p, p, p, p)
            background = GradientDrawable().apply {
                setColor(SoftUi.color(activity, R.color.pv_surface))
                // cornerRadii takes x/y pairs for the top-left, top-right, bottom-right and
                // bottom-left corners. Only the top two are rounded, because the panel sits on the
                // bottom edge of the screen.
                cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
            }
        }

        // 标题：每天几点提醒
        root.addView(TextView(activity).apply {
            text = "每天几点提醒"
            textSize = 17f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            setTextColor(SoftUi.color(activity, R.color.pv_text))
            setPadding(0, SoftUi.dp(activity, 4), 0, SoftUi.dp(activity, 8))
        })

        // 双列滚轮，外加"时/分"标签
        root.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            // Zero width with weight 1 splits the row evenly between the two wheels, and the colon
            // keeps its natural width.
            addView(hourWheel, LinearLayout.LayoutParams(0, panelH, 1f))
            addView(TextView(activity).apply {
                text = ":"
                textSize = 22f
                gravity = Gravity.CENTER
                setTextColor(SoftUi.color(activity, R.color.pv_text))
            })
            addView(minWheel, LinearLayout.LayoutParams(0, panelH, 1f))
        })
        root.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            addView(caption(activity, "时"), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // This 16dp spacer takes roughly the colon's place, so each caption sits under its own
            // wheel.
            addView(View(activity), LinearLayout.LayoutParams(SoftUi.dp(activity, 16), 1))
            addView(caption(activity, "分"), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })

        // 取消 / 确定
        root.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, SoftUi.dp(activity, 12), 0, 0)
            addView(SoftUi.actionBtn(activity, "取消", false, true) { dlg.dismiss() },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginEnd = SoftUi.dp(activity, 8)
                })
            addView(SoftUi.actionBtn(activity, "确定", true, true) {
                // onPick runs before dismiss, with each wheel's value at the moment of the press.
                onPick(hourWheel.value, minWheel.value)
                dlg.dismiss()
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })

        dlg.setContentView(root)
        // Full width and bottom gravity make the dialog a bottom sheet, and the transparent window
        // background lets the rounded top corners show.
        dlg.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dlg.show()
    }

    /**
     * Small muted label used for the hour and minute captions.
     */
    private fun caption(activity: Activity, s: String) = TextView(activity).apply {
        text = s
        textSize = 12f
        gravity = Gravity.CENTER
        setTextColor(SoftUi.color(activity, R.color.pv_muted))
    }
}
