/*
 * Shows a list of downloadable result files as one button per entry, and opens the file that is
 * tapped. The static open call first flattens arbitrary nested JSON into plain name and url
 * objects through keepOpenable. It passes them as a JSON string extra, and onCreate parses that
 * string back, checks each entry again and builds the buttons. Tapping a button downloads the
 * bytes off the main thread and hands them to WeChatShare.openView, whose returned text is shown
 * as a toast.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 文件柜只装“可打开”的成品：带名称和 URL 的文件条目。 */
class MadeFilesActivity : ScaledActivity() {
    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_FILES = "files"

        fun open(ctx: Context, title: String, files: JSONArray) {
            // Filtering happens before the intent is built, so the extra carries only flat name
            // and url objects, never the raw nested payload.
            val safeFiles = keepOpenable(files)
            ctx.startActivity(Intent(ctx, MadeFilesActivity::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_FILES, safeFiles.toString()))
        }

        /** 递归收集带名称和 URL 的条目（按 URL+名称去重），只有这些才能进入文件柜。 */
        fun keepOpenable(raw: JSONArray): JSONArray {
            val out = JSONArray()
            val seen = hashSetOf<String>()

            fun add(nameIn: String, urlIn: String) {
                val name = nameIn.trim()
                val url = urlIn.trim()
                // Blank values are dropped, and so is the literal text null, which optString can
                // return for a JSON null.
                if (name.isBlank() || name == "null" || url.isBlank() || url == "null") return
                // The key joins URL and name with a NUL character, so the same URL under two names
                // gives two entries while an exact repeat is skipped.
                if (!seen.add("$url\u0000$name")) return
                out.put(JSONObject().put("name", name).put("url", url))
            }

            fun walk(v: Any?) {
                when (v) {
                    is JSONArray -> for (i in 0 until v.length()) walk(v.opt(i))
                    is JSONObject -> {
                        // Only the first of these arrays that exists is walked, so an object
                        // holding both downloads and files descends into downloads alone.
                        val children = v.optJSONArray("downloads")
                            ?: v.optJSONArray("filled_downloads")
                            ?: v.optJSONArray("files")
                            ?: v.optJSONArray("outputs")
                        if (children != null) walk(children)
                        val name = v.optString("name").ifBlank { v.optString("file_name") }.ifBlank { v.optString("label") }
                        val url = v.optString("url").ifBlank { v.optString("download_url") }
                        // The object itself is added after its children, so a container with its
                        // own name and url comes after the entries nested in it.
                        add(name, url)
                    }
                }
            }

            walk(raw)
            return out
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "填写结果" }
        val files = try {
            // A missing or malformed extra becomes an empty list, which leads to the empty-state
            // label below.
            JSONArray(intent.getStringExtra(EXTRA_FILES).orEmpty().ifBlank { "[]" })
        } catch (e: Exception) {
            JSONArray()
        }
        val chrome = ChromeFresh.bar(this, title)
        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(SoftUi.dp(this@MadeFilesActivity, 16), SoftUi.dp(this@MadeFilesActivity, 8),
                SoftUi.dp(this@MadeFilesActivity, 16), SoftUi.dp(this@MadeFilesActivity, 24))
        }
        var count = 0
        for (i in 0 until files.length()) {
            val f = files.optJSONObject(i) ?: continue
            val name = f.optString("name").trim().ifBlank { f.optString("label").trim() }
            val url = f.optString("url").trim()
            // Entries are checked with the same blank and null rules as keepOpenable, with label
            // as a fallback for the name.
            if (name.isBlank() || name == "null" || url.isBlank() || url == "null") continue
            list.addView(SoftUi.actionBtn(this, name, accent = false) { openFile(name, url) })
            count++
        }
        if (count == 0) list.addView(SoftUi.sectionLabel(this, "还没有可以打开的文件"))
        setContentView(ScrollView(this).apply {
            addView(LinearLayout(this@MadeFilesActivity).apply {
                orientation = LinearLayout.VERTICAL
                SoftUi.applyPage(this)
                addView(chrome.root)
                addView(list)
            })
        })
    }

    private fun openFile(name: String, url: String) {
        lifecycleScope.launch {
            val data = withContext(Dispatchers.IO) { ApiClient.downloadPvAgentFile(this@MadeFilesActivity, url) }
            // The download can finish after the activity is gone, and in that case nothing is
            // shown.
            if (isDestroyed) return@launch
            // A null result is treated as a failed download.
            if (data == null) { Toast.makeText(this@MadeFilesActivity, "这一份没有打开", Toast.LENGTH_SHORT).show(); return@launch }
            Toast.makeText(this@MadeFilesActivity, WeChatShare.openView(this@MadeFilesActivity, name, data), Toast.LENGTH_SHORT).show()
        }
    }
}
