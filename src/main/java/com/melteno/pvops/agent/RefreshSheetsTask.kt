/*
 * Fetches each sheet key's JSON on the IO dispatcher and stores a ReplyGrid.Table and a text
 * preview in the fragment's maps. It refreshes the adapter once after the loop, and only if the UI
 * is still alive.
 */
package com.melteno.pvops.agent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

/** 逐个拉取表格内容，生成表格与预览文本后刷新列表 */
internal class RefreshSheetsTask(
    private val ids: List<String>,
    private val fragment: PvAgentFragment,
    private val app: android.content.Context
) {
    suspend fun run() {
                for (sheetKey in ids) {
                    // A null response skips this key and leaves any earlier table and preview for
                    // it unchanged.
                    val sheet = withContext(Dispatchers.IO) {
                        ApiClient.getWorkspaceJsonPublic(app, "/api/agent/workspace/agent/sheet/$sheetKey")
                    } ?: continue
                    // Sheets without a headers array are skipped, and missing rows count as empty.
                    val headers = sheet.optJSONArray("headers") ?: continue
                    val rows = sheet.optJSONArray("rows") ?: JSONArray()
                    val headerCells = cells(headers)
                    val rowData = ArrayList<List<String>>()
                    var i = 0
                    while (i < rows.length()) {
                        // Row entries that are not arrays are dropped rather than kept as empty
                        // rows.
                        rows.optJSONArray(i)?.let { rowData.add(cells(it)) }
                        i++
                    }
                    if (headerCells.isNotEmpty()) {
                        fragment.sheetTables[sheetKey] = ReplyGrid.Table(headerCells, rowData)
                    }
                    val previewLines = ArrayList<String>()
                    val headerText = headerCells.joinToString(" | ")
                    if (headerText.isNotBlank()) previewLines.add(headerText)
                    // The preview holds the header line plus at most six rows, so a header with 10
                    // rows gives 7 lines.
                    rowData.take(6).forEach { r -> previewLines.add(r.joinToString(" | ")) }
                    if (previewLines.isNotEmpty()) {
                        fragment.sheetPreview[sheetKey] = previewLines.joinToString("\n")
                    }
                }
                if (fragment.uiAlive()) {
                                        fragment.adapter.notifyDataSetChanged()
                }
    }

    private fun cells(array: JSONArray): List<String> =
        (0 until array.length()).map { index ->
            if (array.isNull(index)) "" else array.optString(index)
        }
}
