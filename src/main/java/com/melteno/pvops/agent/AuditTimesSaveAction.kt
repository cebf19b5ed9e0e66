/*
 * Saves audit times by storing the gap box's interval on the activity and sending it with the
 * enabled flag and normalized times, then reloading on success.
 */
package com.melteno.pvops.agent

import android.widget.EditText
import android.widget.Toast

internal class AuditTimesSaveAction(private val activity: AutomationBoardActivity, private val gapBox: EditText, private val enabled: Boolean, private val normalized: List<String>) { suspend fun run() {
        activity.itemIntervalSec = activity.readInterval(gapBox)
        val r = ApiClient.setOmCurveAuto(activity, enabled, true, normalized, activity.itemIntervalSec)
        if (r?.optBoolean("ok") == true) {
            Toast.makeText(activity, "已保存审核时刻", Toast.LENGTH_SHORT).show()
            activity.reload()
        } else {
            // A blank hint falls back to error; only a null response shows the fixed failure text.
            Toast.makeText(activity, r?.optString("hint")?.ifBlank { r.optString("error") } ?: "保存失败", Toast.LENGTH_LONG).show()
        }
    }
}
