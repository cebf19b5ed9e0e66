/*
 * Removes the audit time whose index is stored in the input's tag, then repaints the rows, but
 * refuses to empty the list.
 */
package com.melteno.pvops.agent

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

internal class AuditTimesRemoveRowAction(private val times: MutableList<String>, private val activity: AutomationBoardActivity, private val input: EditText, private val rows: LinearLayout) : () -> Unit { 
    override fun invoke() {
        if (times.size <= 1) {
            Toast.makeText(activity, "至少留一个时刻", Toast.LENGTH_SHORT).show()
            return
        }
        // A missing or non-Int tag, or an index already out of range, leaves the list untouched.
        val idx = input.tag as? Int ?: return
        if (idx !in times.indices) return
        times.removeAt(idx)
        AutomationBoardActivity.editAuditTimesPaintRows(rows, times, activity)
    }
}
