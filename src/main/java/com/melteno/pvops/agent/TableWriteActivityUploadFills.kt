/*
 * Uploads each file as a target of one master job, passing each returned job id to the next
 * upload, then redraws.
 */
package com.melteno.pvops.agent

import android.net.Uri

internal suspend fun TableWriteActivity.uploadFills(uris: List<Uri>) {
    val names = mutableListOf<String>()
    for (uri in uris) {
        val saved = ApiClient.tableWriteMasterUpload(this, uri, "target", masterJobId)
        if (saved == null || !saved.optBoolean("ok", false)) {
            setBanner("上传失败")
            resultBox.text = saved?.optString("hint").orEmpty().ifBlank { "请选择表格。" }
            return
        }
        masterJobId = saved.optString("job_id")
        names.add(displayName(uri))
        // Overwritten on every pass, so it ends with the last upload's server name, or with all
        // local names joined by 、 when that name is blank.
        fillFileName = saved.optString("file_name").ifBlank { names.joinToString("、") }
    }
    setBanner("已交电脑")
    renderScaffold()
}
