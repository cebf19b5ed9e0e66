/*
 * Keeps a local copy of table fill history under the app's files directory: one index array, plus
 * up to four side files per job named from a sanitized job id. Readers return empty or null on a
 * missing or unreadable file instead of throwing. replaceIndex syncs from the server list and
 * prunes side files of jobs no longer listed, while drop removes one job locally.
 */
package com.melteno.pvops.agent

import android.content.Context
import java.io.File
import kotlin.text.Regex
import org.json.JSONArray
import org.json.JSONObject
import kotlin.Pair

/**
 * 表格填写历史的本地缓存。
 *
 * 目录 files/table_write_history/:
 *   index.json          = 清单数组(原样保存)
 *   preview_<job>.json  = 填写结果摘要 JSON
 *   note_<job>.txt      = 备注/摘要文本
 *   file_<job>.bin      = 填写完成的表
 *   fname_<job>.txt     = 原始文件名
 *
 * 单个文件超过 MAX_BYTES 不落盘。
 */
object FillHistoryCache {

    /**
     * saveFile silently skips data larger than this and leaves any earlier copy in place.
     */
    private const val MAX_BYTES = 12 * 1024 * 1024

    /**
     * Every path helper goes through here, so the directory is created before any read or write.
     */
    private fun root(ctx: Context): File =
        File(ctx.filesDir, "table_write_history").apply { mkdirs() }

    private fun indexFile(ctx: Context) = File(root(ctx), "index.json")
    private fun previewFile(ctx: Context, jobId: String) =
        File(root(ctx), "preview_" + safe(jobId) + ".json")
    private fun noteFile(ctx: Context, jobId: String) =
        File(root(ctx), "note_" + safe(jobId) + ".txt")
    private fun binFile(ctx: Context, jobId: String) =
        File(root(ctx), "file_" + safe(jobId) + ".bin")
    private fun nameFile(ctx: Context, jobId: String) =
        File(root(ctx), "fname_" + safe(jobId) + ".txt")

    /** 缓存的清单(原样)。没缓存或读不出返回空数组。 */
    fun index(context: Context): JSONArray {
        val f = indexFile(context)
        if (!f.isFile) return JSONArray()
        return try { JSONArray(f.readText()) } catch (_: Exception) { JSONArray() }
    }

    fun preview(context: Context, jobId: String): JSONObject? {
        val f = previewFile(context, jobId)
        if (!f.isFile) return null
        return try { JSONObject(f.readText()) } catch (_: Exception) { null }
    }

    fun savePreview(context: Context, jobId: String, data: JSONObject) {
        val s = data.toString()
        previewFile(context, jobId).writeText(s)
    }

    fun note(context: Context, jobId: String): String {
        val f = noteFile(context, jobId)
        if (!f.isFile) return ""
        return try { f.readText() } catch (_: Exception) { "" }
    }

    fun saveNote(context: Context, jobId: String, text: String) {
        noteFile(context, jobId).writeText(text)
    }

    /**
     * True only when the saved table exists and holds at least one byte, the same condition
     * readFile checks.
     */
    fun hasFile(context: Context, jobId: String) = binFile(context, jobId).let { it.isFile && it.length() > 0 }

    fun readFile(context: Context, jobId: String): Pair<String, ByteArray>? {
        val f = binFile(context, jobId)
        if (!f.isFile || f.length() <= 0) return null
        val name = nameFile(context, jobId).takeIf { it.isFile }?.readText()?.trim().orEmpty()
        return (name.ifBlank { "已填写.xlsx" }) to f.readBytes()
    }

    fun saveFile(context: Context, jobId: String, name: String, bytes: ByteArray) {
        // Blank ids, empty data and oversized data are ignored without an error, so callers cannot
        // tell a skip from a save.
        if (jobId.isBlank() || bytes.isEmpty() || bytes.size > MAX_BYTES) return
        binFile(context, jobId).writeBytes(bytes)
        nameFile(context, jobId).writeText(name.ifBlank { "已填写.xlsx" })
    }

    /** 用服务器 items 替换清单,并把已不在清单里的附属文件清掉。 */
    fun replaceIndex(context: Context, remote: JSONArray) {
        // Holds sanitized ids, because side file names embed safe(jobId) rather than the raw id.
        val live = HashSet<String>()
        for (i in 0 until remote.length()) {
            val jid = remote.optJSONObject(i)?.optString("job_id").orEmpty()
            if (jid.isNotBlank()) live += safe(jid)
        }
        // Each file's key is the part of its name between prefix and suffix. Files matching no
        // pattern, index.json included, get an empty key and are kept. For example, with live =
        // {"a1"}, note_b2.txt is deleted and note_a1.txt stays.
        root(context).listFiles()?.forEach { f ->
            val key = when {
                f.name.startsWith("preview_") && f.name.endsWith(".json") ->
                    f.name.removePrefix("preview_").removeSuffix(".json")
                f.name.startsWith("note_") && f.name.endsWith(".txt") ->
                    f.name.removePrefix("note_").removeSuffix(".txt")
                f.name.startsWith("file_") && f.name.endsWith(".bin") ->
                    f.name.removePrefix("file_").removeSuffix(".bin")
                f.name.startsWith("fname_") && f.name.endsWith(".txt") ->
                    f.name.removePrefix("fname_").removeSuffix(".txt")
                else -> ""
            }
            if (key.isNotBlank() && key !in live) f.delete()
        }
        // The index is written only after pruning, exactly as the server sent it.
        indexFile(context).writeText(remote.toString())
    }

    /** 本地删一条:附属文件和清单里的那一项。 */
    fun drop(context: Context, jobId: String) {
        previewFile(context, jobId).delete()
        noteFile(context, jobId).delete()
        binFile(context, jobId).delete()
        nameFile(context, jobId).delete()
        // Keeps every object whose job_id differs; entries that are not objects are dropped along
        // the way.
        val kept = JSONArray()
        val idx = index(context)
        for (i in 0 until idx.length()) {
            val it = idx.optJSONObject(i) ?: continue
            if (it.optString("job_id") != jobId) kept.put(it)
        }
        indexFile(context).writeText(kept.toString())
    }

    /**
     * Replaces each character outside letters, digits, underscore and hyphen with an underscore.
     * For example, "job/7.1" becomes "job_7_1".
     */
    private fun safe(jobId: String) = jobId.replace(Regex("[^A-Za-z0-9_-]"), "_")
}
