/*
 * Uploads the files in order, each under the job id the previous reply returned; the first null or
 * failed reply shows a hint and returns before renderScaffold.
 */
package com.melteno.pvops.agent

import android.net.Uri

/** 按顺序上传多份总表，后一份沿用前一份返回的 job_id。 */
internal suspend fun TableWriteActivity.uploadMasters(uris: List<Uri>) {
    val names = mutableListOf<String>()
    for (uri in uris) {
        val label = displayName(uri)
        val up = ApiClient.tableWriteMasterUpload(this, uri, "master", masterJobId)
        if (up == null || !up.optBoolean("ok", false)) {
            setBanner("上传失败")
            resultBox.text = up?.optString("hint").orEmpty().ifBlank { "请选择 xlsx。" }
            return
        }
        masterJobId = up.optString("job_id")
        up.optJSONArray("columns")?.let { masterColumns = it }
        names.add(label)
        // The server's file_name wins; otherwise display names a and b give "a、b".
        masterFileName = up.optString("file_name").ifBlank { names.joinToString("、") }
    }
    setBanner("已交电脑")
    renderScaffold()
}
