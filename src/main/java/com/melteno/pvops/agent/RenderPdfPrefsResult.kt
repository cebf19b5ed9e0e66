/*
 * Saves dir and rule through the PDF preferences call, then shows the reply JSON under a banner
 * chosen by ok.
 */
package com.melteno.pvops.agent

internal suspend fun NativeFeatureActivity.renderPdfPrefsResult(dir: String, rule: String) {
        val data = ApiClient.pdfPrefsSet(this, dir, rule)
        setDataBanner(if (data?.optBoolean("ok") == true) "已保存电脑路径" else "保存失败")
        resultBox.text = data?.toString(2) ?: "无响应"
    }
