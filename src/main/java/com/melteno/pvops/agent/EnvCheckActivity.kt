/*
 * Builds a scrolling page that lists each piece of software with its name and status, plus a
 * download button when it is missing. onCreate lays out the title, a hidden hint line, a refresh
 * button and an empty list, then calls load. The refresh button also calls load. load fetches the
 * host's report in a coroutine and rebuilds the list through addRow. When the fetch throws or
 * returns no items, load shows the hint and fills the list from EnvCheckCopy.FALLBACK instead.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

// 检查环境：看一眼电脑上有没有这些软件。
// 数据从电脑现查。电脑连不上就走本地兜底清单，照样给下载链接。
class EnvCheckActivity : ScaledActivity() {

    private lateinit var hint: TextView
    /**
     * load clears this container and addRow appends one row to it per item, so it must be assigned
     * before load first runs.
     */
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ui = this
        val page = LinearLayout(ui).apply {
            orientation = LinearLayout.VERTICAL; setPadding(36, 36, 36, 48)
        }
        SoftUi.applyPage(page)

        hint = TextView(ui).apply {
            textSize = 13f; setTextColor(0xFF64748B.toInt()); setPadding(0, 8, 0, 12)
            // 有结果时隐藏这行；只在「电脑没连上」时露面。
            visibility = View.GONE
        }
        list = LinearLayout(ui).apply { orientation = LinearLayout.VERTICAL }
        val refresh = Button(ui).apply {
            text = EnvCheckCopy.REFRESH; setOnClickListener { load() }
        }

        page.addView(TextView(ui).apply {
            text = EnvCheckCopy.TITLE; textSize = 22f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(0xFF0F172A.toInt())
        })
        page.addView(hint); page.addView(refresh); page.addView(list)
        setContentView(ScrollView(ui).apply { addView(page) })

        title = EnvCheckCopy.TITLE
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Runs only after hint and list are attached, since load and addRow write into them.
        load()
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    private fun load() {
        // Only the text changes here, and the line stays hidden unless an earlier failed load made
        // it visible. So this progress text shows only on a retry after a failure.
        hint.text = "正在检查…"
        lifecycleScope.launch {
            // Any exception from the fetch becomes null, so it takes the same fallback path as an
            // empty report.
            val data = try { ApiClient.fetchHostSoftware(applicationContext) }
            catch (_: Exception) { null }
            // Clearing waits until the fetch returns, so old rows stay on screen meanwhile and a
            // refresh replaces them rather than stacking new ones.
            list.removeAllViews()
            // A reachable host that reports zero items is treated like an unreachable one.
            // Fallback rows pass missing = true, so every entry gets a download button.
            if (data == null || data.items.isEmpty()) {
                hint.visibility = View.VISIBLE
                hint.text = "电脑暂时连不上"
                // 兜底：电脑上的检查拿不到就按本地清单给，照样能下载。
                EnvCheckCopy.FALLBACK.forEach { (name, url, action) -> addRow(name, "未检测", action, url, true) }
                return@launch
            }
            hint.visibility = View.GONE
            data.items.forEach {
                // Both branches keep the host's detail text when it is non-blank; it.ok only picks
                // the default wording.
                val st = when {
                    it.ok -> it.detail.ifBlank { "已安装" }
                    else -> it.detail.ifBlank { "未安装" }
                }
                // Only items with ok false are marked missing, so installed software never shows a
                // download button.
                addRow(it.label, st, it.downloadLabel, it.downloadUrl, !it.ok, it.how)
            }
        }
    }

    /**
     * Appends one vertical block to list: a bold name, a small grey status line and, optionally, a
     * button.
     */
    private fun addRow(
        name: String, status: String, action: String, url: String,
        missing: Boolean, how: String = "",
    ) {
        val ui = this
        val box = LinearLayout(ui).apply {
            orientation = LinearLayout.VERTICAL; setPadding(0, 12, 0, 12)
        }
        box.addView(TextView(ui).apply {
            text = name; textSize = 15f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(0xFF0F172A.toInt())
        })
        // 有「怎么确认」的说明就接在状态下面一行。
        box.addView(TextView(ui).apply {
            text = if (how.isBlank()) status else "$status\n$how"
            textSize = 12f; setTextColor(0xFF64748B.toInt())
        })
        // For example, a missing item with a blank URL shows only its name and status, with no
        // button.
        if (missing && url.isNotBlank()) {
            box.addView(Button(ui).apply {
                text = action
                setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            })
        }
        list.addView(box)
    }
}
