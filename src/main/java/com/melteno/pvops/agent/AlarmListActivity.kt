/*
 * Shows alarms as cards, filtered either by platform or by the handled set, with a local text
 * search, and opens a search or a detail dialog on tap. onCreate shows the AlarmCache body first,
 * picks a starting platform and renders. refresh then fetches from ApiClient, saves the result,
 * merges server notes and renders again. render and openCount build each alarm's id the same way
 * from platform, name, time and detail, so the done set and AlarmNotes line up with the cards. The
 * top-level functions turn an alarm object into a search query, a who line and detail lines.
 */
package com.melteno.pvops.agent

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.melteno.pvops.agent.databinding.ActivityAlarmListBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Returns the first non-blank value of order number, house and person. It returns empty when all
 * three are blank, and openDetail then falls back to the dialog.
 */
fun alarmDetailQuery(obj: JSONObject): String {
    val orderNo = obj.optString("order_no").trim()
    if (orderNo.isNotBlank()) return orderNo
    val house = obj.optString("house").trim()
    if (house.isNotBlank()) return house
    return obj.optString("person").trim()
}

/**
 * Example: house "A", person "B" and order "X" give "A · B · X". When house equals person, the
 * name appears only once.
 */
fun alarmWhoLine(obj: JSONObject): String {
    val house = obj.optString("house").trim()
    val person = obj.optString("person").trim()
    val orderNo = obj.optString("order_no").trim()
    val houseDisplay = when {
        house.isNotBlank() && person.isNotBlank() && house != person -> "$house · $person"
        house.isNotBlank() -> house
        person.isNotBlank() -> person
        else -> ""
    }
    return listOf(houseDisplay, orderNo).filter { it.isNotBlank() }.joinToString(" · ")
}

/** 详情行：平台 / 户 / 人 / 订单号 / 电话 / 时间 / 说明 */
fun alarmDetailLines(obj: JSONObject, platform: String, at: String, detail: String): List<String> {
    val lines = mutableListOf("平台：$platform")
    val house = obj.optString("house").trim()
    val person = obj.optString("person").trim()
    val orderNo = obj.optString("order_no").trim()
    val phone = obj.optString("phone").trim()
    if (house.isNotBlank()) lines.add("户：$house")
    // The person line is skipped when it would repeat the house line.
    if (person.isNotBlank() && person != house) lines.add("人：$person")
    if (orderNo.isNotBlank()) lines.add("订单号：$orderNo")
    if (phone.isNotBlank()) lines.add("电话：$phone")
    if (at.isNotBlank()) lines.add("时间：$at")
    if (detail.isNotBlank()) lines.add(detail)
    return lines
}

/** 告警列表：按平台筛选、搜索，点开看详情。 */
class AlarmListActivity : ScaledActivity() {

    private lateinit var binding: ActivityAlarmListBinding

    private var body: JSONObject? = null
    private var filter = "华夏惠租"   // 当前筛：华夏惠租 / 光伏生活 / 电力小维 / 历史处理
    private var query: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAlarmListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.alarmToolbar.setNavigationOnClickListener { finish() }
        // 搜索框点放大镜或键盘「搜索」= 把输入和标签备注一起筛一遍。
        binding.alarmSearchGo.setOnClickListener {
            query = binding.alarmSearch.text?.toString()?.trim().orEmpty(); render()
        }
        binding.alarmSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                query = binding.alarmSearch.text?.toString()?.trim().orEmpty(); render(); true
            } else false
        }
        buildFilters()
        body = AlarmCache.load(this)   // 先显示上次缓存的告警，再刷新
        // 默认落在已拉到告警的平台上
        filter = platformWithRows(body) ?: filter
        render()
        PullRefresh.attach(binding.alarmRefresh) { refresh() }
        refresh()   // 进来顺手刷一次
    }

    /** 这份告警报文里**现有**最靠前的一个平台（华夏惠租优先）；一个平台都没有 → null。 */
    private fun platformWithRows(body: JSONObject?): String? {
        // An item with a blank platform counts as 华夏惠租, the same default used by render.
        val arr = body?.optJSONArray("items") ?: return null
        val have = HashSet<String>()
        for (i in 0 until arr.length()) {
            have.add(arr.optJSONObject(i)?.optString("platform").orEmpty().trim().ifBlank { "华夏惠租" })
        }
        // Platforms are checked in this fixed priority order, so 华夏惠租 wins whenever it has any
        // items.
        for (p in listOf("华夏惠租", "光伏生活", "电力小维")) if (p in have) return p
        return null
    }

    private fun buildFilters() {
        paintFilters()
    }

    /** 平台名旁顺带标“还有几条待处理”。 */
    private fun paintFilters() {
        val platforms = mutableListOf("华夏惠租", "光伏生活", "电力小维")
        // The handled chip appears only while at least one id is marked done.
        if (AlarmCache.doneIds(this).isNotEmpty()) platforms.add("历史处理")
        // 没有已处理的告警了，就不能停在「历史处理」上
        if (filter == "历史处理" && "历史处理" !in platforms) {
            // Falls back the same way onCreate picks its first platform.
            filter = platformWithRows(body) ?: "华夏惠租"
        }
        val items = platforms.map { p ->
            val label = when (p) {
                "历史处理" -> p
                else -> "$p ${openCount(p)}"
            }
            FilterChips.Item(p, label, p == filter)
        }
        // On a tap, the chips are repainted before the list, so the highlight moves to the chosen
        // platform.
        FilterChips.paint(this, binding.alarmFilters, items) { p ->
            filter = p
            paintFilters()
            render()
        }
    }

    private fun refresh() {
        lifecycleScope.launch {
            // The network call runs on the IO dispatcher. A null result leaves the current body
            // and list unchanged.
            val fresh = withContext(Dispatchers.IO) { ApiClient.getGenerationAlarms(this@AlarmListActivity) }
            if (fresh != null) {
                // save may copy the previous items into fresh, so the body assigned below can
                // include them.
                AlarmCache.save(this@AlarmListActivity, fresh)
                // 备注跟着刷：别处改过的标签，下拉一次就对上
                AlarmNotes.mergeServer(this@AlarmListActivity, fresh.optJSONObject("notes"))
                body = fresh
                render()
            }
            // Runs whether or not the fetch succeeded, so the pull indicator always stops.
            PullRefresh.stop(binding.alarmRefresh)
        }
    }

    /** 该平台下还没处理的告警数（给筛选标签上的角标用）。 */
    private fun openCount(platform: String): Int {
        val done = AlarmCache.doneIds(this)
        val arr = body?.optJSONArray("items") ?: return 0
        var n = 0
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            // The platform default and name fallback match render, so the ids built here match
            // those in the done set.
            val p = item.optString("platform").ifBlank { "华夏惠租" }
            if (p != platform) continue
            val at = item.optString("at").trim()
            val name = item.optString("name").trim().ifBlank { if (at.isBlank()) "告警" else "告警 $at" }
            val detail = item.optString("detail").trim()
            if (AlarmCache.itemId(name, at, p, detail) !in done) n++
        }
        return n
    }

    /** 只搜本地的文本：房屋、人、单号、名称、告警内容和备注。 */
    private fun matchesQuery(item: JSONObject, id: String): Boolean {
        // A case-insensitive substring match over the fields and the note joined by newlines. An
        // empty query lets every item through.
        val q = query.trim().lowercase()
        if (q.isEmpty()) return true
        val hay = listOf(
            item.optString("house"), item.optString("person"), item.optString("order_no"),
            item.optString("name"), item.optString("detail"),
            AlarmNotes.get(this, id),
        ).joinToString("\n").lowercase()
        return hay.contains(q)
    }

    private fun render() {
        // The chips are repainted on every render, so their counts follow the latest body and done
        // set.
        paintFilters()
        binding.alarmList.removeAllViews()
        val done = AlarmCache.doneIds(this)
        val arr = body?.optJSONArray("items")
        val rows = ArrayList<JSONObject>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val at = item.optString("at").trim()
                val rawName = item.optString("name").trim()
                val name = rawName.ifBlank { if (at.isBlank()) "告警" else "告警 $at" }
                val platform = item.optString("platform").ifBlank { "华夏惠租" }
                val detail = item.optString("detail").trim()
                // A blank name becomes 告警 or 告警 plus the time. Because this is written back into
                // the item, later renders read it as the raw name and still produce the same id.
                val stableName = rawName.ifBlank { name }
                val id = AlarmCache.itemId(stableName, at, platform, detail)
                item.put("name", name)
                val isDone = id in done
                // In the handled view, every done alarm shows regardless of platform. Otherwise
                // only open alarms of the selected platform show.
                if (if (filter == "历史处理") isDone else (!isDone && platform == filter)) {
                    if (!matchesQuery(item, id)) continue
                    // The underscore keys carry the computed id, time and platform to the card and
                    // to openDetail. put changes the item inside body itself.
                    rows.add(item.put("_id", id).put("_at", at).put("_platform", platform))
                }
            }
        }
        if (rows.isEmpty()) {
            binding.alarmEmpty.visibility = View.VISIBLE
            // The search message takes priority over the handled and platform messages.
            binding.alarmEmpty.text = when {
                query.isNotBlank() -> "没有对上的告警"
                filter == "历史处理" -> "还没有已处理的告警"
                else -> "这一平台没有告警"
            }
            return
        }
        binding.alarmEmpty.visibility = View.GONE
        for (item in rows) {
            val name = item.optString("name").trim()
            // The card subtitle uses the house, else the person, else 告警.
            val person = item.optString("house").trim().ifBlank {
                item.optString("person").trim()
            }.ifBlank { "告警" }
            // 备注优先：命名过的卡片上标签就是用户起的名字
            val shownName = AlarmNotes.get(this, item.optString("_id")).ifBlank { name }
            binding.alarmList.addView(
                WoLine.card(this, person, shownName, item.optString("_at")) { openDetail(item) }
            )
        }
    }

    private fun openDetail(item: JSONObject) {
        val q = alarmDetailQuery(item)
        // An alarm that yields a query opens SearchResultActivity instead of the local dialog.
        if (q.isNotBlank()) {
            startActivity(Intent(this, SearchResultActivity::class.java).putExtra("query", q))
            return
        }
        val name = item.optString("name").trim().ifBlank { "告警详情" }
        val at = item.optString("_at")
        val platform = item.optString("_platform")
        val detail = item.optString("detail").trim()
        val lines = alarmDetailLines(item, platform, at, detail)
        // Converts 16dp to pixels; the top padding is half of that.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, pad)
            addView(TextView(this@AlarmListActivity).apply {
                text = lines.joinToString("\n")
                textSize = 16f
                setTextColor(SoftUi.color(this@AlarmListActivity, R.color.pv_text))
            })
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(name)
            .setView(box)
            .setNegativeButton("关闭", null)
            .create()
        SoftUi.showChoices(dialog)
    }
}
