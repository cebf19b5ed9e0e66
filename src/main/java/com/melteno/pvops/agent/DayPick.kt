package com.melteno.pvops.agent

import android.app.Activity
import android.widget.DatePicker
import androidx.appcompat.app.AlertDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** 选一天（yyyy-MM-dd），最晚到今天；用于看某一天的发电曲线。 */
object DayPick {

    /**
     * The picker opens on [day] when it parses, and on today otherwise. Months are zero-based in
     * DatePicker, so month index 2 and day 5 give "-03-05".
     */
    fun show(activity: Activity, day: String, onPick: (String) -> Unit) {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
        val start = Calendar.getInstance()
        runCatching { fmt.parse(day.trim()) }.getOrNull()?.let { start.time = it }
        val picker = DatePicker(activity).apply {
            // Curves exist only for days that have passed, so the future is not offered.
            maxDate = System.currentTimeMillis()
            init(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), null)
        }
        SoftUi.showChoices(AlertDialog.Builder(activity).setTitle("选择日期").setView(picker)
            .setPositiveButton("确定") { _, _ ->
                onPick("${picker.year}-${(picker.month + 1).toString().padStart(2, '0')}-" +
                    picker.dayOfMonth.toString().padStart(2, '0'))
            }
            .setNegativeButton("取消", null)
            .create())
    }
}
