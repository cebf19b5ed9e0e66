/*
 * Writes PDF bytes to a downloads location under a name from AutoPdfCopy.smartDownloadName, opens
 * the result in a PDF viewer, and extracts named download URLs from an export response. save
 * returns a display path paired with a content URI. saveOrFallback wraps save so that a failure
 * still writes the file into app storage. That URI is what open expects.
 */
package com.melteno.pvops.agent

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File

/** PDF 保存到下载目录（Android 10+ 走 MediaStore）。 */
object PdfPhoneSave {
    fun save(context: Context, fileName: String, bytes: ByteArray): Pair<String, Uri?> {
        val displayName = AutoPdfCopy.smartDownloadName(fileName)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, displayName)
                put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                // IS_PENDING hides the entry from other apps until the bytes are written; it is
                // reset to 0 below.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: error("无法保存到下载目录")
            context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            context.contentResolver.update(uri, values, null, null)
            "${Environment.DIRECTORY_DOWNLOADS}/$displayName" to uri
        } else {
            // Before Android 10 the file goes to the app-specific external downloads directory, or
            // to internal storage when that is unavailable, and is shared through FileProvider.
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
            dir.mkdirs()
            val file = File(dir, displayName)
            file.writeBytes(bytes)
            file.absolutePath to FileProvider.getUriForFile(context, UpdateInstallGate.fileProviderAuthority(context.packageName), file)
        }
    }

    fun saveOrFallback(context: Context, fileName: String, bytes: ByteArray): Pair<String, Uri?> = try {
        save(context, fileName, bytes)
    } catch (_: Exception) {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
        dir.mkdirs()
        val file = File(dir, AutoPdfCopy.smartDownloadName(fileName))
        file.writeBytes(bytes)
        file.absolutePath to FileProvider.getUriForFile(context, UpdateInstallGate.fileProviderAuthority(context.packageName), file)
    }

    fun open(context: Context, uri: Uri?) {
        if (uri == null) return
        // If no app handles ACTION_VIEW for PDFs, the start throws and a toast says the file was
        // saved.
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/pdf")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        } catch (_: Exception) {
            Toast.makeText(context, "已保存到手机，没有 PDF 阅读器", Toast.LENGTH_SHORT).show()
        }
    }

    fun urlsFromExport(r: JSONObject): List<Pair<String, String>> {
        // Keyed by the smart file name, so a later entry with the same name replaces the URL but
        // keeps the first position. Sources are read in order: outputs, then event, then
        // household.
        val map = linkedMapOf<String, String>()
        r.optJSONArray("outputs")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                putUrl(map, o.optString("filename"), o.optString("download_url"))
            }
        }
        r.optJSONObject("event")?.let { e ->
            putUrl(map, e.optString("filename"), e.optString("download_url"))
        }
        r.optJSONObject("household")?.let { h ->
            putUrl(map, h.optString("filename"), h.optString("download_url"))
        }
        return map.entries.map { it.key to it.value }
    }

    private fun putUrl(out: MutableMap<String, String>, name: String, url: String) {
        // optString gives an empty string for a missing key, so entries without download_url are
        // skipped.
        if (url.isBlank()) return
        val label = AutoPdfCopy.smartDownloadName(name)
        out[label] = url
    }
}
