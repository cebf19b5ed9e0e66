/*
 * Shows a sheet's label, or its name when the label is blank.
 */
package com.melteno.pvops.agent

internal object BillResultSummaryLabel : (BillMakeActivity.Sheet) -> CharSequence {
    override fun invoke(s: BillMakeActivity.Sheet): CharSequence = s.label.ifBlank { s.name }
}
