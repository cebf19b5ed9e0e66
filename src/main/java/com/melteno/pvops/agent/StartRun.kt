/*
 * Starts an invoice annex job, either from pasted numbers or an uploaded file, or else from the
 * region and date filters. On success it applies the returned status and schedules the polling
 * tick for two seconds later. On failure it clears the busy flag and shows a hint.
 */
package com.melteno.pvops.agent

import android.widget.Toast

/** 开始跑：有粘贴编号或上传文件时按编号取，否则按地区和日期条件跑。 */
internal suspend fun startRun(pasted: String, hasUpload: Boolean, activity: InvoiceAnnexActivity) {
    val resp = if (pasted.isNotBlank() || hasUpload) {
        // 粘贴编号（或给文件）：按编号取
        val fileId = if (hasUpload) activity.jobId else ""
        ApiClient.invoiceAnnexLines(activity, pasted, fileId)
    } else {
        // 没有粘贴也没有文件：按地区和日期条件跑
        val from = if (activity.getAllDates()) "" else activity.dateFrom
        val to = if (activity.getAllDates()) "" else activity.dateTo
        ApiClient.invoiceAnnexRun(activity, activity.jobId, activity.region, from, to, activity.getAllDates())
    }
    if (resp?.optBoolean("ok", false) == true) {
        activity.applyStatus(resp)
        activity.render()
        // 启动轮询（每 2s)
        activity.poller.removeCallbacks(activity.pollTick)
        activity.poller.postDelayed(activity.pollTick, 2000)
        return
    }
    activity.runBusy = false
    activity.setBanner("开始失败")
    Toast.makeText(
        activity,
        resp?.optString("hint")?.ifBlank { null } ?: if (pasted.isNotBlank() || hasUpload) "没有编号" else "开始失败",
        Toast.LENGTH_SHORT
    ).show()
    activity.render()
}
