/*
 * Appends a default 12:00 audit time to the shared list, then repaints the rows so the new entry
 * appears.
 */
package com.melteno.pvops.agent

import android.widget.LinearLayout

internal class AuditTimesAddRowAction(private val times: MutableList<String>, private val rows: LinearLayout, private val activity: AutomationBoardActivity) : () -> Unit { 
    override fun invoke() {
        times.add("12:00")
        AutomationBoardActivity.editAuditTimesPaintRows(rows, times, activity)
    }
}
