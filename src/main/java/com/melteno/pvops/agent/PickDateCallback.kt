/*
 * Returns a callback that writes the picked date to the range start or end, switches the quick
 * range to custom, then redraws.
 */
package com.melteno.pvops.agent

/** 选好日期后写入起或止日期，并切到自定义范围。 */
internal fun pickDateCallback(start: Boolean, activity: InvoiceAnnexActivity): (String) -> Unit {
    return { picked ->
        if (start) activity.dateFrom = picked else activity.dateTo = picked
        activity.quick = "custom"
        activity.render()
    }
}
