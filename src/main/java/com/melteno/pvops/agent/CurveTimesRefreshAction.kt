/*
 * Adds a curve time slot by copying each edit box's text back into times at the same index,
 * appending 12:00 and re-rendering the time rows.
 */
package com.melteno.pvops.agent

import android.widget.EditText
import android.widget.LinearLayout

internal class CurveTimesRefreshAction(
    private val boxes: MutableList<EditText>,
    private val times: MutableList<String>,
    private val timeHost: LinearLayout,
    private val activity: AutomationBoardActivity
) : () -> Unit {
    override operator fun invoke() {
        // Typed values reach the list before the re-render; boxes beyond the list's size are
        // skipped.
        boxes.forEachIndexed { idx, eb ->
            if (idx in times.indices) times[idx] = eb.text?.toString().orEmpty()
        }
        times.add("12:00")
        AutomationBoardActivity.renderCurvePlatformPaintTimes(timeHost, boxes, times, activity)
    }
}
