/*
 * Sends an empty way and number, and clears the local anweiDir and anweiTarget only when the reply
 * is ok.
 */
package com.melteno.pvops.agent

/** 清空目标：后端置空成功后，本地方向与目标也清掉并刷新 */
internal suspend fun AnweiFillActivity.openTargetReset() {
    val data = ApiClient.anweiFillTarget(this, jobId, "", "")
    if (data != null && data.optBoolean("ok", false)) {
        anweiDir = ""
        anweiTarget = ""
        applyStatus(data)
        render()
    }
}
