/*
 * Shows dispatch history with one tab for each opened platform. onCreate picks the starting
 * platform from the intent extra, builds the views in code, and starts one load per opened
 * platform. Each load stores the returned JSON in cache and its history_items count in totals. It
 * then repaints the tabs and summary, and fills the list only if that platform is still current.
 * Tapping a tab reuses the cached JSON when it is present and loads again otherwise. Tapping a row
 * packs it into a one-item dossier and opens PersonDossierActivity.
 */
package com.melteno.pvops.agent

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// 派单历史，一个平台一个 tab。只收已开通的平台
class DispatchHistoryActivity : ScaledActivity() {

    companion object { const val EXTRA_PLATFORM = "platform" }

    private val platforms = listOf(
        "ops" to "华夏惠租",
        "hyyw" to "光伏生活",
        "skyworth" to "电力小维"
    )

    /**
     * The platform key whose rows fill the list. It is also copied into the extras of every
     * dossier opened from a row.
     */
    var current = "ops"

    private lateinit var tabs: LinearLayout
    private lateinit var summary: TextView
    private lateinit var list: LinearLayout
    private lateinit var empty: TextView

    /**
     * Stores the fetch result per platform key. A stored null from a failed fetch reads the same
     * as a miss in the tab handler, so that tab reloads.
     */
    private val cache = mutableMapOf<String, JSONObject?>()
    /**
     * Holds the history_items count per platform. A missing key means that platform has not
     * finished loading, so its tab shows only the name.
     */
    private val totals = mutableMapOf<String, Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extra is trimmed and lower-cased before it is matched against keys. A missing extra
        // becomes blank and then falls back to ops.
        current = intent.getStringExtra(EXTRA_PLATFORM)?.trim()?.lowercase().orEmpty()
        if (current.isBlank()) current = "ops"
        if (opened().none { it.first == current }) {
            current = opened().firstOrNull()?.first.orEmpty()
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(SoftUi.color(this@DispatchHistoryActivity, R.color.pv_bg))
        }
        root.addView(MaterialToolbar(this).apply {
            title = "派单历史"
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            setNavigationOnClickListener { finish() }
            setTitleTextColor(SoftUi.color(this@DispatchHistoryActivity, R.color.pv_text))
        })

        tabs = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(tabs, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            marginStart = SoftUi.dp(this@DispatchHistoryActivity, 12)
            marginEnd = SoftUi.dp(this@DispatchHistoryActivity, 12)
            topMargin = SoftUi.dp(this@DispatchHistoryActivity, 8)
        })

        summary = TextView(this).apply {
            text = "正在汇总"
            textSize = 14f
            setTextColor(SoftUi.color(this@DispatchHistoryActivity, R.color.pv_text))
            setPadding(SoftUi.dp(this@DispatchHistoryActivity, 16), SoftUi.dp(this@DispatchHistoryActivity, 12),
                SoftUi.dp(this@DispatchHistoryActivity, 16), 0)
        }
        root.addView(summary)

        empty = TextView(this).apply {
            text = "正在读取"
            setTextColor(SoftUi.color(this@DispatchHistoryActivity, R.color.pv_muted))
            setPadding(SoftUi.dp(this@DispatchHistoryActivity, 16), SoftUi.dp(this@DispatchHistoryActivity, 24), 0, 0)
        }
        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(SoftUi.dp(this@DispatchHistoryActivity, 16), SoftUi.dp(this@DispatchHistoryActivity, 12),
                SoftUi.dp(this@DispatchHistoryActivity, 16), SoftUi.dp(this@DispatchHistoryActivity, 16))
        }
        root.addView(ScrollView(this).apply {
            addView(LinearLayout(this@DispatchHistoryActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(empty)
                addView(list)
            })
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        setContentView(root)
        paintTabs()
        paintSummary()

        // 每个已开通的平台各拉一份，只有当前平台把结果铺到列表里
        val opened = opened()
        if (opened.isEmpty()) {
            empty.text = "没有已开通的平台"
        } else {
            // All opened platforms load at once so every tab gets a count. Only the current one
            // clears the list and shows the reading text.
            opened.forEach { (key, _) -> load(key, key == current) }
        }
    }

    /**
     * Keeps the fixed platforms order, filtered by the keys saved in Prefs. It is re-read on each
     * call, so it follows Prefs at that moment.
     */
    private fun opened(): List<Pair<String, String>> {
        val keys = Prefs.openPlatformKeys(this)
        return platforms.filter { FeatureCatalog.isOpened(it.first, keys) }
    }

    private fun paintSummary() {
        val opened = opened()
        if (opened.isEmpty()) { summary.text = "没有已开通的平台"; return }
        // The summary keeps its placeholder until at least one platform has reported a total.
        if (opened.none { totals.containsKey(it.first) }) { summary.text = "正在汇总"; return }
        val sum = opened.sumOf { totals[it.first] ?: 0 }
        // With totals ops=3 and hyyw=2, this yields "共 5 条" followed by each name with its count
        // (3 and 2), separated by three spaces.
        val parts = opened.joinToString("   ") { (k, n) -> "$n ${totals[k] ?: 0}" }
        summary.text = "共 $sum 条    $parts"
    }

    private fun paintTabs() {
        FilterChips.paint(
            this, tabs,
            opened().map { (k, n) ->
                FilterChips.Item(k, if (totals[k] != null) "$n ${totals[k]}" else n, k == current)
            }
        ) { key ->
            current = key
            // Repainting first moves the highlight to the tapped tab before any data arrives.
            paintTabs()
            val picked = cache[key]
            if (picked != null) show(picked) else load(key, true)
        }
    }

    /**
     * showList is true only when this load should drive the visible list. Background loads just
     * fill cache and totals.
     */
    private fun load(platform: String, showList: Boolean) {
        if (showList) { empty.visibility = View.VISIBLE; empty.text = "正在读取"; list.removeAllViews() }
        lifecycleScope.launch {
            val data = ApiClient.getDispatchPlatform(this@DispatchHistoryActivity, platform)
            cache[platform] = data
            // A null result or a missing array counts as 0, so the tab still shows a number.
            totals[platform] = data?.optJSONArray("history_items")?.length() ?: 0
            paintTabs()
            paintSummary()
            // The user may have switched tabs during the fetch. A result for another platform is
            // cached but not drawn.
            if (platform == current) show(data)
        }
    }

    private fun show(data: JSONObject?) {
        list.removeAllViews()
        val rows = data?.optJSONArray("history_items")
        if (rows == null || rows.length() == 0) {
            empty.visibility = View.VISIBLE
            empty.text = "这个平台还没有派出记录"
            return
        }
        empty.visibility = View.GONE
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val typeName = row.optString("type_name").ifBlank { "工单" }
            // A dash placeholder is treated the same as an empty value.
            val realStation = row.optString("station_name").takeIf { it.isNotBlank() && it != "—" }.orEmpty()
            // Rows without a station fall back to the type name, which itself defaults to 工单.
            val station = realStation.ifBlank { typeName }
            val engineer = row.optString("engineer").takeIf { it.isNotBlank() && it != "—" }.orEmpty()
            val statusLabel = row.optString("status_label").ifBlank { typeName }

            // With engineer A and status X, detail is "派给A X". Without an engineer, detail is just
            // X.
            val detail = listOf(
                engineer.takeIf { it.isNotBlank() }?.let { "派给$it" }.orEmpty(),
                statusLabel
            ).filter { it.isNotBlank() }.joinToString(" ")
            list.addView(WoLine.card(this, station, detail, row.optString("at")) {
                // 点进来的第一站是档案卡
                val id = row.optString("guid").ifBlank { row.optString("wo_id").ifBlank { row.optString("wo_no") } }
                val targetObj = JSONObject()
                    .put("id", id)
                    .put("wo_no", row.optString("wo_no"))
                    .put("order_no", row.optString("order_no"))
                    .put("station_name", station)
                    .put("platform", current)
                    .put("status", statusLabel)
                    .put("address", row.optString("address"))
                    .put("phone", row.optString("phone"))
                // Wraps the single order as a one-item items array, named after the station.
                val dossier = JSONObject()
                    .put("display_name", station)
                    .put("platform", current)
                    .put("items", JSONArray().put(targetObj))
                // A failure to start the dossier screen shows a toast instead of crashing the
                // list.
                try {
                    startActivity(
                        Intent(this, PersonDossierActivity::class.java).putBig("person_json", dossier.toString())
                            .putExtra("platform", current)
                    )
                } catch (_: Exception) {
                    Toast.makeText(this, "这一单没打开", Toast.LENGTH_SHORT).show()
                }
            })
        }
    }
}
