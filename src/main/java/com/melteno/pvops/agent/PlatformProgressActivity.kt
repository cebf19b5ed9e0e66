/*
 * Shows in-progress work orders across platforms as a platform chip row with a leading "全部" entry,
 * a status chip row that appears only when a single platform is picked, and a locally searchable
 * list of order cards. Cached summary and order lists are painted first; reload then fetches the
 * summary and order pages on a coroutine, writes them back to PageCache, and repaints tabs, status
 * chips and list. The picked platform and status together form the cache key, and a reply fetched
 * under a different key is discarded. While resumed, a poll loop reloads every 30 seconds. After
 * each list render, the first 20 matching rows are queued to WoWarm.
 */
package com.melteno.pvops.agent

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/** 各平台在途工单进度：平台 tab、状态筛选和工单列表。 */
class PlatformProgressActivity : ScaledActivity() {

    private lateinit var tabHost: LinearLayout
    private lateinit var statusHost: LinearLayout
    private lateinit var listHost: LinearLayout
    private lateinit var searchBox: EditText
    private lateinit var statusView: TextView
    private lateinit var ptr: SwipeRefreshLayout

    /**
     * Empty string means the "全部" tab; otherwise a platform key from tabs().
     */
    private var picked: String = ""
    /**
     * Status key for the picked platform; every tab change resets it to "all", so it stays "all"
     * while the "全部" tab is shown.
     */
    private var status: String = "all"
    /**
     * Latest summary from cache or API; supplies the platform list and the active_total counts
     * shown on the chips.
     */
    private var summary: JSONObject? = null
    private var orders = JSONArray()
    /**
     * Server-sent status filters for the picked platform; while empty, renderStatus falls back to
     * defaultStatusFilters.
     */
    private var statusFilters = JSONArray()
    private var needle = ""
    /**
     * Set for every reload until it finishes; with loading it makes an empty list read as "still
     * loading" instead of "no orders".
     */
    private var reading = false
    /**
     * Only true for a forced reload made before any summary exists; pull-to-refresh and polling
     * skip reloading while it is set.
     */
    private var loading = false
    private var freshShown = false
    private var pollJob: Job? = null
    private var prepJob: Job? = null
    /**
     * Per-platform totals from page 1 of fetchOrders; used by platformCount when the summary
     * carries no active_total for that key.
     */
    private val listTotals = HashMap<String, Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.wb_task_progress)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val ctx = this
        val page = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        SoftUi.applyPage(page)
        val fresh = ChromeFresh.bar(this, getString(R.string.wb_task_progress))
        statusView = fresh.fresh
        val body = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(12), dp(12), dp(16))
        }
        val (searchRow, search) = SoftUi.searchBar(
            ctx,
            "搜姓名、电话、订单号、地址",
            "",
        ) {
            // Search only filters the orders already held; it never triggers a fetch.
            needle = it.trim()
            renderList()
        }
        searchBox = search
        searchBox.elevation = 0f
        body.addView(searchRow)
        tabHost = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        body.addView(
            tabHost,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(10) },
        )
        statusHost = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        body.addView(
            statusHost,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(8) },
        )
        listHost = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        body.addView(
            listHost,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(8) },
        )
        // While a forced first load is running, a pull just stops the spinner instead of starting
        // a second request.
        ptr = PullRefresh.page(ctx, body) {
            if (!loading) reload(force = true) else PullRefresh.stop(ptr)
        }
        page.addView(fresh.root)
        page.addView(ptr, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f,
        ))
        setContentView(page)

        // The cached summary is painted before the tabs so the chips can show counts at once, and
        // the order cache before renderStatus so cached filters are used; reload(false) then
        // refreshes in the background.
        paintSummaryCache()
        paintOrderCache()
        renderTabs()
        renderStatus()
        reload(false)
    }

    override fun onResume() {
        super.onResume()
        pollJob?.cancel()
        // Any earlier loop is cancelled first so only one poll runs; the loop waits before its
        // first reload, so the first poll comes 30 seconds after resume.
        pollJob = lifecycleScope.launch {
            while (isActive) {
                delay(30_000)
                if (!loading) reload(force = false)
            }
        }
    }

    override fun onPause() {
        pollJob?.cancel()
        pollJob = null
        super.onPause()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun dp(value: Int) = SoftUi.dp(this, value)

    private fun platforms(): JSONArray {
        val fromApi = summary?.optJSONArray("platforms")
        // With no summary, or an empty platforms array, the three built-in platforms are used.
        if (fromApi != null && fromApi.length() > 0) return fromApi
        return JSONArray().apply {
            for ((k, label) in listOf(
                "ops" to "华夏惠租",
                "hyyw" to "光伏生活",
                "skyworth" to "电力小维（SPV）",
            )) {
                put(JSONObject().put("key", k).put("label", label))
            }
        }
    }

    /** 平台 tab 列表，首项为「全部」。 */
    private fun tabs(): MutableList<Pair<String, String>> {
        // The tab name is the label up to the first "（", so "华夏惠租" stays whole, while skyworth is
        // always shown as "电力小维". Entries with a blank key are skipped, and a blank label falls
        // back to PlatformLabels.ofSystem.
        val out = mutableListOf(Pair("", "全部"))
        val arr = platforms()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val key = obj.optString("key")
            if (key.isBlank()) continue
            val label = obj.optString("label").ifBlank { PlatformLabels.ofSystem(key) }
            val name = if (key == "skyworth") "电力小维" else label.substringBefore("（")
            out.add(key to name)
        }
        return out
    }

    private fun renderTabs() {
        val ctx = this
        val defs = tabs().map { (key, base) ->
            val count = if (key.isBlank()) allCount() else platformCount(key)
            val labelWithCount = if (count != null) "$base $count" else base
            FilterChips.Item(key, labelWithCount, picked == key)
        }
        FilterChips.paint(ctx, tabHost, defs) { key ->
            if (picked == key) return@paint
            picked = key
            status = "all"
            statusFilters = JSONArray()
            renderTabs()
            paintOrderCache()
            renderStatus()
            reload(force = false)
        }
    }

    /**
     * For example, platform "hyyw" with status "2" gives "platform_wo_hyyw_2", and the "全部" tab
     * gives "platform_wo_all_all".
     */
    private fun orderKey() = "platform_wo_${picked.ifBlank { "all" }}_$status"

    private fun paintOrderCache() {
        val obj = PageCache.get(this, orderKey())
        // With no cache entry the list is emptied; the filters are left as they are.
        if (obj == null) {
            orders = JSONArray()
            return
        }
        orders = obj.optJSONArray("items") ?: JSONArray()
        obj.optJSONArray("filters")?.let {
            // Cached filters are only adopted when a single platform is picked, since the status
            // row is hidden on the "全部" tab.
            if (picked.isNotBlank()) statusFilters = it
        }
    }

    private fun defaultStatusFilters(): JSONArray {
        // "ops" and any unrecognised key take the else branch, which has no "已关闭" entry.
        val rows = when (picked) {
            "skyworth" -> listOf(
                "all" to "全部",
                "1" to "待处理",
                "2" to "待解决",
                "3" to "待复审",
                "4" to "待整改",
                "6" to "待审核",
                "history" to "历史",
                "5" to "已关闭",
            )
            "hyyw" -> listOf(
                "all" to "全部",
                "1" to "待处理",
                "2" to "待解决",
                "3" to "审核中",
                "4" to "整改中",
                "history" to "历史",
                "5" to "已关闭",
            )
            else -> listOf(
                "all" to "全部",
                "1" to "待指派",
                "2" to "待处理",
                "3" to "处理中",
                "history" to "历史",
            )
        }
        return JSONArray().apply {
            for ((key, label) in rows) {
                put(JSONObject().put("key", key).put("label", label))
            }
        }
    }

    private fun renderStatus() {
        // The "全部" tab has no status row.
        if (picked.isBlank()) {
            statusHost.removeAllViews()
            return
        }
        val defs = (if (statusFilters.length() > 0) statusFilters else defaultStatusFilters()).let { arr ->
            val items = mutableListOf<FilterChips.Item>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                // Blank keys are treated as "all", and the server labels "全部在途" and "历史进度" are
                // shortened.
                val key = obj.optString("key").ifBlank { "all" }
                var raw = obj.optString("label").ifBlank { key }
                raw = when (raw) {
                    "全部在途" -> "全部"
                    "历史进度" -> "历史"
                    else -> raw
                }
                // A count on the filter row wins; otherwise only the "all" chip gets a count,
                // taken from platformCount. For example, a row with count 7 and label "待处理"
                // becomes "待处理 7".
                val count = if (!obj.isNull("count")) "${obj.optInt("count")}" else {
                    if (key == "all") platformCount(picked)?.toString() else null
                }
                val label = if (count != null && count.isNotBlank()) "$raw $count" else raw
                items.add(FilterChips.Item(key, label, key == status))
            }
            items
        }
        FilterChips.paint(this, statusHost, defs) { key ->
            if (status == key) return@paint
            status = key
            // The status row is repainted first so the new chip shows as selected, then the cached
            // list for the new key is shown before the fetch.
            renderStatus()
            paintOrderCache()
            renderList()
            reload(force = false)
        }
    }

    private fun renderList() {
        // The whole list is rebuilt on every call from orders, filtered by the lowercased search
        // text.
        listHost.removeAllViews()
        val q = needle.lowercase()
        var rendered = 0
        val view = ArrayList<WoWarm.Row>()
        for (i in 0 until orders.length()) {
            val item = orders.optJSONObject(i) ?: continue
            if (q.isNotBlank() && !matches(item, q)) continue
            rendered++
            if (view.size < 20) WoWarm.fromItem(item)?.let(view::add)
            addRow(item)
        }
        warmShown(view)
        if (rendered == 0) {
            listHost.addView(TextView(this).apply {
                text = when {
                    loading || reading -> "正在读取这一类"
                    // A positive chip count means the server reports orders for this status that
                    // have not arrived yet.
                    chipCount() > 0 -> "这一类还在读取"
                    else -> "没有正在进行的工单"
                }
                setTextColor(SoftUi.color(this@PlatformProgressActivity, R.color.pv_muted))
                setPadding(0, dp(16), 0, 0)
            })
        }
    }

    /**
     * The listed fields are joined with spaces and lowercased, and the query must appear as a
     * substring of that text.
     */
    private fun matches(item: JSONObject, q: String) = listOf(
        "lessee_name", "station_name", "title", "phone", "wo_no", "order_no", "address",
        "station_no", "platform_label", "status", "type_name", "wo_category", "detail", "wo_remark",
    ).joinToString(" ") { item.optString(it) }
        .lowercase().contains(q)

    private fun rowNote(item: JSONObject): String {
        val subject = WoLineSearch.subject(item)
        var state = item.optString("status").trim()
        // A lone dash status counts as blank.
        if (state == "—" || state == "-") state = ""
        // Under a specific status chip (not "all" or "history") the status is already known, so
        // only the subject is shown; otherwise, for example, "待处理" and "A" give "待处理 · A".
        if (picked.isNotBlank() && status != "all" && status != "history") return subject
        if (state.isBlank() || state == subject) return subject
        return if (subject.isNotBlank()) "$state · $subject" else state
    }

    private fun addRow(item: JSONObject) {
        // Name falls back from lessee_name to station_name to title, then to "未命名".
        val name = item.optString("lessee_name")
            .ifBlank { item.optString("station_name").ifBlank { item.optString("title").ifBlank { "未命名" } } }
        val wo = item.optString("wo_no").ifBlank { item.optString("order_no") }
        var tag = item.optString("platform_label").ifBlank { PlatformLabels.ofSystem(item.optString("platform")) }
        // 行内只在「全部」里显示平台标签。
        if (picked.isNotBlank()) tag = ""
        listHost.addView(WoLine.card(this, name, wo, tag, rowNote(item)) { openOrder(item, name) })
    }

    private fun openOrder(item: JSONObject, name: String) {
        // Only non-blank values of the listed keys are copied, so the dossier gets a one-item list
        // built from this row alone.
        val order = JSONObject()
        for (key in listOf(
            "id", "wo_id", "wo_no", "order_no", "platform", "platform_label",
            "lessee_name", "station_name", "title", "phone", "address",
            "status", "status_label", "station_no", "grid_account_no", "type_name",
            "wo_remark", "responsible",
        )) {
            val value = item.optString(key)
            if (value.isNotBlank()) order.put(key, value)
        }
        if (order.optString("lessee_name").isBlank()) order.put("lessee_name", name)
        val person = JSONObject()
            .put("display_name", name)
            .put("platform", item.optString("platform"))
            .put("platform_label", item.optString("platform_label"))
            .put("phone", item.optString("phone"))
            .put("items", JSONArray().put(order))
        // Any exception while starting the dossier screen, including from putBig, ends in a short
        // toast instead of a crash.
        try {
            startActivity(
                Intent(this, PersonDossierActivity::class.java).putBig("person_json", person.toString())
                    .putExtra("platform", item.optString("platform")),
            )
        } catch (_: Exception) {
            Toast.makeText(this, "这一单没打开", Toast.LENGTH_SHORT).show()
        }
    }

    private fun platformCount(key: String): Int? {
        // The first summary entry with a matching key and a non-null active_total is used;
        // otherwise the total from listTotals is used, which is null until a page-1 fetch has run
        // for that key.
        if (key.isBlank()) return null
        val arr = summary?.optJSONArray("platforms")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                if (obj.optString("key") != key) continue
                if (!obj.isNull("active_total")) return obj.optInt("active_total")
            }
        }
        return listTotals[key]
    }

    /**
     * Sums every platform that has a count, so 3, none and 5 give 8; if none has a count it
     * returns null and the tab shows a bare "全部" instead of "全部 0".
     */
    private fun allCount(): Int? {
        var total = 0
        var any = false
        val arr = platforms()
        for (i in 0 until arr.length()) {
            val key = arr.optJSONObject(i)?.optString("key").orEmpty()
            if (key.isBlank()) continue
            platformCount(key)?.let {
                total += it
                any = true
            }
        }
        return if (any) total else null
    }

    private fun applyFresh() {
        ChromeFresh.apply(statusView, summary, loading)
        val data = summary ?: return
        // freshShown is only set once the summary is no longer pending according to
        // WorkbenchFresh.
        if (!WorkbenchFresh.isPending(data)) freshShown = true
    }

    private fun paintSummaryCache() {
        // With nothing cached the method returns before assigning, leaving summary null.
        summary = PageCache.getOrHome(this, "platform_progress", "wo_summary") ?: return
        ChromeFresh.apply(statusView, summary)
    }

    private fun reload(force: Boolean) {
        // A forced reload while a summary already exists leaves loading false, so polling keeps
        // running alongside it.
        loading = force && summary == null
        if (force && summary == null) {
            freshShown = false
            FreshnessBar.persist(statusView, "后台正在拉取")
        }
        reading = true
        renderList()
        // The key is captured before the request so the result can be checked against the
        // selection at the time it arrives.
        val key = orderKey()
        lifecycleScope.launch {
            try {
                val data = withContext(Dispatchers.IO) {
                    ApiClient.getWorkspaceWoSummary(this@PlatformProgressActivity, force)
                }
                // A null summary keeps the previous summary and cache.
                if (data != null) {
                    summary = data
                    PageCache.put(this@PlatformProgressActivity, "platform_progress", data)
                }
                // Read before fetchOrders, which may replace statusFilters with a newer count.
                val oldCount = chipCount()
                val fetched = fetchOrders(force)
                // A reply for a platform or status that is no longer selected is dropped.
                if (key != orderKey()) return@launch
                // A non-forced empty fetch normally keeps the rows on screen, but when the old
                // chip count exceeds the shown rows by more than 5 (say 30 against 10), the list
                // is cleared. A forced fetch always replaces the list, even with an empty one.
                if (fetched.length() == 0 && orders.length() > 0 && !force && oldCount > orders.length() + 5) {
                    orders = JSONArray()
                } else if (fetched.length() == 0 && orders.length() > 0 && !force) {
                    // 非强制刷新拿到空结果时保留已显示的列表
                } else {
                    orders = fetched
                }
                // The cache is rewritten after every completed reload, including when the shown
                // rows were kept.
                PageCache.replace(
                    this@PlatformProgressActivity,
                    orderKey(),
                    JSONObject().put("items", orders).put("filters", statusFilters),
                )
                // The toast appears only for a forced reload where both the summary and the orders
                // came back empty.
                if (data == null && fetched.length() == 0 && orders.length() == 0 && force) {
                    Toast.makeText(this@PlatformProgressActivity, "刷新失败，请确认电脑在线", Toast.LENGTH_SHORT).show()
                }
                applyFresh()
                renderTabs()
                renderStatus()
                renderList()
            } finally {
                // The finally block also runs for a stale-key return or a cancellation, so flags,
                // list and spinner never stay in the loading state.
                loading = false
                reading = false
                renderList()
                PullRefresh.stop(ptr)
            }
        }
    }

    private fun warmShown(view: List<WoWarm.Row>) {
        // Cancelling the previous job means only the latest rendered set is processed; the size
        // argument is the row count but never less than 20.
        prepJob?.cancel()
        val prep = WoWarm.order(null, view, view.size.coerceAtLeast(20))
        prepJob = lifecycleScope.launch {
            WoWarm.fillQueued(this@PlatformProgressActivity, prep, WoWarm.today()) { row ->
                WoWarm.ensureDetail(this@PlatformProgressActivity, row)
                WoWarm.ensureNear(this@PlatformProgressActivity, row)
                WoWarm.ensureCurve(this@PlatformProgressActivity, row, WoWarm.today())
            }
        }
    }

    private fun chipCount(): Int {
        // -1 means no usable count: the "全部" tab, or a current status whose filter row has no
        // count.
        if (picked.isBlank()) return -1
        for (i in 0 until statusFilters.length()) {
            val obj = statusFilters.optJSONObject(i) ?: continue
            if (obj.optString("key") == status && !obj.isNull("count")) return obj.optInt("count")
        }
        return -1
    }

    /**
     * 按平台取在途工单列表；has_more 时最多翻 6 页（每页 50 条）。
     */
    private suspend fun fetchOrders(force: Boolean): JSONArray {
        // On the "全部" tab every platform is fetched with status "all"; otherwise only the picked
        // platform with the current status.
        var selected = tabs().filter { it.first.isNotBlank() }
        if (picked.isNotBlank()) selected = selected.filter { it.first == picked }
        val out = JSONArray()
        for ((key, label) in selected) {
            for (page in 1..6) {
                val statusKey = if (picked.isBlank()) "all" else status
                var obj = withContext(Dispatchers.IO) {
                    ApiClient.getWorkspaceWorkOrders(
                        this@PlatformProgressActivity,
                        key,
                        statusKey,
                        page,
                        50,
                        force && page == 1,
                    )
                }
                // While the server reports refreshing with no items, the same page is requested
                // again without force, up to 15 times 400 ms apart, so about 6 seconds at most per
                // page.
                var tries = 0
                while (tries < 15 && obj?.optBoolean("refreshing") == true &&
                    (obj.optJSONArray("items")?.length() ?: 0) == 0
                ) {
                    tries++
                    delay(400)
                    obj = withContext(Dispatchers.IO) {
                        ApiClient.getWorkspaceWorkOrders(this@PlatformProgressActivity, key, statusKey, page, 50, false)
                    }
                }
                val items = obj?.optJSONArray("items")
                // A missing reply or an empty page ends paging for this platform and moves on to
                // the next one.
                if (obj == null || items == null || items.length() == 0) break
                // Filters and totals are only taken from page 1, and filters only when this
                // platform is the picked one.
                if (page == 1 && picked == key) obj.optJSONArray("filters")
                    ?.takeIf { it.length() > 0 }
                    ?.let { statusFilters = it }
                if (page == 1 && !obj.isNull("total")) listTotals[key] = obj.optInt("total")
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    // Items missing a platform or label get the platform key and tab name they
                    // were fetched under, so rows on the "全部" tab can show their platform tag.
                    if (item.optString("platform").isBlank()) item.put("platform", key)
                    if (item.optString("platform_label").isBlank()) item.put("platform_label", label)
                    out.put(item)
                }
                if (!obj.optBoolean("has_more")) break
            }
        }
        return out
    }

}
