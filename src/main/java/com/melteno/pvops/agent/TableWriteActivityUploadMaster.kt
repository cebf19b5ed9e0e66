/*
 * Uploads one spreadsheet as "target" for the fill role or "master" otherwise, under the current
 * masterJobId; success stores the returned job and columns and re-renders, while failure only
 * shows a hint.
 */
package com.melteno.pvops.agent

import android.net.Uri

/** 上传一份总表；role 为 fill 时作为待填表上传。 */
internal suspend fun TableWriteActivity.uploadMaster(role: String, uri: Uri) {
    val kind = if (role == "fill") "target" else "master"
    val up = ApiClient.tableWriteMasterUpload(this, uri, kind, masterJobId)
    if (up != null && up.optBoolean("ok", false)) {
        masterJobId = up.optString("job_id")
        up.optJSONArray("columns")?.let { arr ->
            masterColumns = arr
            // The selection resets only when columns come back, and then holds just the non-blank
            // selected_default entries.
            selectedCols.clear()
            up.optJSONArray("selected_default")?.let { sel ->
                for (i in 0 until sel.length()) {
                    sel.optString(i).takeIf { it.isNotBlank() }?.let { selectedCols.add(it) }
                }
            }
        }
        setBanner("已交电脑")
        resultBox.text = up.optString("hint").ifBlank { "两份表都交上后，勾列再点按总表填写。" }
        renderScaffold()
        return
    }
    setBanner("上传失败")
    resultBox.text = up?.optString("hint").orEmpty().ifBlank { "请确认已配对，并选择 xlsx。" }
}
