package com.melteno.pvops.agent

import android.widget.Toast

/** 把方向和目标交给后端记下；成功就刷新界面，否则提示 */
internal suspend fun AnweiFillActivity.openTargetFill(way: String, number: String) {
    val data = ApiClient.anweiFillTarget(this, jobId, way, number)
    if (data != null && data.optBoolean("ok", false)) {
        applyStatus(data)
        render()
    } else {
        // optString gives "" for a missing hint, so a blank hint also uses the fallback.
        Toast.makeText(this, data?.optString("hint")?.ifBlank { null } ?: "没记下", Toast.LENGTH_SHORT).show()
    }
}
