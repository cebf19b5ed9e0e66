/*
 * Uploads a picked spreadsheet as a new template or as a replacement for replaceId, then reports
 * the outcome by banner, toast, and either the result box or a refresh.
 */
package com.melteno.pvops.agent

import android.net.Uri
import android.view.View
import android.widget.Toast

internal suspend fun NativeFeatureActivity.pickSpreadsheetResult(replaceId: String, uri: Uri) {
        val data = if (replaceId == "new") ApiClient.templateLibraryUpload(this, uri) else ApiClient.templateShelfReplace(this, uri, replaceId)
        // A non-blank server hint wins; otherwise null data gives the no-connection text, and ok
        // chooses between the office or plain success text and failure.
        val hint = data?.optString("hint").orEmpty().ifBlank { data?.let { if (it.optBoolean("ok")) if (replaceId.startsWith("office:")) "已按模板填写并导出到电脑" else "已保存" else "没有完成" } ?: "电脑没连上" }
        setDataBanner(if (data?.optBoolean("ok") == true) "已就绪" else "失败")
        Toast.makeText(this, hint, Toast.LENGTH_LONG).show()
        if (replaceId.startsWith("office:")) {
            resultBox.text = hint
            resultBox.visibility = View.VISIBLE
        } else refreshData()
    }
