/*
 * Reads the bytes of each picked file off the main thread and posts them as multipart "files"
 * parts to the upload endpoint. It then records the file names and updates the status, banner and
 * view.
 */
package com.melteno.pvops.agent

import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 上传含发票编号的材料给电脑。 */
internal suspend fun uploadAnnex(uris: List<Uri>, activity: InvoiceAnnexActivity) {
    val parts = ArrayList<Triple<String, String, ByteArray>>()
    withContext(Dispatchers.IO) {
        for (uri in uris) {
            // A uri whose stream cannot be opened is skipped, so parts may hold fewer entries than
            // uris.
            activity.contentResolver.openInputStream(uri)?.use { input ->
                val bytes = input.readBytes()
                val name = activity.fileName(uri)
                parts.add(Triple("files", name, bytes))
            }
        }
    }
    if (parts.isEmpty()) {
        activity.setBanner("没有读到文件")
        return
    }
    val resp = ApiClient.postWorkspaceParts(
        activity, "/api/agent/workspace/automation/invoice-annex/upload", parts)
    // Names are recorded even when the upload fails, joined with the Chinese enumeration comma.
    activity.uploadNames = parts.joinToString("、") { it.second }
    if (resp?.optBoolean("ok") == true) {
        activity.applyStatus(resp)
    } else {
        Toast.makeText(activity, resp?.optString("hint")?.ifBlank { null } ?: "上传失败", Toast.LENGTH_SHORT).show()
    }
    // The banner repeats the ok check, so it matches the branch taken above.
    activity.setBanner(if (resp?.optBoolean("ok") == true) "材料已交给电脑" else "上传失败")
    activity.render()
}
