/*
 * Fetches the newest PDF job's first output and saves it into the app's external files directory,
 * reporting the outcome by toast and banner. The target path is checked against that directory
 * before any bytes are downloaded, so a filename that would resolve elsewhere is rejected.
 */
package com.melteno.pvops.agent

import android.widget.Toast
import java.io.File

internal class RenderPdfFormDownload(
    private val activity: NativeFeatureActivity,
) {
    suspend fun execute() {
        val jobs = ApiClient.pdfJobs(activity, 1)
        val first = jobs?.optJSONArray("items")?.optJSONObject(0)
        val outputs = first?.optJSONArray("outputs")
        val out = outputs?.optJSONObject(0)
        val downloadUrl = out?.optString("download_url").orEmpty()
        // A missing or blank filename falls back to export.pdf.
        val fileName = (out?.optString("filename") ?: "").ifBlank { "export.pdf" }
        if (downloadUrl.isBlank()) {
            Toast.makeText(activity, "还没有可下载的 PDF", Toast.LENGTH_SHORT).show()
            return
        }
        val baseDir = activity.getExternalFilesDir(null)
        val target = File(baseDir, fileName)
        if (!isInside(baseDir, target)) {
            Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show()
            return
        }
        val bytes = ApiClient.downloadPvAgentFile(activity, downloadUrl)
        if (bytes == null) {
            Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show()
            return
        }
        // writeBytes overwrites any existing file with the same name.
        target.writeBytes(bytes)
        activity.setDataBanner("已回传到手机")
        Toast.makeText(activity, "已保存 ${target.name}", Toast.LENGTH_LONG).show()
    }

    /**
     * Compares canonical paths, so a name like ../x.pdf resolves outside the root and fails. A
     * name equal to the root, such as ".", is also rejected. A null base uses the canonical
     * working directory as the root.
     */
    private fun isInside(base: File?, target: File): Boolean {
        val root = (base ?: File("")).canonicalFile.toPath()
        val resolved = target.canonicalFile.toPath()
        return resolved != root && resolved.startsWith(root)
    }
}
