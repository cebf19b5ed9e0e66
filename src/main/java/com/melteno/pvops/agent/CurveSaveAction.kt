/*
 * Saves the curve automation on/off state with the normalized times and the activity's current
 * interval, toasts the outcome, and reloads the board only on success.
 */
package com.melteno.pvops.agent

import android.widget.Toast

internal class CurveSaveAction(private val activity: AutomationBoardActivity, private val on: Boolean, private val normalized: List<String>) { suspend fun run() {
        val r = ApiClient.setOmCurveAuto(
            activity,
            on,
            true,
            normalized,
            activity.itemIntervalSec
        )
        // A blank or missing hint becomes the fixed failure text.
        val msg = if (r?.optBoolean("ok") == true) "已保存" else
            r?.optString("hint")?.ifBlank { "保存失败" } ?: "保存失败"
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        if (r?.optBoolean("ok") == true) activity.reload(true)
    }
}
