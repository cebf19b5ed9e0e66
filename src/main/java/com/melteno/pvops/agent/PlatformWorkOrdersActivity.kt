/*
 * Shows one platform's work orders as a paged list with status filter chips, painting any cached
 * page first and then fetching from ApiClient in the background. onCreate builds the chrome, chip
 * row and list host, paints the cache and starts loadBoard, and onResume adds a 30-second poll.
 * loadBoard is the only path that replaces the shared board JSON, while renderChips and renderList
 * only read it. A generation counter, plus the status and page captured at call time, discards
 * replies that no longer match the screen. Tapping a row opens PersonDossierActivity, and
 * warmShown prefetches data for the rows on screen.
 */
package com.melteno.pvops.agent

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/** 平台工单总览，默认全部在途，可按筛选查看待指派/待处理/处理中/待复审/待整改/待审核。 */
class PlatformWorkOrdersActivity : ScaledActivity() {
    private lateinit var chipHost: LinearLayout
    private lateinit var listHost: LinearLayout
    private lateinit var ptr: androidx.swiperefreshlayout.widget.SwipeRefreshLayout
    private lateinit var statusView: TextView
    /**
     * Lowercased platform key; it picks the default filter set and is part of the cache key and
     * every request.
     */
    internal var platform: String = "ops"
    /**
     * Filter key sent to the server as the status and used in the cache key; "all" is the default.
     */
    private var status: String = "all"
    private var page: Int = 1
    /**
     * Pull-to-refresh and the poll skip new loads while this is set; only a forced load with no
     * board on screen sets it.
     */
    private var loading = false
    /**
     * Id of the work order whose detail was last requested; loadWo compares against it to drop
     * replies for an order that is no longer open.
     */
    private var openId = ""
    private var detail: JSONObject? = null
    private var board: JSONObject? = null
    /**
     * Bumped by every loadBoard; replies and delayed retries carrying an older value are ignored.
     */
    private var loadGen = 0
    private var prepJob: Job? = null
    /**
     * Pending delayed retry of loadBoard; every new load cancels it.
     */
    private var warmJob: Job? = null
    private var openPersonKey = ""
    private var openWoKey = ""
    /**
     * Detail items from loadWo replies, keyed by WoCopy.itemKey; cleared by every forced or
     * page-resetting load.
     */
    private val personDossiers = linkedMapOf<String, JSONObject>()
    private var pollJob: Job? = null
    /**
     * Latches true once a board that is not pending has been shown; reset when a forced load
     * starts with nothing on screen.
     */
    private var freshShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing or blank extra falls back to "ops"; e.g. " Skyworth " becomes "skyworth".
        platform = intent.getStringExtra(EXTRA_PLATFORM)?.trim()?.lowercase().orEmpty().ifBlank { "ops" }
        title = PlatformLabels.ofSystem(platform)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; SoftUi.applyPage(this) }
        val chrome = ChromeFresh.bar(this, PlatformLabels.ofSystem(platform))
        statusView = chrome.fresh
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(SoftUi.dp(this@PlatformWorkOrdersActivity, 12), SoftUi.dp(this@PlatformWorkOrdersActivity, 12), SoftUi.dp(this@PlatformWorkOrdersActivity, 12), SoftUi.dp(this@PlatformWorkOrdersActivity, 16))
            chipHost = LinearLayout(this@PlatformWorkOrdersActivity).apply { orientation = LinearLayout.VERTICAL }; addView(chipHost)
            listHost = LinearLayout(this@PlatformWorkOrdersActivity).apply { orientation = LinearLayout.VERTICAL }; addView(listHost)
        }
        // A pull starts a forced reload only when no load is in flight; otherwise it just stops
        // the spinner.
        ptr = PullRefresh.page(this, content) { if (!loading) loadBoard(force = true) else PullRefresh.stop(ptr) }
        root.addView(chrome.root)
        root.addView(ptr, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // The cache is painted before the chips and list so the first frame already shows cached
        // filters and rows; loadBoard(true, false) then resets to page 1 without forcing.
        paintBoardCache()
        renderChips()
        renderList()
        loadBoard(true, false)
    }

    override fun onResume() {
        super.onResume()
        // Cancelled before relaunching so repeated resumes never run two poll loops.
        pollJob?.cancel()
        pollJob = lifecycleScope.launch {
            while (isActive) {
                // The first poll comes 30 s after resume; polls are unforced, so open rows and
                // stored dossiers survive them.
                delay(30_000L)
                if (!loading) loadBoard()
            }
        }
    }

    override fun onPause() {
        pollJob?.cancel()
        pollJob = null
        super.onPause()
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    /**
     * Used only when the board has no server-supplied filters; keys are sent to the server as the
     * status value.
     */
    private fun defaultFilters(): List<Pair<String, String>> {
        return when (platform) {
            "skyworth" -> listOf("all" to "全部在途", "1" to "待处理", "2" to "待解决", "3" to "待复审", "4" to "待整改", "6" to "待审核", "history" to "历史进度", "5" to "已关闭")
            "hyyw" -> listOf("all" to "全部在途", "1" to "待处理", "2" to "待解决", "3" to "审核中", "4" to "整改中", "history" to "历史进度", "5" to "已关闭")
            else -> listOf("all" to "全部在途", "1" to "待指派", "2" to "待处理", "3" to "处理中", "4" to "系统校验中", "5" to "待运维平台审核", "8" to "已驳回", "9" to "待客服系统审核", "history" to "历史进度", "6" to "已完成", "7" to "已撤销")
        }
    }

    private fun renderChips() {
        val local = ArrayList<FilterChips.Item>()
        val serverRows = board?.optJSONArray("filters")
        // A missing or empty server filter list falls back to the local defaults with shortened
        // labels; otherwise server rows are used with their counts.
        if (serverRows == null || serverRows.length() == 0) {
            for ((key, fallback) in defaultFilters()) {
                local.add(FilterChips.Item(key, FilterChips.statusShort(fallback), status == key))
            }
        } else {
            for (i in 0 until serverRows.length()) {
                val item = serverRows.optJSONObject(i) ?: continue
                val key = item.optString("key")
                // A count that is absent or JSON null becomes null, so statusLabel gets no number
                // instead of 0.
                val total = if (item.has("count") && !item.isNull("count")) item.optInt("count") else null
                val fallback = item.optString("label").ifBlank { key }
                val label = FilterChips.statusLabel(fallback, total)
                val selected = status == key
                local.add(FilterChips.Item(key, label, selected))
            }
        }
        FilterChips.paint(this, chipHost, local) { key ->
            if (key == status) return@paint
            status = key
            page = 1
            // The board is cleared before the cache lookup so a filter with no cached page shows
            // the reading text instead of the previous filter's rows.
            board = null
            paintBoardCache()
            if (board == null) showReading() else renderList()
            loadBoard(resetPage = true, force = false)
        }
    }

    /**
     * Builds a fallback timeline from the item's extra timestamps in a fixed order, skipping blank
     * ones; e.g. only createTime and endTime give two steps.
     */
    private fun extraSteps(item: JSONObject): JSONArray {
        val extra = item.optJSONObject("extra") ?: JSONObject()
        val list = JSONArray()
        for ((key, label) in listOf("createTime" to "创建", "assignDate" to "指派", "reassignDate" to "改派", "processingTime" to "处理", "deliveryTime" to "派发", "endTime" to "结束")) {
            val time = extra.optString(key)
            if (time.isNotBlank()) list.put(JSONObject().put("at", time).put("status", label).put("detail", ""))
        }
        return list
    }

    private fun itemCount(payload: JSONObject?): Int = payload?.optJSONArray("items")?.length() ?: 0

    /**
     * Not ready when the payload is null or refreshing, or any item explicitly has dossier_ready
     * false; items without the flag, or no items array, count as ready.
     */
    private fun rowsReady(payload: JSONObject?): Boolean {
        if (payload == null || payload.optBoolean("refreshing")) return false
        val items = payload.optJSONArray("items") ?: return true
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            if (item.has("dossier_ready") && !item.optBoolean("dossier_ready")) return false
        }
        return true
    }

    private fun showReading() {
        listHost.removeAllViews()
        listHost.addView(TextView(this).apply {
            text = "正在读取平台上的这一页"
            textSize = 14f
            setPadding(0, SoftUi.dp(this@PlatformWorkOrdersActivity, 16), 0, 0)
            setTextColor(SoftUi.color(this@PlatformWorkOrdersActivity, R.color.pv_muted))
        })
    }

    private fun renderList() {
        listHost.removeAllViews()
        // An empty board that is still warming shows the reading placeholder rather than the empty
        // state.
        if (itemCount(board) == 0 && !rowsReady(board)) {
            showReading()
            return
        }
        val items = board?.optJSONArray("items") ?: JSONArray()
        val blocked = board?.optString("blocked").orEmpty()
        if (PersonListCopy.showFailBanner(blocked, items.length())) {
            listHost.addView(PersonListUi.failBanner(this, blocked, board?.optString("hint").orEmpty()))
        }
        val warmRows = ArrayList<WoWarm.Row>()
        if (items.length() > 0) {
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                // Every item is drawn, but only the first 20 convertible items are queued for
                // warming.
                if (warmRows.size < 20) {
                    WoWarm.fromItem(item, platform)?.let { warmRows.add(it) }
                }
                addWo(item)
            }
        }
        warmShown(warmRows)
        // The empty-state card needs a loaded, unblocked, idle board that is neither pending nor
        // refreshing.
        if (items.length() == 0 && board != null && blocked.isBlank() && !loading && !WorkbenchFresh.isPending(board) && board?.optBoolean("refreshing") != true) {
            listHost.addView(SoftUi.module(this, icon = "—", title = "该进度下暂无工单", body = "换一个筛选再看", clickable = false))
        }
        val hasNext = board?.optBoolean("has_more") == true
        // The pager appears when a next page exists or the user is past page 1; both buttons
        // change the page and force a reload, which clears open rows.
        if (hasNext || page > 1) {
            listHost.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL
                addView(SoftUi.smallBtn(this@PlatformWorkOrdersActivity, "上一页", enabled = page > 1 && !loading) { page--; board = null; paintBoardCache(); if (board == null) showReading() else renderList(); loadBoard(force = true) }, SoftUi.weight(this@PlatformWorkOrdersActivity, 0, 6))
                addView(TextView(this@PlatformWorkOrdersActivity).apply { text = "第 $page 页"; gravity = android.view.Gravity.CENTER; setTextColor(SoftUi.color(this@PlatformWorkOrdersActivity, R.color.pv_muted)) }, SoftUi.weight(this@PlatformWorkOrdersActivity, 4, 4))
                addView(SoftUi.smallBtn(this@PlatformWorkOrdersActivity, "下一页", enabled = hasNext && !loading) { page++; board = null; paintBoardCache(); if (board == null) showReading() else renderList(); loadBoard(force = true) }, SoftUi.weight(this@PlatformWorkOrdersActivity, 6, 0))
            })
        }
    }

    private fun addWo(item: JSONObject) {
        // Name falls back from lessee to station to title, then to a fixed placeholder.
        val person = item.optString("lessee_name").ifBlank { item.optString("station_name").ifBlank { item.optString("title").ifBlank { "未命名" } } }
        val no = item.optString("wo_no").ifBlank { item.optString("order_no") }
        val second = item.optString("address").ifBlank { item.optString("status_label").ifBlank { item.optString("summary") } }
        // In the "all" view the subtitle is the order number and the badge is empty; in a
        // single-status view it is address, status label or summary, with status_label as badge.
        val detail = if (status == "all") no else second
        val badge = if (status == "all") "" else item.optString("status_label")
        listHost.addView(WoLine.card(this, person, detail, badge, null) {
            // The single row is wrapped as a one-item person dossier for the detail screen.
            val payload = JSONObject()
                .put("display_name", person)
                .put("platform", platform)
                .put("items", JSONArray().put(item))
            startActivity(Intent(this@PlatformWorkOrdersActivity, PersonDossierActivity::class.java)
                .putBig("person_json", payload.toString())
                .putExtra("platform", platform))
        })
    }

    /**
     * Builds a card with name, status, card lines, update time and a copy button; tapping loads
     * its detail, and if its id is the open one the history panel follows.
     */
    private fun addItem(item: JSONObject) {
        val id = item.optString("id")
        val box = SoftUi.raisedPanel(this)
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL }
        row.addView(TextView(this).apply { text = item.optString("station_name").ifBlank { item.optString("title").ifBlank { "工单" } }; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(SoftUi.color(this@PlatformWorkOrdersActivity, R.color.pv_text)); textSize = 14f }, SoftUi.weight(this, 0, 8))
        row.addView(TextView(this).apply { text = item.optString("status"); gravity = android.view.Gravity.END; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(SoftUi.color(this@PlatformWorkOrdersActivity, R.color.pv_muted)); textSize = 12f }, SoftUi.weight(this, 8, 0))
        box.addView(row)
        for (line in WoCopy.cardLines(item)) box.addView(TextView(this).apply { text = line; textSize = 12f; setPadding(0, SoftUi.dp(this@PlatformWorkOrdersActivity, 4), 0, 0); setTextColor(SoftUi.color(this@PlatformWorkOrdersActivity, R.color.pv_muted)) })
        val t = item.optString("updated_at"); if (t.isNotBlank()) box.addView(TextView(this).apply { text = t; textSize = 11f; setTextColor(SoftUi.color(this@PlatformWorkOrdersActivity, R.color.pv_muted)) })
        box.addView(SoftUi.smallBtn(this, "复制全部") { WoCopy.copy(this@PlatformWorkOrdersActivity, item) })
        box.setOnClickListener { toggleItem(item) }
        listHost.addView(box)
        if (openId == id) listHost.addView(historyPanel(item))
    }

    private fun historyPanel(item: JSONObject): LinearLayout = SoftUi.insetPanel(this).apply {
        // Heading comes from the detail's hint, or a fixed label when there is no detail or the
        // hint is blank.
        val hint = detail?.optString("hint")?.ifBlank { "处理进度" } ?: "处理进度"
        addView(TextView(this@PlatformWorkOrdersActivity).apply { text = hint; setTypeface(typeface, android.graphics.Typeface.BOLD); textSize = 12f; setTextColor(SoftUi.color(this@PlatformWorkOrdersActivity, R.color.pv_text)) })
        // Server steps win when non-empty; otherwise the timeline is built from the item's extra
        // timestamps.
        val steps = detail?.optJSONArray("steps")?.takeIf { it.length() > 0 } ?: extraSteps(item)
        if (steps.length() == 0) {
            addView(TextView(this@PlatformWorkOrdersActivity).apply { text = "暂无流转节点"; textSize = 12f; setPadding(0, SoftUi.dp(this@PlatformWorkOrdersActivity, 6), 0, 0); setTextColor(SoftUi.color(this@PlatformWorkOrdersActivity, R.color.pv_muted)) })
            return@apply
        }
        for (i in 0 until steps.length()) {
            val step = steps.optJSONObject(i) ?: continue
            // Blank parts are dropped and the rest joined with two spaces.
            val line = listOf(step.optString("status"), step.optString("at"), step.optString("detail")).filter { it.isNotBlank() }.joinToString("  ")
            addView(TextView(this@PlatformWorkOrdersActivity).apply { text = line; textSize = 12f; setPadding(0, SoftUi.dp(this@PlatformWorkOrdersActivity, 6), 0, 0); setTextColor(SoftUi.color(this@PlatformWorkOrdersActivity, R.color.pv_muted)) })
        }
    }

    private fun togglePerson(person: JSONObject, first: JSONObject) {
        // Key is person_key, or the row key of the person's first item when that is blank.
        val key = person.optString("person_key").ifBlank { PersonListUi.woRowKey(first) }
        val personItems = person.optJSONArray("items") ?: JSONArray()
        // Tapping the already open person collapses the person, order and detail.
        if (openPersonKey == key) {
            openPersonKey = ""; openWoKey = ""; openId = ""; detail = null; renderList(); return
        }
        openPersonKey = key
        // 只有一张工单时直接打开工单详情
        if (personItems.length() <= 1) {
            loadWo(first)
            return
        }
        // A person with several orders is expanded without fetching any detail.
        openWoKey = ""; openId = ""; detail = null; renderList()
    }

    private fun loadWo(it: JSONObject) {
        // Id comes from id, else wo_id; with neither the tap does nothing.
        val id = it.optString("id").ifBlank { it.optString("wo_id") }
        if (id.isBlank()) return
        // Detail is cleared and the list repainted before the fetch, so the panel shows fallback
        // steps until the reply lands.
        openWoKey = PersonListUi.woRowKey(it); openId = id; detail = null; renderList()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { ApiClient.getWorkspaceWorkOrderDetail(this@PlatformWorkOrdersActivity, platform, id) }
            // A reply is dropped if another order was opened while it was in flight.
            if (openId != id) return@launch
            detail = result
            result?.optJSONObject("item")?.let { personDossiers[WoCopy.itemKey(it)] = it }
            renderList()
        }
    }

    private fun toggleItem(it: JSONObject) { loadWo(it) }

    private fun applyFresh() {
        ChromeFresh.apply(statusView, board, loading)
        if (board != null && !WorkbenchFresh.isPending(board)) freshShown = true
    }

    /**
     * E.g. platform "ops", status "2", page 3 gives "platform_wo_ops_2_3", so each filter and page
     * has its own cache entry.
     */
    private fun boardCacheKey(): String = "platform_wo_${platform}_${status}_${page}"

    private fun paintBoardCache() {
        // With no cache entry the current board is left untouched.
        val cached = PageCache.get(this, boardCacheKey()) ?: return
        board = cached
        val label = cached.optString("label")
        if (label.isNotBlank()) title = label
        ChromeFresh.apply(statusView, cached)
    }

    private fun warmShown(rows: List<WoWarm.Row>) {
        // Cancelling the previous job means only the most recently rendered rows are warmed.
        prepJob?.cancel()
        prepJob = lifecycleScope.launch {
            val ctx = this@PlatformWorkOrdersActivity
            val ordered = WoWarm.order(null, rows, rows.size.coerceAtLeast(20))
            // For each queued row, detail, nearby data and today's curve are ensured in turn.
            WoWarm.fillQueued(ctx, ordered, WoWarm.today()) { row ->
                WoWarm.ensureDetail(ctx, row)
                WoWarm.ensureNear(ctx, row)
                WoWarm.ensureCurve(ctx, row, WoWarm.today())
            }
        }
    }

    private fun loadBoard(resetPage: Boolean = false, force: Boolean = false) {
        if (resetPage) page = 1
        // The loading flag and persistent fetching notice are set only when forced with nothing on
        // screen.
        if (force && board == null) {
            loading = true
            freshShown = false
            FreshnessBar.persist(statusView, "后台正在拉取")
        }
        // Forced or page-resetting loads collapse open rows and drop stored dossiers; plain polls
        // keep them.
        if (force || resetPage) {
            openId = ""
            openPersonKey = ""
            openWoKey = ""
            detail = null
            personDossiers.clear()
        }
        // Status, page and generation are captured now and compared once the IO call returns.
        val wantStatus = status
        val wantPage = page
        val gen = ++loadGen
        warmJob?.cancel()
        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { ApiClient.getWorkspaceWorkOrders(this@PlatformWorkOrdersActivity, platform, wantStatus, wantPage, 50, force) }
                // Cleared even for stale replies, so a superseded load cannot leave the screen
                // stuck in loading.
                loading = false
                if (gen != loadGen || wantStatus != status || wantPage != page) return@launch
                // A reply carrying its own status must match the current filter; a reply without
                // one is taken as the requested status.
                if (result?.optString("status").orEmpty().ifBlank { wantStatus } != status) return@launch
                // A non-empty reply replaces the board and its cache entry; rows not yet ready
                // trigger an unforced retry after 1.5 s unless a newer load started.
                if (result != null && itemCount(result) > 0) {
                    board = result
                    PageCache.replace(this@PlatformWorkOrdersActivity, boardCacheKey(), result)
                    if (!rowsReady(result)) {
                        warmJob = lifecycleScope.launch {
                            delay(1_500L)
                            if (gen == loadGen) loadBoard(force = false)
                        }
                    }
                } else if (result != null && result.optBoolean("refreshing")) {
                    if (itemCount(board) == 0) showReading()
                    warmJob = lifecycleScope.launch {
                        delay(1_500L)
                        if (gen == loadGen) loadBoard(force = false)
                    }
                    if (itemCount(board) == 0) return@launch
                } else if (force && board == null) {
                    board = JSONObject().put("blocked", "load_failed").put("hint", "刷新失败，请确认电脑在线").put("items", JSONArray()).put("filters", JSONArray())
                }
                // A blank label keeps the current title.
                board?.optString("label").orEmpty().takeIf { it.isNotBlank() }?.let { title = it }
                applyFresh()
                renderChips()
                renderList()
            } finally {
                loading = false
                PullRefresh.stop(ptr)
            }
        }
    }

    /**
     * Intent extra key read in onCreate for the platform.
     */
    companion object { const val EXTRA_PLATFORM = "platform" }
}
