/*
 * Asks the server to render a PDF for a job into dir. It reuses lastPdfJobId from the import step
 * or, if that is blank, takes the newest job from pdfJobs and caches its id on the activity.
 */
package com.melteno.pvops.agent

import android.widget.Toast

internal class RenderPdfFormRender(
    private val activity: NativeFeatureActivity,
    private val dir: String,
) {
    suspend fun execute() {
        var jobId = activity.lastPdfJobId
        if (jobId.isBlank()) {
            val jobs = ApiClient.pdfJobs(activity, 1)
            jobId = jobs?.optJSONArray("items")?.optJSONObject(0)?.optString("job_id").orEmpty()
            // A blank result is cached as well, so the next call queries the job list again.
            activity.lastPdfJobId = jobId
        }
        if (jobId.isBlank()) {
            Toast.makeText(activity, "请先导入材料", Toast.LENGTH_SHORT).show()
            return
        }
        activity.setDataBanner("电脑正在生成…")
        val result = ApiClient.pdfRender(activity, jobId, dir)
        val ok = result?.optBoolean("ok") == true
        activity.setDataBanner(if (ok) "已生成，可下载" else "生成失败")
        activity.resultBox.text = result?.toString(2) ?: "无响应"
    }
}
