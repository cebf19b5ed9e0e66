/*
 * Browses the computer's PDF directory listing with an empty path, prefills the export directory,
 * and lists the returned entries.
 */
package com.melteno.pvops.agent

internal suspend fun NativeFeatureActivity.renderPdfFormResult() {
        val data = ApiClient.pdfBrowse(this, "")
        // ok defaults to true, so only a null reply or an explicit false counts as failure.
        if (data == null || !data.optBoolean("ok", true)) {
            setDataBanner("浏览失败")
            resultBox.text = data?.optString("hint")?.ifBlank { null } ?: "电脑未连通"
            return
        }
        val prefs = data.optJSONObject("prefs")
        // Fills only an empty input, preferring the top-level export_dir over the one in prefs.
        if (primaryInput?.text.isNullOrBlank()) primaryInput?.setText(data.optString("export_dir").ifBlank { prefs?.optString("export_dir").orEmpty() })
        val items = data.optJSONArray("items")
        resultBox.text = buildString {
            append("点下方「导入桌面」或把路径填进导出目录。\n")
            if (items != null) for (i in 0 until items.length()) items.optJSONObject(i)?.let { append(if (it.optBoolean("is_dir")) "📁 " else "📄 ").append(it.optString("name")).append('\n').append(it.optString("path")).append('\n') }
        }
        setDataBanner("已就绪 · 电脑目录")
    }
