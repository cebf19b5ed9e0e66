/*
 * Submits a format job built from ins and shows the indented reply JSON, or a no-response text on
 * null.
 */
package com.melteno.pvops.agent

internal suspend fun NativeFeatureActivity.renderFormatFormResult(ins: String) {
        val data = ApiClient.postFormatAiJob(this, ins)
        setDataBanner(if (data?.optBoolean("ok") == true) "已提交电脑" else "提交失败")
        resultBox.text = data?.toString(2) ?: "无响应"
    }
