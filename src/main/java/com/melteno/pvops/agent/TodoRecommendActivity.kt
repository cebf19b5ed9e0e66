/*
 * Runs one screen that switches between panes held in the pane field: a hub of count tiles,
 * work-order lists filtered by platform and search text, and a work-order detail with nearby
 * stations. Every pane change goes through render(), which clears the content column and repaints
 * from the hub, listData, detail and nearby fields that the load functions fill. Each load paints
 * PageCache data first, then fetches through ApiClient in lifecycleScope. It writes the result
 * back to the cache and repaints only if the user is still on the matching pane. A shared loading
 * flag gates both the 30-second poll and pull-to-refresh, and the freshness corner reflects the
 * pending state of whatever data the current pane shows.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Todo recommendations: a hub of SLA and work-order tiles that leads into
 * filterable work-order lists and a work-order detail with nearby stations.
 */
class TodoRecommendActivity : ScaledActivity() {
    /**
     * Handle of the foreground poll loop; onResume replaces it and onPause clears it, so only one
     * loop runs at a time.
     */
    private var pollJob: Job? = null
    private lateinit var ptr: SwipeRefreshLayout
    private lateinit var freshCorner: TextView
    private lateinit var banner: TextView
    private lateinit var content: LinearLayout
    private var titleView: TextView? = null
    private var hub: JSONObject? = null
    /**
     * Shared by all panes. A forced load sets it only when there is nothing to show, and every
     * fetch clears it in its finally block. While it is true the poll skips a round and
     * pull-to-refresh only stops its spinner.
     */
    private var loading = false

    // Current pane: hub tiles, follow-up category list, SLA list, or work-order detail.
    internal enum class Pane { HUB, FOLLOWUP, FOLLOWUP_LIST, SLA, SLA_LIST, DETAIL }
    /**
     * Read by render, goBack, silentReload and onPullRefresh to choose the painter and the loader.
     * Tile handlers set it before calling render, so the new pane paints from cache at once.
     */
    internal var pane = Pane.HUB
    /**
     * Key of the open category or work-order kind, sent in the follow-up query and used in its
     * cache key. A blank key means the list came from an SLA tile, and goBack uses that to decide
     * where DETAIL returns.
     */
    private var catKey = ""
    private var catLabel = ""

    // Work orders whose warming has already been started ("platform:id").
    private val warmStarted = HashSet<String>()

    internal var slaKind = "overdue"     // overdue | upcoming
    /**
     * Every tile that opens a list resets this to "". Rows and warming compare it against each
     * item's "platform" string.
     */
    private var platFilter = "" // "" means all; otherwise platform=ops|hyyw|skyworth
    /**
     * Sent only with the upcoming query. pickDays keeps it within 0..180 and falls back to 3 when
     * the input cannot be parsed.
     */
    private var upcomingDays = 3
    /**
     * Holds a year-month-day string set by pickDate, or stays blank when no deadline cut-off is
     * sent.
     */
    private var upcomingBefore = ""
    /**
     * Shared by the follow-up and SLA lists. A tile handler replaces it with the target list's
     * cache entry, possibly null, before loading, so one list never paints another's rows.
     */
    private var listData: JSONObject? = null

    /**
     * Holds the "item" object of the latest work-order response. detailMeta keeps the whole
     * response, which is what the freshness mark reads.
     */
    private var detail: JSONObject? = null
    private var detailMeta: JSONObject? = null
    /**
     * Nearby-station result. It is fetched after the work order, never cached, and overwritten on
     * each detail load.
     */
    private var nearby: JSONObject? = null
    /**
     * Search radius in kilometres, kept within 0.5..200 by pickRadius.
     */
    private var radiusKm = 10.0
    /**
     * Together with woId, identifies the work order that loadDetail fetches and caches under
     * woCacheKey.
     */
    private var woPlatform = ""
    private var woId = ""

    private var expandedPerson = ""
    private var selectedWoKey = ""
    // Search text for the current list; focus and cursor are kept across
    // repaints so the user can keep typing.
    private var slaQuery = ""
    /**
     * Updated by the input's focus listener, so a repaint caused by typing can give focus back to
     * the rebuilt field.
     */
    private var slaSearchFocus = false
    /**
     * Restored on the rebuilt field only when it still falls inside the text.
     */
    private var slaSearchCursor = 0
    /**
     * Full work-order records keyed by WoCopy.itemKey. List rows prefer these over the list item,
     * and loadOneDossier skips keys already present, so each record is fetched at most once while
     * this activity lives.
     */
    internal val personDossiers: MutableMap<String, JSONObject> = linkedMapOf()

    // Panes that have already shown data that is no longer pending.
    private val freshShown = LinkedHashSet<Pane>()

    /**
     * Extra names read by applyLaunchExtras. When both extras are set, the category wins over the
     * SLA kind.
     */
    companion object {
        const val EXTRA_CAT = "todo_cat"
        const val EXTRA_SLA = "todo_sla"

        /** Opens straight into the given follow-up category list. */
        fun intentFollowup(context: Context, cat: String): Intent =
            Intent(context, TodoRecommendActivity::class.java).putExtra(EXTRA_CAT, cat)

        /** Opens straight into the overdue or upcoming list. */
        fun intentSla(context: Context, sla: String): Intent =
            Intent(context, TodoRecommendActivity::class.java).putExtra(EXTRA_SLA, sla)
    }

    // Follow-up categories: key, label, short mark.
    private val cats = listOf(
        Triple("revenue_anomaly", "收益异常", "回"),
        Triple("revenue_recover", "收益追回", "追"),
        Triple("transfer_fail", "转用户收益失败", "转"),
        Triple("elec_collect", "电费收取", "电"),
    )

    // Work-order kinds: key, label, short mark.
    private val kinds = listOf(
        Triple("station_stop", "电站停运（设备停运）", "停"),
        Triple("low_eff", "低效电站（低效设备）", "低"),
        Triple("complaint", "客户投诉", "诉"),
        Triple("sys_offline", "系统离线", "离"),
        Triple("roof_leak", "房屋补漏", "漏"),
        Triple("preventive", "预防性维护", "预"),
        Triple("string_abnormal", "组串异常", "串"),
    )

    /**
     * Builds the view tree once: the top bar, then pull-to-refresh wrapping the banner and
     * content. It keeps references to content, banner, freshCorner and ptr, which every render and
     * load reuses.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.wb_todo_recommend)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(SoftUi.dp(this@TodoRecommendActivity, 12), SoftUi.dp(this@TodoRecommendActivity, 12),
                SoftUi.dp(this@TodoRecommendActivity, 12), SoftUi.dp(this@TodoRecommendActivity, 12))
        }
        // Hidden at first. Each pane's render sets the visibility again, since render clears only
        // content and not the banner.
        banner = SoftUi.banner(this).apply { visibility = View.GONE }
        // Top bar with the page title and the freshness mark.
        val chrome = ChromeFresh.bar(this, getString(R.string.wb_todo_recommend))
        titleView = chrome.title
        freshCorner = chrome.fresh
        val scroll = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(banner); addView(content)
        }
        // Pull-to-refresh wraps the banner and the pane content.
        ptr = PullRefresh.page(this, scroll) { onPullRefresh() }
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            SoftUi.applyPage(this)
            addView(chrome.root)
            // Full width and zero height with weight 1, so the pull-to-refresh area fills whatever
            // space the top bar leaves.
            addView(ptr, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            setContentView(this)
        }

        // Back steps out of an inner pane first; at the top level it closes the page.
        onBackPressedDispatcher.addCallback(this, object :
            OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { if (!goBack()) finish() }
        })

        // Paint cached data first, then load fresh data for the landing pane.
        paintHubCache()
        // Must run before render so the first paint already shows the list pane chosen by the
        // extras. Without extras the pane stays HUB.
        applyLaunchExtras()
        render()
        // Only the landing pane's data is fetched. A list opened from extras keeps the cached hub
        // until the user goes back and the next poll loads it.
        when (pane) {
            Pane.FOLLOWUP_LIST -> loadFollowup(false)
            Pane.SLA_LIST -> loadSla(false)
            else -> loadHub(false)
        }
    }

    /** Launch extras land directly in the target list; without them the page stays on the hub. */
    private fun applyLaunchExtras() {
        // Trimmed so that blank extras count as absent.
        val cat = (intent.getStringExtra(EXTRA_CAT) ?: "").trim()
        val sla = (intent.getStringExtra(EXTRA_SLA) ?: "").trim()
        when {
            cat.isNotBlank() -> {
                catKey = cat
                // Only cats is searched, so a key that is not a follow-up category keeps the raw
                // key as its label. For example, "station_stop" titles the list "station_stop".
                catLabel = cats.firstOrNull { it.first == cat }?.second ?: cat
                pane = Pane.FOLLOWUP_LIST
            }
            sla.isNotBlank() -> {
                // Any value other than "upcoming" falls back to overdue.
                slaKind = if (sla == "upcoming") "upcoming" else "overdue"
                pane = Pane.SLA_LIST
            }
        }
    }

    // Poll every 30s while in the foreground, skipping any round while a load
    // is still in flight.
    override fun onResume() {
        super.onResume()
        // Cancels any earlier loop before starting a new one, so a resume cannot leave two loops
        // polling.
        pollJob?.cancel()
        pollJob = lifecycleScope.launch {
            while (isActive) {
                // The first background reload comes 30 seconds after resuming, not at once.
                delay(30_000)
                if (!loading) silentReload()
            }
        }
    }

    override fun onPause() {
        // Stops polling while the page is not in the foreground.
        pollJob?.cancel()
        pollJob = null
        super.onPause()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow follows the same path as back and always reports that it handled the event.
        if (!goBack()) { finish() }
        return true
    }

    /** Show the title of the current pane in the top bar. */
    private fun setPageTitle(text: String) {
        // Sets both the activity title and the custom top-bar text, because the page draws its own
        // bar.
        title = text
        titleView?.text = text
    }

    /**
     * Return to the previous step: work-order detail back to the list it came
     * from; follow-up list and SLA list back to the hub. Returns false when
     * already at the top level (the caller closes this page).
     */
    private fun goBack(): Boolean {
        // DETAIL returns to the follow-up list when a category is open and to the SLA list
        // otherwise. listData is left untouched, so the list repaints without a fetch.
        val next = when (pane) {
            Pane.HUB -> return false
            Pane.FOLLOWUP, Pane.SLA, Pane.FOLLOWUP_LIST, Pane.SLA_LIST -> Pane.HUB
            Pane.DETAIL -> if (catKey.isNotBlank()) Pane.FOLLOWUP_LIST else Pane.SLA_LIST
        }
        pane = next
        render()
        return true
    }

    /** Background poll: reload the current pane without forcing a refresh. */
    private fun silentReload() {
        // The FOLLOWUP and SLA tile panes show hub data, so they reload the hub.
        when (pane) {
            Pane.HUB, Pane.FOLLOWUP, Pane.SLA -> loadHub(false)
            Pane.FOLLOWUP_LIST -> loadFollowup(false)
            Pane.SLA_LIST -> loadSla(false)
            Pane.DETAIL -> loadDetail(false)
        }
    }

    // Explicit pull-to-refresh forces a fetch; while a load is in flight the
    // spinner just stops.
    private fun onPullRefresh() {
        if (loading) { PullRefresh.stop(ptr); return }
        when (pane) {
            Pane.HUB, Pane.FOLLOWUP, Pane.SLA -> loadHub(true)
            Pane.FOLLOWUP_LIST -> loadFollowup(true)
            Pane.SLA_LIST -> loadSla(true)
            Pane.DETAIL -> loadDetail(true)
        }
    }

    /** Cold open uses cached summary counts first; the fetch refreshes them. */
    private fun paintHubCache() {
        // Only a cache hit sets hub and the freshness mark. On a miss, hub stays null until the
        // fetch returns.
        PageCache.getOrHome(this, "todo_hub", "todos")?.let {
            hub = it
            ChromeFresh.apply(freshCorner, it)
        }
    }

    /**
     * Fetches the hub summary; force is passed through to ApiClient.
     */
    private fun loadHub(force: Boolean) {
        // A forced refresh with no cached hub shows the pulling state.
        if (force && hub == null) {
            // loading is raised only when nothing is on screen. A forced refresh over cached data
            // therefore leaves the poll free to run.
            loading = true; pulseFresh()
            FreshnessBar.persist(freshCorner, "后台正在拉取")
        }
        lifecycleScope.launch {
            try {
                // A null result keeps the previous hub and its cache entry.
                val data = ApiClient.getTodoHub(this@TodoRecommendActivity, force)
                if (data != null) {
                    hub = data
                    PageCache.put(this@TodoRecommendActivity, "todo_hub", data)
                }
                // Cleared before render so that applyFresh passes loading as false to the
                // freshness corner.
                loading = false
                // Only repaint while a hub pane is showing.
                if (pane == Pane.HUB || pane == Pane.FOLLOWUP || pane == Pane.SLA) render()
                // Explicit refresh without earlier cache: a failed fetch must be shown.
                if (force && data == null && hub == null) {
                    FreshnessBar.persist(freshCorner, "刷新失败")
                }
            } finally { loading = false; PullRefresh.stop(ptr) }
        }
    }

    /**
     * Each repaint clears the content column and rebuilds the whole pane. Any view state that must
     * survive, such as search text, focus and cursor, therefore lives in fields. FOLLOWUP and SLA
     * paint the hub.
     */
    internal fun render() {
        content.removeAllViews()
        when (pane) {
            Pane.HUB, Pane.FOLLOWUP, Pane.SLA -> renderHub()
            Pane.FOLLOWUP_LIST -> renderFollowupList()
            Pane.SLA_LIST -> renderSlaList()
            Pane.DETAIL -> renderDetail()
        }
    }

    /** Update the freshness mark; remember the pane once it shows data that is no longer pending. */
    private fun applyFresh(d: JSONObject?) {
        ChromeFresh.apply(freshCorner, d, loading)
        // Recorded per pane. pulseFresh removes the current pane again when a forced load starts
        // with nothing shown.
        if (d != null && !WorkbenchFresh.isPending(d)) freshShown.add(pane)
    }

    /** Forget that the current pane has shown fresh data. */
    private fun pulseFresh() { freshShown.remove(pane) }

    // 1) Hub: the two SLA tiles, then work-order kinds and follow-up categories.
    private fun renderHub() {
        setPageTitle(getString(R.string.wb_todo_recommend))
        banner.visibility = View.GONE
        applyFresh(hub)
        // The hub's pending flag goes into each count and, on the upcoming tile, replaces the
        // number with a dash.
        val pending = WorkbenchFresh.isPending(hub)
        val grid = SoftUi.Grid(this, 2)
        grid.addCell(SoftUi.toolTile(this, "超时统计",
            WorkbenchFresh.count(hub?.optInt("overdue_total") ?: 0, pending, "单")) {
            // All list state is set before render, so the list paints its cached rows at once
            // while loadSla fetches. catKey is cleared so that backing out of a detail lands on
            // the SLA list.
            slaKind = "overdue"; pane = Pane.SLA_LIST; catKey = ""; platFilter = ""
            listData = PageCache.get(this, "todo_sla_overdue")
            render(); loadSla(false)
        })
        // Upcoming tile: count for the next 3 days.
        grid.addCell(SoftUi.toolTile(this, "截止提醒",
            if (pending) "近 3 天 —"
            else "近 3 天 ${hub?.optInt("upcoming_total") ?: 0} 单") {
            slaKind = "upcoming"; pane = Pane.SLA_LIST; catKey = ""; platFilter = ""
            listData = PageCache.get(this, "todo_sla_upcoming")
            render(); loadSla(false)
        })
        // Work-order kinds: each tile shows its total and opens its list.
        val wo = hub?.optJSONObject("wo_kinds")
        kinds.forEach { (k, label, _) ->
            val t = wo?.optJSONObject(k)?.optInt("total") ?: 0
            grid.addCell(SoftUi.toolTile(this, label,
                WorkbenchFresh.count(t, pending, "单")) {
                catKey = k; catLabel = label; platFilter = ""; pane = Pane.FOLLOWUP_LIST
                listData = PageCache.get(this, "todo_followup_$k")
                render(); loadFollowup(false)
            })
        }
        // Follow-up categories.
        val ca = hub?.optJSONObject("categories")
        cats.forEach { (k, label, _) ->
            val t = ca?.optJSONObject(k)?.optInt("total") ?: 0
            grid.addCell(SoftUi.toolTile(this, label,
                WorkbenchFresh.count(t, pending, "条")) {
                catKey = k; catLabel = label; platFilter = ""; pane = Pane.FOLLOWUP_LIST
                listData = PageCache.get(this, "todo_followup_$k")
                render(); loadFollowup(false)
            })
        }
        grid.balance()
        content.addView(grid)
        // Per-platform fetch errors in the hub response are listed below the tiles.
        showErrors(hub)
    }

    // 2) Follow-up category tiles: choose a category first, then filter by
    //    platform inside the category list.
    private fun renderFollowup() {
        setPageTitle("回访")
        banner.visibility = View.VISIBLE
        // This pane shows the banner; every other pane hides it.
        banner.text = "类型/故障原因必须正好叫这四个名字。点进后再按平台分列。"
        val ca = hub?.optJSONObject("categories")
        val pending = WorkbenchFresh.isPending(hub)
        val grid = SoftUi.Grid(this, 2)
        cats.forEach { (k, label, _) ->
            val t = ca?.optJSONObject(k)?.optInt("total") ?: 0
            grid.addCell(SoftUi.toolTile(this, label,
                WorkbenchFresh.count(t, pending, "条")) {
                // Same list-opening steps as the hub's category tiles, with the platform filter
                // reset to all.
                catKey = k; catLabel = label; platFilter = ""; pane = Pane.FOLLOWUP_LIST
                listData = PageCache.get(this, "todo_followup_$k")
                render(); loadFollowup(false)
            })
        }
        grid.balance()
        content.addView(grid)
    }

    /**
     * Fetches the list for the current catKey and repaints only if the follow-up list is still
     * open.
     */
    private fun loadFollowup(force: Boolean) {
        // The cache is read only when no list is held. A tile that already loaded its cache entry
        // skips this step.
        if (listData == null) {
            listData = PageCache.get(this, "todo_followup_$catKey")
            if (listData != null && pane == Pane.FOLLOWUP_LIST) render()
        }
        // A forced refresh with no list shows the pulling state.
        if (force && listData == null) {
            loading = true; pulseFresh()
            FreshnessBar.persist(freshCorner, "后台正在拉取")
        }
        val key = catKey
        lifecycleScope.launch {
            try {
                val data = ApiClient.getTodoFollowup(this@TodoRecommendActivity, key, force)
                // keepList can reject an empty result. In that case both the shown list and its
                // cache entry stay as they were.
                if (data != null && key == catKey && keepList(data)) {
                    listData = data
                    PageCache.put(this@TodoRecommendActivity, "todo_followup_$key", data)
                }
                loading = false; if (pane == Pane.FOLLOWUP_LIST) render()
            } finally { loading = false; PullRefresh.stop(ptr) }
        }
    }

    // 2a) Category list: search, platform chips, then work-order rows.
    private fun renderFollowupList() {
        setPageTitle(catLabel)
        banner.visibility = View.GONE
        applyFresh(listData)
        // Order matters, since each helper appends to content: search first, then chips, then
        // rows.
        addListSearch()
        addPlatFilterBar()
        addSlaWorkOrderRows()
    }

    /** Search bar for the current list; keeps focus and cursor across repaints. */
    private fun addListSearch() {
        // The first callback passes the cursor position and the second only the text, so the
        // cursor moves to the end. Both repaint only when the text really changed, so setting the
        // same text again does not trigger another render.
        val (bar, input) = SoftUi.searchBar(this, "姓名 / 工单号 / 电话 / 订单号 / 地址 / 备注", slaQuery,
            { next, pos ->
                if (next != slaQuery) { slaQuery = next; slaSearchCursor = pos; render() }
            },
            { next ->
                if (next != slaQuery) { slaQuery = next; slaSearchCursor = next.length; render() }
            })
        // Records focus so the next rebuilt field can ask for it again.
        input.setOnFocusChangeListener { _, hasFocus -> slaSearchFocus = hasFocus }
        val length = input.text.length
        // A stale cursor past the end is ignored. For example, cursor 5 on text of length 3 leaves
        // the default selection.
        if (slaSearchCursor in 0..length) input.setSelection(slaSearchCursor)
        if (slaSearchFocus) input.requestFocus()
        content.addView(bar, SoftUi.matchWrap(this, 8))
    }

    // 3) SLA tiles: each opens the matching SLA list.
    private fun renderSla() {
        setPageTitle("时效")
        banner.visibility = View.GONE
        val pending = WorkbenchFresh.isPending(hub)
        val grid = SoftUi.Grid(this, 2)
        grid.addCell(SoftUi.toolTile(this, "超时统计",
            WorkbenchFresh.count(hub?.optInt("overdue_total") ?: 0, pending, "单")) {
            // Same as the hub's SLA tiles, except the platform filter is kept.
            slaKind = "overdue"; pane = Pane.SLA_LIST
            listData = PageCache.get(this, "todo_sla_overdue")
            catKey = ""; render(); loadSla(false)
        })
        grid.addCell(SoftUi.toolTile(this, "截止提醒",
            if (pending) "近 3 天 —"
            else "近 3 天 ${hub?.optInt("upcoming_total") ?: 0} 单") {
            slaKind = "upcoming"; pane = Pane.SLA_LIST
            listData = PageCache.get(this, "todo_sla_upcoming")
            catKey = ""; render(); loadSla(false)
        })
        grid.balance()
        content.addView(grid)
    }

    /**
     * Whether a fetched result replaces the current list: a trimmed result
     * with no items never does, and an empty result that is still refreshing
     * must not overwrite a non-empty list.
     */
    private fun keepList(data: JSONObject): Boolean {
        // Worked example: a result with refreshing set, 0 items and 12 items already shown returns
        // false, and the 12 stay. The same result with nothing shown returns true. A trimmed
        // result with 0 items is always rejected.
        val n = data.optJSONArray("items")?.length() ?: 0
        val had = listData?.optJSONArray("items")?.length() ?: 0
        if (data.optBoolean("trimmed") && n == 0) return false
        if (data.optBoolean("refreshing") && n == 0 && had > 0) return false
        return true
    }

    /**
     * Fetches the overdue or upcoming list according to slaKind.
     */
    private fun loadSla(force: Boolean) {
        // Paint the cached list for the current kind first.
        if (listData == null) {
            // The cache key follows slaKind and is read only when no list is held.
            listData = PageCache.get(this, "todo_sla_$slaKind")
            if (listData != null && pane == Pane.SLA_LIST) render()
        }
        // A forced refresh with no list shows the pulling state.
        if (force && listData == null) {
            loading = true; pulseFresh()
            FreshnessBar.persist(freshCorner, "后台正在拉取")
        }
        val kind = slaKind
        lifecycleScope.launch {
            try {
                // The overdue query takes no filters. The upcoming query sends the day count and
                // the deadline.
                val data = if (kind == "overdue")
                    ApiClient.getTodoOverdue(this@TodoRecommendActivity, force)
                else
                    ApiClient.getTodoUpcoming(this@TodoRecommendActivity,
                        upcomingDays, upcomingBefore, force)
                if (data != null && kind == slaKind && catKey.isBlank() && keepList(data)) {
                    listData = data
                    PageCache.put(this@TodoRecommendActivity, "todo_sla_$kind", data)
                }
                loading = false; if (pane == Pane.SLA_LIST) render()
            } finally { loading = false; PullRefresh.stop(ptr) }
        }
    }

    // Platform chips; "all" carries the list total.
    private fun addPlatFilterBar() {
        // Pending flag of the list, passed into every chip count.
        val pending = WorkbenchFresh.isPending(listData)
        val byPlat = listData?.optJSONObject("by_platform")
        // The "all" chip shows the list total, and each platform chip shows its by_platform entry.
        // Absent values count as 0.
        val total = listData?.optInt("total") ?: 0
        val bar = LinearLayout(this)
        // A chip only changes platFilter and repaints. Filtering happens locally over the held
        // items, so no fetch is made.
        FilterChips.paint(this, bar, listOf(
            FilterChips.Item("", FilterChips.platLabel("", WorkbenchFresh.count(total, pending)), platFilter.isEmpty()),
            FilterChips.Item("ops", FilterChips.platLabel("ops", WorkbenchFresh.count(byPlat?.optInt("ops") ?: 0, pending)), platFilter == "ops"),
            FilterChips.Item("hyyw", FilterChips.platLabel("hyyw", WorkbenchFresh.count(byPlat?.optInt("hyyw") ?: 0, pending)), platFilter == "hyyw"),
            FilterChips.Item("skyworth", FilterChips.platLabel("skyworth", WorkbenchFresh.count(byPlat?.optInt("skyworth") ?: 0, pending)), platFilter == "skyworth"),
        )) { k -> platFilter = k; render() }
        content.addView(bar)
    }

    // 3a) SLA list: one card per work order; tapping it opens the dossier page.
    private fun renderSlaList() {
        // The title follows the list kind.
        setPageTitle(if (slaKind == "overdue") "超时统计" else "截止提醒")
        banner.visibility = View.GONE
        applyFresh(listData)
        addListSearch()
        addPlatFilterBar()
        // Only upcoming lists get the days and deadline buttons. Both dialogs end in a forced
        // reload.
        if (slaKind == "upcoming") {
            val sel = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(SoftUi.smallBtn(this@TodoRecommendActivity, "剩余 $upcomingDays 天") { pickDays() },
                    SoftUi.weight(this@TodoRecommendActivity, 0, 6))
                addView(SoftUi.smallBtn(this@TodoRecommendActivity,
                    if (upcomingBefore.isBlank()) "截止日期" else upcomingBefore) { pickDate() },
                    SoftUi.weight(this@TodoRecommendActivity, 6, 0))
            }
            content.addView(sel)
        }
        addSlaWorkOrderRows()
    }

    private fun addSlaWorkOrderRows() {
        // A null list or a missing items array draws no rows.
        val items = listData?.optJSONArray("items") ?: JSONArray()
        var shown = 0
        for (i in 0 until items.length()) {
            val o = items.optJSONObject(i) ?: continue
            if (platFilter.isNotEmpty() && o.optString("platform") != platFilter) continue
            // A row shows the full record when one has been fetched for this item, and the list
            // item otherwise. Search also checks that record.
            val cached = personDossiers[WoCopy.itemKey(o)] ?: o
            val remark = TodoRemarks.get(this, WoCopy.itemKey(o))
            // A row stays when the search matches its fields or its locally stored remark. With an
            // empty query, contains("") is true, so every row passes.
            if (!WoLineSearch.matches(o, slaQuery, cached) && !remark.contains(slaQuery, true)) continue
            shown++
            content.addView(PersonListUi.woLineCard(this, cached, false,
                { openDetail(cached) }, { PersonListUi.dial(this, it) },
                { render() }, null))
        }
        // The empty-list message is held back while data is pending, so a list that is still
        // loading does not claim there are no orders.
        if (shown == 0 && !WorkbenchFresh.isPending(listData)) {
            content.addView(SoftUi.banner(this).apply { text = "没有符合条件的工单。" })
        }
        // Warming covers every item under the platform filter, not just those matching the search.
        warmVisible(items)
    }

    /**
     * Start warming for the visible work orders of the current platform
     * filter. Rows already started are skipped, so polling does not submit
     * them twice.
     */
    private fun warmVisible(items: JSONArray) {
        // Taken once, so every row in this batch shares the same day.
        val today = WoWarm.today()
        val rows = ArrayList<WoWarm.Row>()
        for (i in 0 until items.length()) {
            val it = items.optJSONObject(i) ?: continue
            if (platFilter.isNotEmpty() && it.optString("platform") != platFilter) continue
            // Items that fromItem turns into null are not warmed.
            WoWarm.fromItem(it)?.let { rows.add(it) }
        }
        // HashSet.add returns false for keys already present, so one pass both records new keys
        // and drops repeats. The set lasts as long as the activity.
        val fresh = rows.filter { warmStarted.add("${it.platform}:${it.id}") }
        if (fresh.isEmpty()) return
        lifecycleScope.launch {
            WoWarm.fillQueued(this@TodoRecommendActivity, fresh, today) {
                // Queued warming repaints only while a list pane is open.
                if (pane == Pane.SLA_LIST || pane == Pane.FOLLOWUP_LIST) render()
            }
        }
    }

    /** Open the dossier page for a person, or for a single work order wrapped as one. */
    private fun openDetail(item: JSONObject) {
        // An object with "items" is treated as a person already. Otherwise a one-item person is
        // built, named from the station name, then the title, then a fixed fallback.
        val person = if (item.has("items")) item else JSONObject()
            .put("display_name", item.optString("station_name").ifBlank { item.optString("title").ifBlank { "工单" } })
            // Carry the platform into the dossier.
            .put("platform", item.optString("platform"))
            .put("platform_label", item.optString("platform_label"))
            .put("items", JSONArray().put(item))
        // The platform extra prefers the person's platform and falls back to the item's.
        startActivity(Intent(this, PersonDossierActivity::class.java)
            .putBig("person_json", person.toString())
            .putExtra("platform", person.optString("platform").ifBlank { item.optString("platform") }))
    }

    /** Load one complete work-order dossier on demand, then repaint the list. */
    private fun loadOneDossier(item: JSONObject) {
        // The id is wo_id, or wo_no when wo_id is blank.
        val p = item.optString("platform"); val id = item.optString("wo_id").ifBlank { item.optString("wo_no") }
        val key = WoCopy.itemKey(item)
        // Skips items with no platform or id, and items whose record is already held.
        if (p.isBlank() || id.isBlank() || personDossiers.containsKey(key)) return
        lifecycleScope.launch {
            // A null response or missing item stores nothing, so a later call can retry.
            ApiClient.getTodoWo(this@TodoRecommendActivity, p, id, false)?.optJSONObject("item")?.let {
                personDossiers[key] = it
                if (pane == Pane.SLA_LIST || pane == Pane.FOLLOWUP_LIST) render()
            }
        }
    }

    /**
     * People rows: one card per person. On SLA lists the card's action loads
     * that person's work-order dossiers.
     */
    private fun addPersonRows(sla: Boolean = false) {
        // Draws one card per person from listData, under the same platform filter as the
        // work-order rows.
        val people = PersonListUi.peopleOf(listData)
        var shown = 0
        for (i in 0 until people.length()) {
            val p = people.optJSONObject(i) ?: continue
            if (platFilter.isNotEmpty() && p.optString("platform") != platFilter) continue
            shown++
            content.addView(PersonListUi.personCard(this, p, false, { openDetail(p) },
                { if (sla) loadPersonDossiers(p) }, { PersonListUi.dial(this, it) }))
        }
        if (shown == 0 && !WorkbenchFresh.isPending(listData)) content.addView(SoftUi.banner(this).apply { text = "没有符合条件的工单。" })
    }

    // Load the dossiers of all work orders of one person.
    private fun loadPersonDossiers(person: JSONObject) {
        // Each loadOneDossier launches its own coroutine. The loop therefore only starts the
        // fetches, and they run concurrently.
        val items = person.optJSONArray("items") ?: JSONArray()
        lifecycleScope.launch {
            for (i in 0 until items.length()) items.optJSONObject(i)?.let { loadOneDossier(it) }
        }
    }

    internal fun woCacheKey(platform: String, woId: String) = "todo_wo_${platform}_$woId"

    /** Detail: cached first, then refreshed. */
    private fun loadDetail(force: Boolean) {
        // A non-forced load paints the cached response first. A forced load skips the cache and
        // goes straight to the network.
        if (!force) {
            PageCache.get(this, woCacheKey(woPlatform, woId))?.let { c ->
                detailMeta = c
                // detail is replaced only when the cached response carries an item.
                c.optJSONObject("item")?.let { detail = it }
                if (pane == Pane.DETAIL) render()
            }
        }
        // A forced refresh shows the pulling state.
        if (force) {
            // Unlike the list loads, a forced detail load always raises loading, even when a
            // detail is already shown.
            loading = true; pulseFresh()
            FreshnessBar.persist(freshCorner, "后台正在拉取")
        }
        val plat = woPlatform
        val id = woId
        lifecycleScope.launch {
            try {
                val data = ApiClient.getTodoWo(this@TodoRecommendActivity, plat, id, force)
                // A reply for an order that is no longer open is dropped.
                if (plat != woPlatform || id != woId) return@launch
                if (data != null) {
                    PageCache.put(this@TodoRecommendActivity, woCacheKey(plat, id), data)
                    detailMeta = data
                    data.optJSONObject("item")?.let { detail = it }
                }
                loading = false
                // The work order repaints before the nearby fetch starts, so the card does not
                // wait for the station query.
                if (pane == Pane.DETAIL) render()

                // Nearby stations are fetched after the work order and are not cached.
                detail?.let {
                    // Uses the current radius and the detail's power_no and wo_id. A null result
                    // clears any earlier nearby data.
                    nearby = ApiClient.getTodoNearby(this@TodoRecommendActivity,
                        woPlatform, it.optString("power_no"), it.optString("wo_id"), radiusKm)
                    if (pane == Pane.DETAIL) render()
                }
            } finally { loading = false; PullRefresh.stop(ptr) }
        }
    }

    private fun renderDetail() {
        val d = detail
        // Title order: the display name, then the category label, then a fixed text.
        val t = PersonListUi.displayName(d).ifBlank { if (catLabel.isBlank()) "工单进度" else catLabel }
        setPageTitle(t)
        banner.visibility = View.GONE
        applyFresh(detailMeta)

        // Complete work-order dossier first; progress rows and card lines are
        // fallbacks when no dossier is present.
        val card = SoftUi.raisedPanel(this)
        card.addView(TextView(this).apply {
            // Non-blank parts are joined with " · ". For example, a platform label with a blank
            // wo_no shows only the label, and both blank falls back to the page title.
            text = if (d == null) "工单" else listOf(d.optString("platform_label"),
                d.optString("wo_no")).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { t }
            textSize = 16f; setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(SoftUi.color(this@TodoRecommendActivity, R.color.pv_text))
        })
        val timeline = d?.optJSONArray("progress")
        val complete = d?.optJSONObject("dossier")
        val fields = complete?.optJSONArray("fields")
        val modules = complete?.optJSONArray("modules")
        // The dossier body is used when the dossier has modules or fields, or when the item has an
        // upload_dossier.
        if (d != null && ((modules != null && modules.length() > 0) || (fields != null && fields.length() > 0)
                || d.optJSONObject("upload_dossier") != null)) {
            card.addView(PersonListUi.dossierBody(this, d) { PersonListUi.dial(this, it) })
        } else if (timeline != null) {
            for (i in 0 until timeline.length()) {
                val p = timeline.optJSONObject(i) ?: continue
                val row = kv(p.optString("label"), p.optString("value"))
                row.setOnClickListener {
                    // Tapping a progress row copies its label and value joined by a full-width
                    // colon.
                    val item = JSONObject().put("copy_text", p.optString("label") + "：" + p.optString("value"))
                    WoCopy.copy(this, item, ok = "已复制")
                }
                card.addView(row)
            }
        } else d?.let { item ->
            // No dossier and no progress: fall back to the shared card lines.
            WoCopy.cardLines(item, true,
                if (item.optBoolean("overdue")) "overdue" else slaKind)
                .forEach { line ->
                    card.addView(TextView(this).apply {
                        text = line; textSize = 12f; setTextColor(SoftUi.color(this@TodoRecommendActivity, R.color.pv_muted))
                    })
                }
        }
        // Shows overdue days and fine when the item is overdue, the "not overdue" text otherwise,
        // and a dash while no detail is held.
        card.addView(kv("超时 / 罚款", if (d == null) "—"
        else if (d.optBoolean("overdue")) "超时 ${dash(d, "overdue_days")} 天 · ${dash(d, "fine_yuan")} 元"
        else "未超时"))
        // The fine basis is shown in small secondary text.
        if (d != null) card.addView(TextView(this).apply {
            text = d.optString("fine_basis"); textSize = 12f
            setTextColor(SoftUi.color(this@TodoRecommendActivity, R.color.pv_muted))
        })
        if (d != null) card.addView(SoftUi.smallBtn(this, "复制全部", true) {
            // Copy mode follows the item's overdue flag, not the list kind.
            WoCopy.copy(this, d, true, if (d.optBoolean("overdue")) "overdue" else "upcoming")
        })
        // The phone row appears only when the detail has a non-blank phone.
        val phone = d?.optString("phone") ?: ""
        if (phone.isNotBlank()) card.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(TextView(this@TodoRecommendActivity).apply {
                text = phone; textSize = 14f
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f) })
            addView(SoftUi.smallBtn(this@TodoRecommendActivity, "拨打", true) {
                PersonListUi.dial(this@TodoRecommendActivity, phone) })
        })
        content.addView(card)

        // Nearby stations: radius controls, map and list.
        content.addView(SoftUi.sectionLabel(this, "附近电站"))
        // The radius button changes the range; the query button refreshes explicitly.
        val controls = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(SoftUi.smallBtn(this@TodoRecommendActivity, "范围 ${radiusKm.toInt()} km") { pickRadius() },
                SoftUi.weight(this@TodoRecommendActivity, 0, 6))
            // Re-queries with force, which refetches the work order and then the nearby stations.
            addView(SoftUi.smallBtn(this@TodoRecommendActivity, "查询", true) { loadDetail(true) },
                SoftUi.weight(this@TodoRecommendActivity, 6, 0))
        }
        content.addView(controls)

        // The origin comes from "origin", with "map" as a fallback.
        val origin = nearby?.optJSONObject("origin") ?: nearby?.optJSONObject("map")
        val jd = nearby?.optJSONArray("items")
        // Up to 8 station points ("lng,lat" joined by "|") for the map.
        val pts = buildString {
            var n = 0
            if (jd != null) for (i in 0 until jd.length()) {
                val x = jd.optJSONObject(i) ?: continue
                if (x.has("lat") && x.has("lng") && !x.isNull("lat") && !x.isNull("lng")) {
                    // n++ > 0 puts the separator before every point except the first. For example,
                    // three points give "lng1,lat1|lng2,lat2|lng3,lat3". Items lacking either
                    // coordinate are skipped and do not count toward the 8.
                    if (n++ > 0) append("|"); append(x.optDouble("lng")).append(",").append(x.optDouble("lat"))
                    if (n >= 8) break
                }
            }
        }
        // The map box appears only when there is an origin or at least one point.
        if (origin != null || pts.isNotBlank()) {
            content.addView(StationMapUi.box(this, lifecycleScope,
                // Origin coordinates fall back to the work order's own.
                if (origin != null && origin.has("lat") && !origin.isNull("lat")) origin.optDouble("lat") else d?.optDouble("lat"),
                if (origin != null && origin.has("lng") && !origin.isNull("lng")) origin.optDouble("lng") else d?.optDouble("lng"),
                origin?.optString("address").orEmpty().ifBlank { d?.optString("address").orEmpty() }, pts))
        }
        if (jd != null) for (i in 0 until jd.length()) {
            val x = jd.optJSONObject(i) ?: continue
            val row = SoftUi.raisedPanel(this)
            row.addView(TextView(this).apply {
                text = (x.optString("name").ifBlank { x.optString("order_no") })
                setTypeface(typeface, android.graphics.Typeface.BOLD) })
            // Prints the double as is; for example, 3.5 gives "3.5 km". A missing or null distance
            // prints the unknown-distance text.
            val dist = if (x.has("distance_km") && !x.isNull("distance_km")) x.optDouble("distance_km").toString() + " km" else "距离未知"
            row.addView(TextView(this).apply {
                text = "$dist · ${x.optString("order_no")}"; textSize = 12f
                setTextColor(SoftUi.color(this@TodoRecommendActivity, R.color.pv_muted)) })
            val addr = x.optString("address"); if (addr.isNotBlank()) row.addView(TextView(this).apply {
                text = addr; textSize = 12f
                setTextColor(SoftUi.color(this@TodoRecommendActivity, R.color.pv_muted)) })
            row.addView(SoftUi.smallBtn(this, "复制") {
                val name = x.optString("name").ifBlank { x.optString("order_no") }
                // Copies the name, address and distance, skipping blanks and joining them with
                // newlines.
                WoCopy.copy(this, JSONObject().put("copy_text", listOf(name, addr, dist)
                    .filter { it.isNotBlank() }.joinToString("\n")), ok = "已复制")
            })
            content.addView(row)
        }
        // Shown only when nearby returned an empty items array. A null nearby, before any fetch or
        // after a failure, shows nothing.
        if (jd?.length() == 0) content.addView(SoftUi.banner(this).apply { text = "该范围内没有可展示的电站。" })
    }

    /**
     * Label and value row. The label is small and muted, and the value is right-aligned and passed
     * through WoCopy.dash.
     */
    private fun kv(k: String, v: String) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(0, SoftUi.dp(this@TodoRecommendActivity, 4), 0, SoftUi.dp(this@TodoRecommendActivity, 4))
        addView(TextView(this@TodoRecommendActivity).apply {
            text = k
            textSize = 12f
            setTextColor(SoftUi.color(this@TodoRecommendActivity, R.color.pv_muted))
        }, SoftUi.weight(this@TodoRecommendActivity, 0, 8))
        addView(TextView(this@TodoRecommendActivity).apply {
            text = WoCopy.dash(v)
            textSize = 13f
            gravity = Gravity.END
            setTextColor(SoftUi.color(this@TodoRecommendActivity, R.color.pv_text))
        }, SoftUi.weight(this@TodoRecommendActivity, 8, 0))
    }

    /**
     * Unparsable input falls back to 3, and values are clamped; for example, 500 becomes 180.
     * Confirming forces a reload of the SLA list.
     */
    private fun pickDays() {
        val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER
            setText(upcomingDays.toString()); SoftUi.dialogField(this) }
        AlertDialog.Builder(this).setTitle("距到期天数").setView(input)
            .setPositiveButton("确定") { _, _ ->
                upcomingDays = (input.text.toString().toIntOrNull() ?: 3).coerceIn(0, 180); loadSla(true) }
            .setNegativeButton("取消", null).create().also { SoftUi.showChoices(it) }
    }

    /**
     * DatePicker months are zero-based, so one is added and both parts are zero-padded. For
     * example, month index 2 and day 5 give "-03-05". Clearing empties the deadline and also
     * reloads.
     */
    private fun pickDate() {
        val picker = DatePicker(this)
        AlertDialog.Builder(this).setTitle("截止日期").setView(picker)
            .setPositiveButton("确定") { _, _ ->
                upcomingBefore = "${picker.year}-${(picker.month + 1).toString().padStart(2, '0')}-" +
                    picker.dayOfMonth.toString().padStart(2, '0')
                loadSla(true) }
            .setNeutralButton("清除") { _, _ -> upcomingBefore = ""; loadSla(true) }
            .setNegativeButton("取消", null).create().also { SoftUi.showChoices(it) }
    }

    /**
     * Unparsable input falls back to 10, and values are clamped to 0.5..200; for example, 0.1
     * becomes 0.5. Confirming forces a detail reload, which refreshes the nearby stations too.
     */
    private fun pickRadius() {
        val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText(radiusKm.toString()); SoftUi.dialogField(this) }
        AlertDialog.Builder(this).setTitle("查询范围（公里）").setView(input)
            .setPositiveButton("确定") { _, _ ->
                radiusKm = (input.text.toString().toDoubleOrNull() ?: 10.0).coerceIn(0.5, 200.0)
                loadDetail(true) }
            .setNegativeButton("取消", null).create().also { SoftUi.showChoices(it) }
    }

    private fun showErrors(data: JSONObject?) {
        // Returns without drawing when there is no errors object or it is empty.
        val errors = data?.optJSONObject("errors") ?: return
        if (errors.length() == 0) return
        val msg = ArrayList<String>()
        // Each entry becomes the platform key followed by its message. The banner joins them with
        // a full-width semicolon.
        for (key in errors.keys()) msg.add("$key ${errors.optString(key)}")
        content.addView(SoftUi.banner(this).apply {
            text = "部分平台未拉到：${msg.joinToString("；")}"
        })
    }

    /**
     * Formats the given field through WoCopy.dash.
     */
    private fun dash(item: JSONObject, key: String) = WoCopy.dash(item, key)
}
