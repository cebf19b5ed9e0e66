/*
 * Looks in the listing returned for an empty path for an entry whose name contains 桌面, then asks
 * the server to import from that entry's path. On success the returned job_id is stored in
 * activity.lastPdfJobId, which the render step reads. The raw response is shown either way.
 */
package com.melteno.pvops.agent

import android.widget.Toast

internal class RenderPdfFormImportDesktop(
    private val activity: NativeFeatureActivity,
) {
    suspend fun execute() {
        val browse = ApiClient.pdfBrowse(activity, "")
        val items = browse?.optJSONArray("items")
        var desktop = ""
        if (items != null) {
            for (i in 0 until items.length()) {
                val o = items.optJSONObject(i) ?: continue
                // Only the first match is used. With no match, desktop stays blank and nothing is
                // imported.
                if (o.optString("name").contains("桌面")) {
                    desktop = o.optString("path")
                    break
                }
            }
        }
        if (desktop.isBlank()) {
            Toast.makeText(activity, "未找到桌面路径", Toast.LENGTH_SHORT).show()
            return
        }
        activity.setDataBanner("正在从电脑导入…")
        val result = ApiClient.pdfImportPc(activity, desktop)
        if (result?.optBoolean("ok") == true) {
            activity.lastPdfJobId = result.optString("job_id")
            activity.setDataBanner("已导入，可点电脑生成 PDF")
        } else {
            activity.setDataBanner("导入失败")
        }
        // A null response shows 无响应. Otherwise the JSON is pretty-printed with a two-space indent.
        activity.resultBox.text = result?.toString(2) ?: "无响应"
    }
}
