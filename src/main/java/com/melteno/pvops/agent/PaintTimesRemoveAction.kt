/*
 * Removes one entry from a list of time strings, then re-renders the rows. It first copies each
 * box's current text back into the list so that edits survive the rebuild.
 */
package com.melteno.pvops.agent

import android.widget.EditText
import android.widget.LinearLayout
import com.melteno.pvops.agent.AutomationBoardActivity.Companion.renderCurvePlatformPaintTimes

internal class PaintTimesRemoveAction(
    private val times: MutableList<String>,
    private val boxes: MutableList<EditText>,
    private val idx: Int,
    private val timeHost: LinearLayout,
    private val activity: AutomationBoardActivity,
) : () -> Unit {
    override fun invoke() {
        // At least one entry is always kept, so a one-item list is left unchanged.
        if (times.size <= 1) return
        boxes.forEachIndexed { i, et ->
            if (i in times.indices) times[i] = et.text?.toString() ?: ""
        }
        if (idx in times.indices) times.removeAt(idx)
        renderCurvePlatformPaintTimes(timeHost, boxes, times, activity)
    }
}
