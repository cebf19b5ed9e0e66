/*
 * Fetches up to 20 recent PDF jobs and shows them as indented JSON.
 */
package com.melteno.pvops.agent

internal suspend fun NativeFeatureActivity.renderPdfJobsResult() {
        val data = ApiClient.pdfJobs(this, 20)
        if (data == null || !data.optBoolean("ok", true)) {
            setDataBanner("刷新失败")
            resultBox.text = "电脑未连通"
            return
        }
        val jobs = data.optJSONArray("items")
        // Keeps the first item's job_id, or an empty string when items is missing or empty.
        lastPdfJobId = jobs?.optJSONObject(0)?.optString("job_id").orEmpty()
        setDataBanner("已就绪 · 最近 ${data.optInt("count")} 个任务")
        resultBox.text = data.toString(2)
    }
