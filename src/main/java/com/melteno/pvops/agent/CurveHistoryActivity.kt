/*
 * Shows the reviewed generation-curve history, one tab per opened platform, with a count per
 * platform and a card per record. onCreate builds the views and paints tabs before any data
 * arrives. load then fetches the board once, groups "history_items" into rows by platform and
 * repaints the tabs, the summary and the list. Picking a tab only changes current and redraws from
 * rows, with no new fetch. Every paint method filters through opened(), so platforms that are not
 * opened never appear.
 */
package com.melteno.pvops.agent

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch
import org.json.JSONArray

class CurveHistoryActivity : ScaledActivity() {
    private val platforms = listOf(
        "ops" to "华夏惠租",
        "hyyw" to "光伏生活",
        "skyworth" to "电力小维",
    )

    private var current = "ops"
    /**
     * Platform key to its history records; it stays empty until load finishes, so paintTabs shows
     * bare names and showCurrent shows the empty message until then.
     */
    private val rows = mutableMapOf<String, JSONArray>()

    private lateinit var tabs: LinearLayout
    private lateinit var summary: TextView
    private lateinit var list: LinearLayout
    private lateinit var empty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = intent.getStringExtra(EXTRA_PLATFORM)
            ?.trim()
            ?.lowercase()
            .orEmpty()
            .ifBlank { "skyworth" }
        // If the requested platform is not opened, the first opened one is used; with none opened,
        // current becomes the empty string and matches no tab.
        if (opened().none { it.first == current }) current = opened().firstOrNull()?.first.orEmpty()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(SoftUi.color(this@CurveHistoryActivity, R.color.pv_bg))
        }
        root.addView(MaterialToolbar(this).apply {
            title = "审核发电曲线历史"
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            setNavigationOnClickListener { finish() }
            setTitleTextColor(SoftUi.color(this@CurveHistoryActivity, R.color.pv_text))
        })
        tabs = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(tabs, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            marginStart = dp(12)
            marginEnd = dp(12)
            topMargin = dp(8)
        })
        summary = TextView(this).apply {
            text = "正在汇总"
            textSize = 14f
            setTextColor(SoftUi.color(this@CurveHistoryActivity, R.color.pv_text))
            setPadding(dp(16), dp(12), dp(16), 0)
        }
        root.addView(summary)
        empty = TextView(this).apply {
            text = "正在读取"
            setTextColor(SoftUi.color(this@CurveHistoryActivity, R.color.pv_muted))
            setPadding(dp(16), dp(24), 0, 0)
        }
        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(16))
        }
        root.addView(ScrollView(this).apply {
            addView(LinearLayout(this@CurveHistoryActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(empty)
                addView(list)
            })
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f,
        ))
        setContentView(root)
        paintTabs()
        // paintTabs runs first so the chips show right away, before the request returns.
        load()
    }

    private fun load() {
        empty.visibility = View.VISIBLE
        empty.text = "正在读取"
        lifecycleScope.launch {
            val board = ApiClient.getAutomationBoard(
                this@CurveHistoryActivity,
                "curve",
                "all",
                "all",
                30,
                false,
            )
            // A null board gives an empty array, so every platform ends up with zero rows and the
            // empty message.
            val items = board?.optJSONArray("history_items") ?: JSONArray()
            // Every known platform is reset to an empty array, so a tab with no records shows 0
            // rather than a bare name.
            platforms.forEach { rows[it.first] = JSONArray() }
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                // Items with a blank platform count as "skyworth". An unknown platform key still
                // gets its own bucket, but it has no tab and is not counted in the summary.
                val platform = item.optString("platform").ifBlank { "skyworth" }
                rows.getOrPut(platform) { JSONArray() }.put(item)
            }
            paintTabs()
            paintSummary()
            showCurrent()
        }
    }

    private fun opened(): List<Pair<String, String>> {
        val keys = Prefs.openPlatformKeys(this)
        return platforms.filter { FeatureCatalog.isOpened(it.first, keys) }
    }

    private fun paintSummary() {
        val kept = opened()
        if (kept.isEmpty()) {
            summary.text = "没有已开通的平台"
            return
        }
        val text = kept.joinToString("   ") { "${it.second} ${rows[it.first]?.length() ?: 0}" }
        // Only opened platforms are summed; with counts 2 and 3 the text begins "共 5 条".
        summary.text = "共 ${kept.sumOf { rows[it.first]?.length() ?: 0 }} 条    $text"
    }

    private fun paintTabs() {
        val items = opened().map { (key, name) ->
            FilterChips.Item(key, rows[key]?.let { "$name ${it.length()}" } ?: name, key == current)
        }
        FilterChips.paint(this, tabs, items) {
            // The tabs are repainted on each pick so the highlight moves to the chosen key.
            current = it
            paintTabs()
            showCurrent()
        }
    }

    private fun showCurrent() {
        list.removeAllViews()
        val values = rows[current]
        if (values == null || values.length() == 0) {
            empty.visibility = View.VISIBLE
            empty.text = if (current == "skyworth") {
                "还没有审核记录"
            } else {
                "这一平台还没有审核记录"
            }
            return
        }
        empty.visibility = View.GONE
        for (index in 0 until values.length()) {
            val row = values.optJSONObject(index) ?: continue
            // The title falls back from station_name to wo_no to a fixed word, skipping blank
            // values and the "—" placeholder.
            val station = row.optString("station_name").takeIf { it.isNotBlank() && it != "—" }
                ?: row.optString("wo_no").takeIf { it.isNotBlank() && it != "—" }
                ?: "工单"
            val type = row.optString("type_name").takeIf { it.isNotBlank() && it != "—" }.orEmpty()
            val status = row.optString("status_label").ifBlank { "已记录" }
            list.addView(WoLine.card(
                this,
                station,
                listOf(type, status).filter { it.isNotBlank() }.joinToString(" · "),
                row.optString("at"),
            ))
        }
    }

    private fun dp(value: Int) = SoftUi.dp(this, value)

    companion object {
        const val EXTRA_PLATFORM = "platform"
    }
}
