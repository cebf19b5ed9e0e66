/*
 * Submits non-blank lines for parsing, applies the returned status, then starts runAnwei with
 * false and no confirmed block.
 */
package com.melteno.pvops.agent

import android.widget.Toast

/**
 * 开始填：
 *   1. 名单不为空就先交给后端解析，交不上就提示并停下；
 *   2. 进入 runAnwei 填写。
 */
internal suspend fun AnweiFillActivity.startFill(lines: String) {
    // ① 提交名单到后端解析（空白时跳过）
    if (lines.isNotBlank()) {
        val res = ApiClient.anweiFillLines(this, jobId, lines)
        // A null reply or a missing ok flag counts as failure and stops before runAnwei.
        if (res == null || !res.optBoolean("ok", false)) {
            setBanner("名单没交上")
            Toast.makeText(this, res?.optString("hint")?.ifBlank { null } ?: "编号没有读到", Toast.LENGTH_SHORT).show()
            return
        }
        applyStatus(res)
    }

    // ② 进入填写循环
    runAnwei(false, null)
}
