/*
 * Sends the chosen export folder for the invoice annex tool to the server and reports the result
 * in a toast.
 */
package com.melteno.pvops.agent

import android.widget.Toast

/** 保存导出位置。 */
internal suspend fun saveExportDir(activity: InvoiceAnnexActivity, dir: String) {
    val resp = ApiClient.setToolExportDir(activity, "invoice_annex", dir)
    if (resp?.optBoolean("ok") == true) {
        // Keeps the folder the server returns, not the one that was requested.
        activity.exportDir = resp.optString("export_dir")
        Toast.makeText(activity, "导出位置已保存", Toast.LENGTH_SHORT).show()
    } else {
        // A blank or missing hint falls back to the default message.
        Toast.makeText(activity, resp?.optString("hint")?.ifBlank { null } ?: "没保存上", Toast.LENGTH_SHORT).show()
    }
}
