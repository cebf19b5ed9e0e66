/*
 * Uploads each file under one empty-form job, passing each returned job id to the next upload,
 * then replaces the stored names and redraws.
 */
package com.melteno.pvops.agent

import android.net.Uri

internal suspend fun TableWriteActivity.uploadEmpties(uris: List<Uri>) {
    val names = mutableListOf<String>()
    for (uri in uris) {
        val saved = ApiClient.tableWriteEmptyUpload(this, uri, emptyJobId)
        // The first failure returns before emptyNames is replaced, though earlier uploads have
        // already updated emptyJobId.
        if (saved == null || !saved.optBoolean("ok", false)) {
            setBanner("上传失败")
            resultBox.text = saved?.optString("hint").orEmpty().ifBlank { "这份材料没放进去。" }
            return
        }
        emptyJobId = saved.optString("job_id")
        // Prefers the local display name, falling back to the server's file name.
        names.add(displayName(uri).ifBlank { saved.optString("file_name") })
    }
    emptyNames.clear()
    emptyNames.addAll(names.filter { it.isNotBlank() })
    emptyFileName = emptyNames.joinToString("\n")
    fillNotice = ""
    setBanner("已放入")
    renderScaffold()
}
