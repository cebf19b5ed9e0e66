/*
 * Runs one screen that switches in place between five views: the dispatch hub, one dispatch
 * platform, the curve-audit hub, one curve platform and the human-review list. The view is chosen
 * by kind, dispatchPlatform, curveHuman and curvePlatform, and the same fields pick the PageCache
 * key. onCreate paints any cached JSON for that key and then reloads quietly. reload fetches
 * through ApiClient, drops answers for a view the user has already left, caches the result and
 * rebuilds contentRoot through one of the render methods. Switch, time and engineer edits are
 * posted to ApiClient and followed by a reload, a poll loop refreshes the screen while it is
 * resumed, and Back steps from a platform or list view up to its hub before finishing.
 */
package com.melteno.pvops.agent

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every render method starts by clearing contentRoot, so a redraw after any fetch or cache read
 * replaces the whole page. Moving to another view means changing the view fields and then calling
 * reload().
 */
class AutomationBoardActivity : ScaledActivity() {

    companion object {
        /**
         * Intent extra keys. EXTRA_KIND picks the dispatch or curve flavour, EXTRA_PLATFORM opens
         * one dispatch platform directly, and EXTRA_HUMAN starts on the human-review list.
         */
        const val EXTRA_KIND = "board_kind"
        const val EXTRA_PLATFORM = "board_platform"
        const val EXTRA_HUMAN = "curve_human"

        /** 平台卡开关：不直接 toggle，先问用户。 */
        internal fun onSwitchClick(switchView: SwitchCompat, isOn: Boolean, canTry: Boolean, activity: AutomationBoardActivity, p: JSONObject, view: View) {
            // A SwitchCompat flips its own checked state before its click listener runs, so the
            // state from before the click is put back here. The switch only shows a new state
            // after a later redraw reads it from the server.
            switchView.isChecked = isOn
            // A platform that is not yet open only gets a short toast. No request is sent.
            if (!canTry) {
                Toast.makeText(activity, "尚未开放", Toast.LENGTH_SHORT).show()
                return
            }
            // isOn is the state before the click. Turning the switch on needs confirmation in a
            // dialog, while turning it off is sent straight away with the platform key from p.
            if (!isOn) {
                AlertDialog.Builder(activity)
                    .setMessage("确认后按设定时刻自动审核。当天真实曲线、有发电量、电压电流不是 0/0.x 才自动通过。打开开关不会立刻提交。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("启动") { _, _ -> activity.toggleOmCurveAuto(true, p.optString("platform")) }
                    .show()
            } else {
                activity.toggleOmCurveAuto(false, p.optString("platform"))
            }
        }

        // 重新渲染各行；失焦时按 tag 里的下标回写 times
        internal fun editAuditTimesPaintRows(rowsBox: LinearLayout, times: MutableList<String>, activity: AutomationBoardActivity): Unit = with(activity) {
            // All rows are rebuilt on every call, so the labels renumber from 1 after a row is
            // removed, and each input's tag gets its new position.
            rowsBox.removeAllViews()
            times.forEachIndexed { i, _ ->
                rowsBox.addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, 0, 0, dp(8))
                    addView(TextView(activity).apply {
                        text = "第 ${i + 1} 次"
                        setTextColor(SoftUi.color(activity,R.color.pv_muted))
                        textSize = 12f
                        gravity = Gravity.CENTER_VERTICAL
                        layoutParams = LinearLayout.LayoutParams(dp(56), dp(40))
                    })
                    val input = EditText(activity).apply {
                        // The row position stored in the tag is read back by the focus listener
                        // below and by the Save handler in editAuditTimes. That is how an edited
                        // box finds its slot in times.
                        tag = i
                        setText(times.getOrElse(i) { "" })
                        hint = "11:00"
                        setSingleLine()
                        gravity = Gravity.CENTER_VERTICAL
                        minHeight = dp(40)
                        layoutParams = LinearLayout.LayoutParams(0, dp(40), 1f)
                        setOnFocusChangeListener { v, hasFocus ->
                            if (!hasFocus) {
                                // The bounds check drops a write whose tagged index no longer
                                // exists. For example, a box tagged 2 that loses focus after times
                                // has shrunk to two entries is ignored.
                                val idx = v.tag as? Int ?: return@setOnFocusChangeListener
                                if (idx in times.indices) times[idx] = (v as EditText).text?.toString().orEmpty()
                            }
                        }
                    }
                    addView(input)
                    // The delete action gets the shared times list, this row's input and the row
                    // container, so it can work on the same list that the rows are painted from.
                    addView(rowDelete(AuditTimesRemoveRowAction(times, activity, input, rowsBox)))
                })
            }
        }

        // Rows are rebuilt from scratch and boxes is refilled, so Save reads exactly the rows on
        // screen.
        internal fun renderCurvePlatformPaintTimes(container: LinearLayout, boxes: MutableList<EditText>, times: MutableList<String>, activity: AutomationBoardActivity): Unit = with(activity) {
            container.removeAllViews(); boxes.clear()
            times.forEachIndexed { i, t ->
                container.addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(8), 0, 0)
                    addView(TextView(activity).apply { text = "时刻"; textSize = 13f; gravity = Gravity.CENTER_VERTICAL; minHeight = dp(40); setTextColor(SoftUi.color(activity,R.color.pv_muted)) })
                    addView(EditText(activity).apply {
                        // Boxes are appended in row order, so boxes[i] stays paired with times[i]
                        // until the next repaint clears and refills the list.
                        setText(t); hint = "11:00"; setSingleLine(); gravity = Gravity.CENTER_VERTICAL; minHeight = dp(40); boxes += this
                        layoutParams = LinearLayout.LayoutParams(0, dp(40), 1f).apply { marginStart = dp(8) }
                    })
                    // The delete action captures this row's index i together with the shared times
                    // and boxes lists.
                    addView(rowDelete(PaintTimesRemoveAction(times, boxes, i, container, activity)))
                })
            }
        }
    }

    private lateinit var titleView: TextView
    private lateinit var pageReady: TextView
    private lateinit var contentScroll: ScrollView
    private lateinit var contentRoot: LinearLayout
    private lateinit var loadOverlay: LinearLayout
    private lateinit var loadTitle: TextView
    private lateinit var loadDetail: TextView
    private lateinit var btnRetry: TextView
    /**
     * Becomes true once something has been painted, either from cache or from the network. reload
     * uses it to keep the current content when a fetch fails, and the poll loop only reloads while
     * it is true.
     */
    private var loadedOk = false
    private lateinit var ptr: SwipeRefreshLayout

    /**
     * Set in onCreate to "dispatch" or "curve". Any other extra value ends up as "curve".
     */
    private var kind = "curve"
    /**
     * platform, status and days are only passed to getAutomationBoard. Nothing in this class
     * changes them after they are initialised.
     */
    private var platform = "all"
    private var status = "all"
    private var days = 30
    /**
     * An empty value means the dispatch hub, and a platform key means that platform's dispatch
     * view.
     */
    private var dispatchPlatform = ""
    /**
     * The last dispatch-platform response. The poll delay, saveDispatchSettings and the dossier
     * loaders read it, and it is cleared whenever the user leaves a platform.
     */
    internal var dispatchData: JSONObject? = null
    /**
     * Ids of the ticked engineers. This set is filled from the server config only while it is
     * empty, so ticks the user has not saved survive a redraw.
     */
    internal val pickedIds = mutableSetOf<String>()
    private var expandedPerson = ""
    private var selectedWoKey = ""
    /**
     * Work-order details fetched on demand, keyed by WoCopy.itemKey. They are passed to
     * WoCopy.copyPerson and cleared when the platform changes.
     */
    internal val personDossiers = mutableMapOf<String, JSONObject>()
    /**
     * When true, the curve side shows the human-review list instead of the hub or a platform.
     */
    private var curveHuman = false
    private var curvePlatform = ""
    /**
     * The audit times shown and sent with curve switch requests. Server data replaces them, and a
     * successful save overwrites them.
     */
    private var curveAutoTimes = listOf("11:00", "15:00", "18:00")
    // 派单每张间隔；请求写 item_interval_sec
    internal var itemIntervalSec = 90
    // 每次派单数量（0=全部）
    private var maxAssign = 0
    /**
     * These hold the interval and quantity fields from the most recent dispatch-platform render.
     * saveDispatchSettings reads them, and they stay null until that view has been drawn once.
     */
    private var intervalBox: EditText? = null
    private var quantityBox: EditText? = null
    /**
     * The engineer search text. It is kept across redraws so that a reload does not reset the
     * filter.
     */
    private var engineerQuery = ""

    private val isDispatch get() = kind == "dispatch"
    private var pollJob: Job? = null
    /**
     * Read once from the launch intent. Back handling uses it to tell whether the screen was
     * opened straight into the human-review list.
     */
    private val startedAsHuman by lazy { intent.getBooleanExtra(EXTRA_HUMAN, false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_feature)
        // The kind extra is trimmed and lowercased, and a blank value becomes "curve". For
        // example, " Dispatch " becomes "dispatch".
        kind = intent.getStringExtra(EXTRA_KIND)?.trim()?.lowercase().orEmpty().ifBlank { "curve" }
        dispatchPlatform = intent.getStringExtra(EXTRA_PLATFORM)?.trim()?.lowercase().orEmpty()
        // A platform of "all" is treated as no platform, so the screen opens on the dispatch hub.
        if (dispatchPlatform == "all") dispatchPlatform = ""
        curveHuman = startedAsHuman
        titleView = findViewById(R.id.pageTitle)
        pageReady = findViewById(R.id.pageReady)
        findViewById<View>(R.id.pageHint).visibility = View.GONE
        if (isDispatch) titleView.text = "自动化接派单"
        else {
            // Any kind other than "dispatch" is forced to "curve" here, so later branches only
            // ever see these two values.
            kind = "curve"
            titleView.text = if (curveHuman) "待人工审核" else "自动审核发电曲线"
        }
        setTitle(titleView.text)
        ReadyCorner.applyTo(pageReady, "")
        InPageBack.bind(this) { onBoardBack() }
        contentScroll = findViewById(R.id.contentScroll)
        contentRoot = findViewById(R.id.contentRoot)
        loadOverlay = findViewById(R.id.loadOverlay)
        loadTitle = findViewById(R.id.loadTitle)
        loadDetail = findViewById(R.id.loadDetail)
        btnRetry = findViewById(R.id.btnRetry)
        btnRetry.setOnClickListener { reload() }
        ptr = findViewById(R.id.contentRefresh)
        PullRefresh.attach(ptr) { reload() }
        // 先不挡主体首屏
        loadOverlay.visibility = View.GONE
        contentScroll.visibility = View.VISIBLE
        // Cached data is painted first so the last known state shows at once. The quiet reload
        // then refreshes it without the loading state, and it does not ask ApiClient to force the
        // network.
        paintCached()
        reload(silent = true)
    }

    override fun onResume() {
        super.onResume()
        // 后台派单正在跑时加快轮询
        pollJob?.cancel()
        // The old job was cancelled just before this, so only one poll loop runs. The loop dies
        // with lifecycleScope or in onPause.
        pollJob = lifecycleScope.launch {
            while (isActive) {
                // The loop checks last.running in the latest dispatch data before every wait. It
                // waits 15 s while that flag is true and 300 s otherwise, so a curve view, which
                // has no dispatchData, waits 300 s.
                val paused = dispatchData?.optJSONObject("last")?.optBoolean("running") == true
                delay(if (paused) 15_000L else if (isDispatch) 300_000L else 300_000L)
                // Nothing is reloaded while loadedOk is false. A failure screen therefore stays up
                // until the user retries or pulls to refresh.
                if (loadedOk) reload(silent = true)
            }
        }
    }
    override fun onPause() {
        // Polling stops when the screen is paused. onResume starts a fresh loop.
        pollJob?.cancel()
        pollJob = null
        super.onPause()
    }

    private fun onBoardBack() {
        // AutomationBoardBack.action chooses from these five facts whether to return to a hub or
        // finish. The two hub branches reset the view fields and reload.
        when (AutomationBoardBack.action(
            isDispatch = isDispatch,
            platformSet = dispatchPlatform.isNotBlank(),
            curveHuman = curveHuman,
            startedAsHuman = startedAsHuman,
            curvePlatformSet = curvePlatform.isNotBlank()
        )) {
            AutomationBoardBack.POP_DISPATCH_HUB -> {
                // Leaving a dispatch platform drops its data and details, so the hub reload does
                // not redraw the platform from stale dispatchData.
                dispatchPlatform = ""
                expandedPerson = ""
                personDossiers.clear()
                dispatchData = null
                titleView.text = "自动化接派单"
                setTitle(titleView.text)
                reload()
            }
            AutomationBoardBack.POP_CURVE_HUB -> {
                // Both curve sub-views collapse back to the curve hub, with its fixed title.
                curveHuman = false
                curvePlatform = ""
                titleView.text = "自动审核发电曲线"
                setTitle(titleView.text)
                reload()
            }
            else -> finish()
        }
    }

    private fun applyBoardRuntime(data: JSONObject) {
        // Runtime settings are read from "auto", or from "auto_assign" when "auto" is missing.
        // Without either, the times and interval stay as they are.
        val auto = data.optJSONObject("auto") ?: data.optJSONObject("auto_assign")
        val times = auto?.optJSONArray("times")
        // Only the curve side takes the audit times. A missing or empty array keeps the current
        // list.
        if (times != null && times.length() > 0 && !isDispatch) {
            // Blank entries are dropped. ["11:00", "", "18:00"] becomes ["11:00", "18:00"], and an
            // array that is all blank leaves an empty list.
            curveAutoTimes = (0 until times.length()).map { times.optString(it) }.filter { it.isNotBlank() }
        }
        val gap = auto?.optInt("item_interval_sec", itemIntervalSec) ?: itemIntervalSec
        // A value outside 0..3600 is ignored rather than clamped. A server value of 4000 leaves
        // the previous interval, for example 90, in place.
        if (gap in 0..3600) itemIntervalSec = gap
    }

    private fun applyDispatchRuntime(data: JSONObject) {
        val run = data.optJSONObject("runtime")
        // runtime.item_interval_sec comes first, then the top-level item_interval_sec, then the
        // current value. The top-level key is only read when a runtime object exists, and an
        // out-of-range result keeps the current value.
        itemIntervalSec = (run?.optInt("item_interval_sec", data.optInt("item_interval_sec", itemIntervalSec))
            ?: itemIntervalSec).takeIf { it in 0..3600 } ?: itemIntervalSec
        // 每次派单数量 0=全部
        maxAssign = (run?.optInt("max_assign", data.optInt("max_assign", maxAssign))
            ?: maxAssign).takeIf { it in 0..500 } ?: maxAssign
    }

    /**
     * The checks run in this order, so a dispatch platform key beats the hub and curveHuman beats
     * curvePlatform. For example, curveHuman=true with curvePlatform="skyworth" gives
     * "curve_human".
     */
    private fun cacheKey(): String = when {
        isDispatch && dispatchPlatform.isNotBlank() -> "dispatch_$dispatchPlatform"
        isDispatch -> "dispatch_hub"
        curveHuman -> "curve_human"
        curvePlatform.isNotBlank() -> "curve_plat_$curvePlatform"
        else -> "curve_hub"
    }

    private fun paintCached() {
        // With no cached entry the method returns and leaves the screen as it is. A cached entry
        // that fails to render falls back to the empty shell below.
        val c = PageCache.get(this, cacheKey()) ?: return
        try {
            if (isDispatch && dispatchPlatform.isNotBlank()) {
                dispatchData = c; applyDispatchRuntime(c); renderDispatchPlatform(c)
            } else if (!isDispatch && curvePlatform.isNotBlank()) {
                applyBoardRuntime(c); renderCurvePlatform(c)
            } else if (!isDispatch && curveHuman) renderHuman(c)
            else { applyBoardRuntime(c); renderBoard(c) }
            // Painting from cache counts as loaded, so polling runs even before the first network
            // answer.
            loadedOk = true
            // The freshness text is built from the cached JSON, so it reflects when that copy was
            // fetched.
            FreshnessBar.persist(pageReady, WorkbenchFresh.line(c, loading = false))
        } catch (e: Exception) {
            renderShellPending()
        }
    }

    private fun renderShellPending() {
        // The placeholder shows only a section title, which depends on the dispatch or curve
        // flavour.
        contentRoot.removeAllViews(); addFiltersIfNeeded()
        contentRoot.addView(sectionTitle(if (isDispatch) "派单进度" else "曲线审核进度"))
    }

    private fun showLoading() {
        // The current content is not cleared here. The shell is only drawn when contentRoot is
        // still empty, so a reload does not blank a page that is already painted.
        loadedOk = false
        ReadyCorner.applyTo(pageReady, "")
        contentScroll.visibility = View.VISIBLE; loadOverlay.visibility = View.GONE
        contentRoot.isEnabled = true
        if (contentRoot.childCount == 0) renderShellPending()
    }

    private fun showFailed(msg: String) {
        // Marking the screen as not loaded also stops the poll loop. Only the retry tile or
        // pull-to-refresh brings the data back.
        loadedOk = false
        ReadyCorner.applyTo(pageReady, "失败")
        contentScroll.visibility = View.VISIBLE; loadOverlay.visibility = View.GONE
        contentRoot.removeAllViews(); addFiltersIfNeeded()
        contentRoot.addView(plain("数据加载失败：$msg"))
        contentRoot.addView(SoftUi.Grid(this).apply {
            addCell(SoftUi.actionTile(this@AutomationBoardActivity, "重试", "重新拉取看板", true) { reload() })
        })
    }

    private fun showContent(meta: JSONObject? = null) {
        // The freshness line comes from the response just rendered.
        loadedOk = true
        FreshnessBar.persist(pageReady, WorkbenchFresh.line(meta, loading = false))
        loadOverlay.visibility = View.GONE
        contentScroll.visibility = View.VISIBLE
        contentRoot.isEnabled = true
    }

    internal fun reload(silent: Boolean = false) {
        // A quiet reload skips showLoading, so loadedOk and the ready corner keep their values
        // while the request runs.
        if (!silent) showLoading()
        // If the last child is a TextView whose text contains 加载, its text is switched to the
        // in-progress message while the request runs.
        val tailPt = contentRoot.getChildAt(contentRoot.childCount - 1) as? TextView
        if (tailPt != null && tailPt.text?.toString()?.contains("加载") == true) {
            tailPt.text = "数据正在加载…"
        }
        // The key is captured before the request so the answer can be checked against whatever
        // view is current when it arrives.
        val requestKey = cacheKey()
        lifecycleScope.launch {
            try {
                // A dispatch platform has its own fetch, and the human list has its own fetch.
                // Hubs and a single curve platform both fetch the whole board, and
                // renderCurvePlatform picks its platform out of it.
                val data = if (isDispatch && dispatchPlatform.isNotBlank()) {
                    ApiClient.getDispatchPlatform(this@AutomationBoardActivity, dispatchPlatform)
                } else if (!isDispatch && curveHuman) {
                    ApiClient.getOmCurveHuman(this@AutomationBoardActivity, forceNetwork = !silent)
                } else {
                    ApiClient.getAutomationBoard(
                        this@AutomationBoardActivity, kind, platform, status, days, forceNetwork = !silent
                    )
                }
                // The screen changed while this request was in flight; its response belongs elsewhere.
                if (requestKey != cacheKey()) return@launch
                // No response at all. The failure screen appears only when nothing is shown yet;
                // otherwise the current content stays.
                if (data == null) {
                    if (!loadedOk) showFailed("电脑没连上。请确认电脑上的光伏运维助手开着，然后点重试。")
                    return@launch
                }
                // A response with an error key and no ok:true is an error. Only a non-quiet load
                // on a screen with nothing loaded shows the failure page, so a poll that gets
                // {"error":"x"} leaves the page unchanged.
                if (data.has("error") && !data.optBoolean("ok", false)) {
                    if (!silent && !loadedOk) showFailed(data.optString("error").ifBlank { "加载失败" })
                    return@launch
                }
                // The key here is equal to requestKey, given the check above, so the response is
                // cached under the view it was fetched for.
                PageCache.put(this@AutomationBoardActivity, cacheKey(), data)
                if (isDispatch && dispatchPlatform.isNotBlank()) {
                    dispatchData = data; applyDispatchRuntime(data); renderDispatchPlatform(data)
                } else if (!isDispatch && curvePlatform.isNotBlank()) {
                    applyBoardRuntime(data); renderCurvePlatform(data)
                } else if (!isDispatch && curveHuman) renderHuman(data)
                else { applyBoardRuntime(data); renderBoard(data) }
                // showContent runs after rendering, so the freshness line and loaded flag describe
                // the content that is now on screen.
                showContent(data)
            } finally {
                // This runs on every path, including early returns and exceptions, so the
                // pull-to-refresh spinner stops in all cases.
                PullRefresh.stop(ptr)
            }
        }
    }

    private fun renderBoard(data: JSONObject) {
        // The board is rebuilt from scratch, and the same data drives both the dispatch hub and
        // the curve hub.
        contentRoot.removeAllViews(); addFiltersIfNeeded()
        val plats = data.optJSONArray("platforms")
        val opened = openedPlatformRows(plats)
        if (isDispatch) {
            contentRoot.addView(sectionTitle("已开通平台"))
            // Two empty cases are shown differently: no platforms at all in the data, and
            // platforms present but none of them opened on this device.
            if (plats == null || plats.length() == 0) contentRoot.addView(plain("暂无平台数据"))
            else if (opened.isEmpty()) contentRoot.addView(plain("没有已开通的平台"))
            else for (p in opened) contentRoot.addView(dispatchHubCard(p))
            addHistoryButton()
            return
        }
        applyBoardRuntime(data)
        if (plats == null || plats.length() == 0) contentRoot.addView(plain("暂无平台数据"))
        else if (opened.isEmpty()) contentRoot.addView(plain("没有已开通的平台"))
        else for (p in opened) contentRoot.addView(curveHubCard(p))
        // The curve hub always ends with the human-review entry and the history entry, whatever
        // the platform list holds.
        addCurveEntries()
    }

    // 只保留已开通的平台
    private fun openedPlatformRows(plats: JSONArray?): List<JSONObject> {
        // A missing platforms array gives an empty list, and renderBoard then shows its no-data
        // message.
        if (plats == null) return emptyList()
        val opened = Prefs.openPlatformKeys(this)
        val result = ArrayList<JSONObject>(plats.length())
        for (i in 0 until plats.length()) {
            val p = plats.optJSONObject(i) ?: continue
            // Keys are trimmed and lowercased before FeatureCatalog.isOpened is checked against
            // the keys Prefs reports as opened. Null array entries are skipped.
            if (FeatureCatalog.isOpened(p.optString("platform").trim().lowercase(), opened)) {
                result.add(p)
            }
        }
        return result
    }

    private fun curveHubCard(p: JSONObject): LinearLayout {
        val key = p.optString("platform")
        // A platform counts as enabled only when it is both syncable and has auto audit available.
        val enabled = p.optBoolean("syncable") && p.optBoolean("auto_available")
        val auto = p.optBoolean("auto_enabled")
        // The pending count comes from needs_review, or from assisted_pending when needs_review is
        // missing. dash shows a dash when neither has a value.
        val remain = dash(p.opt("needs_review") ?: p.opt("assisted_pending"))
        val sub = when {
            // For a disabled platform the subtitle is blocked_har, then auto_locked_reason, then
            // the default label. shown() drops placeholder values so the next one is tried.
            !enabled -> p.optString("blocked_har").let { shown(it) }.ifBlank { shown(p.optString("auto_locked_reason")) }.ifBlank { "未开放" }
            auto -> "自动开 · 待人工 $remain"
            else -> "自动关 · 待人工 $remain"
        }
        return cardBox().apply {
            // Tapping a card opens that platform's curve view in place on this screen.
            isClickable = true; setOnClickListener { openCurvePlatform(key, p.optString("label")) }
            addView(TextView(this@AutomationBoardActivity).apply {
                text = p.optString("label").ifBlank { key }; setTypeface(typeface, Typeface.BOLD); setTextColor(SoftUi.color(this@AutomationBoardActivity,R.color.pv_text)); textSize = 16f
            })
            addView(TextView(this@AutomationBoardActivity).apply { text = sub; setTextColor(Color.parseColor(if (enabled) "#64748B" else "#DC2626")); textSize = 12f; setPadding(0, dp(4), 0, 0) })
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) }
            minimumHeight = dp(72)
        }
    }

    private fun openCurvePlatform(key: String, label: String) {
        // A blank key returns before anything changes, so a card with no platform key does
        // nothing.
        curvePlatform = key.trim().lowercase().ifBlank { return }
        titleView.text = label.ifBlank { "自动审核发电曲线" }; setTitle(titleView.text)
        reload()
    }

    private fun addCurveEntries() {
        // The first entry switches this screen into the human-review list in place. The second
        // opens CurveHistoryActivity.
        listOf("需人工审核工单" to true, "审核发电曲线历史" to false).forEach { (label, review) ->
            contentRoot.addView(SoftUi.actionBtn(this, label, review, true) {
                // Human review does not start a new activity. It sets curveHuman and reloads,
                // which moves cacheKey and the fetch to the human list.
                if (review) {
                    curveHuman = true
                    reload()
                } else CurveEntryClickAction(review, this)()
            }.apply {
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }
            })
        }
    }

    private fun renderCurvePlatform(data: JSONObject) {
        contentRoot.removeAllViews()
        // The platform is looked up in the full board response by its exact key.
        val p = findPlatform(data, curvePlatform)
        val label = p?.optString("label")?.ifBlank { curvePlatform } ?: curvePlatform
        titleView.text = label; setTitle(label)
        // If the key is not in the response, the page shows only a message, with no switch or
        // controls.
        if (p == null) { contentRoot.addView(plain("没有这一平台")); return }
        val syncable = p.optBoolean("syncable") && p.optBoolean("auto_available")
        val on = p.optBoolean("auto_enabled")
        // The platform's own times replace the current list when they are present and non-empty.
        // Blank entries are dropped, as in applyBoardRuntime.
        p.optJSONArray("times")?.let { arr ->
            if (arr.length() > 0) curveAutoTimes = (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
        }
        // The platform's interval is adopted only when it lies within 0..3600, like the
        // board-level value.
        val gap = p.optInt("item_interval_sec", itemIntervalSec)
        if (gap in 0..3600) itemIntervalSec = gap
        val sub = if (syncable) "" else "未开放"
        // The switch panel's toggle callback calls toggleOmCurveAuto straight away with the
        // platform key and the requested state. This panel does not use the confirmation dialog in
        // onSwitchClick.
        contentRoot.addView(SoftUi.autoSwitchPanel(this, label, on, "", listOf(
            SoftUi.PlatSwitch(curvePlatform, label, on, sub)
        ), { _ -> }, { plat, next ->
            toggleOmCurveAuto(next, plat)
        }, false))
        // Interval and time editing, Save and run-now are only offered for the "skyworth" key, and
        // only when it is syncable. Other platforms get their blocking reason instead.
        if (syncable && curvePlatform == "skyworth") {
            val intervalBox = intervalField(contentRoot, itemIntervalSec, "间隔（秒）", "90")
            // The times are copied so that edits do not touch curveAutoTimes until Save succeeds.
            // An empty list starts with one default row.
            val times = curveAutoTimes.toMutableList().ifEmpty { mutableListOf("11:00") }
            val timeBoxes = mutableListOf<EditText>()
            val timesBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            renderCurvePlatformPaintTimes(timesBox, timeBoxes, times, this); contentRoot.addView(timesBox)
            // The add action gets the same boxes, times and container that the rows were painted
            // from.
            contentRoot.addView(fullBtn("加一个时刻", false, CurveTimesRefreshAction(timeBoxes, times, timesBox, this)))
            contentRoot.addView(fullBtn("保存", false) {
                // The interval is read from its box when Save is pressed. Non-numbers fall back to
                // the current value, and other numbers are clamped to 0..3600.
                itemIntervalSec = readInterval(intervalBox)
                // Save reads the boxes themselves rather than the times list, so text typed into a
                // box that still has focus is included.
                val norm = CurveAuditCopy.normalizeTimes(timeBoxes.map { it.text?.toString().orEmpty() })
                if (norm.isEmpty()) {
                    Toast.makeText(this, "填一个时刻，例如 11:00", Toast.LENGTH_SHORT).show()
                    return@fullBtn
                }
                lifecycleScope.launch {
                    // The on value captured at render time is sent along, so saving times keeps
                    // the switch in the state this page was drawn with.
                    val resp = ApiClient.setAutomationSwitch(
                        this@AutomationBoardActivity, "curve", on,
                        oneForOneOn = true, times = norm, itemIntervalSec = itemIntervalSec,
                        platform = curvePlatform
                    )
                    if (resp == null) {
                        Toast.makeText(this@AutomationBoardActivity, "电脑没连上", Toast.LENGTH_SHORT).show()
                        return@launch
                    }
                    if (!resp.optBoolean("ok", false)) {
                        Toast.makeText(this@AutomationBoardActivity,
                            resp.optString("hint").ifBlank { resp.optString("error") }.ifBlank { "保存失败" },
                            Toast.LENGTH_LONG).show()
                        return@launch
                    }
                    // The local times change only after the server reports ok, and the reload then
                    // redraws from server data.
                    curveAutoTimes = norm
                    Toast.makeText(this@AutomationBoardActivity, "已保存", Toast.LENGTH_SHORT).show()
                    reload()
                }
            })
            contentRoot.addView(fullBtn("立刻审核", true) { runOneshot() })
        } else {
            val sub = shown(p.optString("blocked_har")).ifBlank { shown(p.optString("auto_locked_reason")) }.ifBlank { "未开放" }
            contentRoot.addView(plain(sub))
        }
    }

    private fun fullBtn(label: String, primary: Boolean, onClick: () -> Unit): View =
        SoftUi.actionBtn(this, label, primary, true, onClick).apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }
        }

    /**
     * Blank text, the literal text null and a lone dash all count as empty, so callers can chain
     * ifBlank fallbacks. For example, shown(" null ") returns "".
     */
    private fun shown(raw: String): String = raw.trim().takeIf { it.isNotEmpty() && it != "null" && it != "—" } ?: ""

    private fun openHuman() {
        startActivity(Intent(this, CurveReviewActivity::class.java))
    }

    private fun renderHuman(data: JSONObject) {
        // The title is set on every render, because this view is reached in place from the curve
        // hub.
        contentRoot.removeAllViews(); titleView.text = "待人工审核"; setTitle(titleView.text)
        contentRoot.addView(sectionTitle("待人工审核"))
        // ok defaults to true, so the error line only appears when the response explicitly says
        // ok:false. Any items are still listed below it.
        if (!data.optBoolean("ok", true)) {
            contentRoot.addView(plain(data.optString("error").ifBlank { data.optString("blocked") }.ifBlank { "加载失败" }))
        }
        val items = data.optJSONArray("items")
        if (items == null || items.length() == 0) { contentRoot.addView(plain("当前没有待人工审核的工单")); return }
        // Null array entries are skipped. Each remaining item becomes a card that opens a preview
        // when tapped.
        for (i in 0 until items.length()) items.optJSONObject(i)?.let { contentRoot.addView(pendingCurveRow(it)) }
    }

    private fun dispatchHubCard(p: JSONObject): LinearLayout {
        val key = p.optString("platform")
        val syncable = p.optBoolean("syncable")
        // The switch counts as on only when runtime.enabled is true. A missing runtime reads as
        // off.
        val on = p.optJSONObject("runtime")?.optBoolean("enabled") == true
        // DispatchGateCopy.gate supplies the missing flag and reason that decide the subtitle and
        // its colour.
        val item = DispatchGateCopy.gate(
            key = key, label = p.optString("label"),
            syncable = syncable, blocked = p.optString("blocked_har")
        )
        val sub = when {
            // A missing platform shows its reason, or the default label. Otherwise the card shows
            // only the on or off state.
            item.missing -> shown(item.reason).ifBlank { "未开放" }
            on -> "已开"
            else -> "已关"
        }
        return cardBox().apply {
            isClickable = true; setOnClickListener { openDispatchPlatform(key, p.optString("label")) }
            addView(TextView(this@AutomationBoardActivity).apply {
                text = p.optString("label").ifBlank { key }; setTypeface(typeface, Typeface.BOLD); setTextColor(SoftUi.color(this@AutomationBoardActivity,R.color.pv_text)); textSize = 16f
            })
            addView(TextView(this@AutomationBoardActivity).apply {
                text = if (item.missing) sub.ifBlank { "未开放" } else sub
                setTextColor(Color.parseColor(if (item.missing) "#DC2626" else "#64748B")); textSize = 12f; setPadding(0, dp(4), 0, 0)
            })
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) }; minimumHeight = dp(88)
        }
    }

    private fun openDispatchPlatform(key: String, label: String) {
        // A blank key returns before any state is touched.
        dispatchPlatform = key.trim().lowercase().ifBlank { return }
        // Selections, search text, details and dispatchData belong to one platform, so they are
        // cleared here. Otherwise the seeding in renderDispatchPlatform would keep ticks from the
        // previous platform.
        pickedIds.clear(); engineerQuery = ""; expandedPerson = ""; personDossiers.clear()
        dispatchData = null
        titleView.text = label.ifBlank { "自动化接派单" }; setTitle(titleView.text)
        reload()
    }

    internal fun renderDispatchPlatform(data: JSONObject) {
        contentRoot.removeAllViews()
        // The title follows the response label, with the dispatch default when the label is blank.
        titleView.text = data.optString("label").ifBlank { "自动化接派单" }
        setTitle(titleView.text)
        val assignable = data.optBoolean("assignable")
        val hint = shown(data.optString("blocked_har"))
        val run = data.optJSONObject("runtime")
        val on = run?.optBoolean("enabled") == true
        val item = DispatchGateCopy.gate(
            key = data.optString("platform").ifBlank { dispatchPlatform },
            label = data.optString("label").ifBlank { titleView.text.toString() },
            syncable = assignable, blocked = hint
        )
        // 先放间隔和数量设置，再放开关
        addDispatchSettings()
        // The switch key falls back to "ops" when no platform is set. The toggle callback passes
        // that key on to toggleDispatchAuto.
        contentRoot.addView(SoftUi.autoSwitchPanel(this, data.optString("label").ifBlank { titleView.text.toString() }, on, "", listOf(
            SoftUi.PlatSwitch(dispatchPlatform.ifBlank { "ops" }, data.optString("label").ifBlank { titleView.text.toString() }, on, if (item.missing) (shown(item.reason).ifBlank { "未开放" }) else "")
        ), { _ -> }, { key, next -> toggleDispatchAuto(next, key) }, false))
        contentRoot.addView(plain("开启后只要检测到待指派工单就马上自动派单"))
        if (hint.isNotBlank()) contentRoot.addView(plain(hint))
        // A platform that cannot assign shows only the settings, the switch and history. The
        // engineer list and pending items are left out.
        if (!assignable) {
            addHistoryButton()
            return
        }
        val engineers = data.optJSONArray("engineers") ?: JSONArray()
        val cfgIds = run?.optJSONArray("engineer_ids")
        val cfgOne = run?.optString("default_engineer_id").orEmpty()
        // Seeding happens only while the set is empty. engineer_ids wins, so ["a","b"] ticks both;
        // an empty array with default_engineer_id "c" ticks only c.
        if (pickedIds.isEmpty()) {
            if (cfgIds != null && cfgIds.length() > 0) {
                for (i in 0 until cfgIds.length()) pickedIds.add(cfgIds.optString(i))
            } else if (cfgOne.isNotBlank()) {
                pickedIds.add(cfgOne)
            }
        }
        contentRoot.addView(sectionTitle("选择工程师"))
        val engineerBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The first callback stores the raw query and the second stores it trimmed. paintEngineers
        // trims it either way before filtering.
        val search = SoftUi.searchBar(this, "搜索工程师", engineerQuery, { q, _ ->
            engineerQuery = q
            paintEngineers(engineerBox, engineers)
        }, { q ->
            engineerQuery = q.trim()
            paintEngineers(engineerBox, engineers)
        }).first
        contentRoot.addView(search.apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) }
        })
        contentRoot.addView(engineerBox)
        paintEngineers(engineerBox, engineers)
        // The current on state is passed along, so saving engineers does not flip the switch.
        contentRoot.addView(SoftUi.smallBtn(this, "保存工程师", false) { saveDispatchConfig(on) })
        // The run-now button appears only for the ops platform.
        if (assignable && platIsOps(data)) contentRoot.addView(
            SoftUi.actionBtn(this, "立刻派单", true, true) { runDispatchOneshot() }.apply {
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }
            }
        )
        contentRoot.addView(sectionTitle("待指派"))
        val pending = data.optJSONArray("pending_items") ?: JSONArray()
        if (pending.length() == 0) {
            contentRoot.addView(plain("当前没有待指派工单。"))
        } else addPendingPeople(data, pending)
        addHistoryButton()
    }

    /**
     * The list is rebuilt on each keystroke from the full engineers array, so clearing the query
     * brings every row back.
     */
    private fun paintEngineers(box: LinearLayout, engineers: JSONArray) {
        box.removeAllViews()
        val q = engineerQuery.trim()
        var rows = 0
        for (i in 0 until engineers.length()) {
            val e = engineers.optJSONObject(i) ?: continue
            // Name and company are joined without a separator and matched case-sensitively. With
            // name "Li" and company "Acme", the query "iA" matches.
            val blob = e.optString("operateByName") + e.optString("companyName")
            if (q.isNotEmpty() && !blob.contains(q)) continue
            box.addView(engineerRow(e))
            rows++
        }
        // The no-match line appears only when there were engineers to filter, so an empty source
        // list shows nothing.
        if (engineers.length() > 0 && rows == 0) box.addView(plain("没有匹配的工程师"))
    }

    private fun addHistoryButton() {
        contentRoot.addView(SoftUi.actionBtn(this, "派单历史", false, true) {
            // The history screen gets the current dispatch platform, which is empty on the hub.
            startActivity(Intent(this, DispatchHistoryActivity::class.java).putExtra("platform", dispatchPlatform))
        }.apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) }
        })
    }

    private fun addPendingPeople(data: JSONObject, pending: JSONArray) {
        // PersonListUi.peopleOf builds the person list from the response and the pending array.
        // Each entry's items feed the copy action.
        val people = PersonListUi.peopleOf(data, pending)
        val defaultPlat = data.optString("platform").ifBlank { dispatchPlatform }
        for (i in 0 until people.length()) {
            val o = people.optJSONObject(i) ?: continue
            val items = o.optJSONArray("items") ?: JSONArray()
            // The platform extra falls back to the response platform, then to dispatchPlatform,
            // when the person has no platform.
            contentRoot.addView(PersonListUi.personCard(
                this, o, showTake = false,
                onOpen = { startActivity(Intent(this, PersonDossierActivity::class.java)
                    .putBig("person_json", o.toString())
                    .putExtra("platform", o.optString("platform").ifBlank { defaultPlat })) },
                onCopy = { WoCopy.copyPerson(this, items, personDossiers) },
                onDial = { PersonListUi.dial(this, it) }
            ))
        }
    }


    // 懒取单条待指派工单详情并缓存
    private fun loadOnePending(row: JSONObject) {
        // The id comes from wo_id, falling back to wo_no. Rows without a platform or id are
        // skipped, and so are rows whose details are already cached.
        val plat = row.optString("platform")
        val id = row.optString("wo_id").ifBlank { row.optString("wo_no") }
        val key = WoCopy.itemKey(row)
        if (plat.isBlank() || id.isBlank() || personDossiers.containsKey(key)) return
        lifecycleScope.launch {
            ApiClient.getTodoWo(this@AutomationBoardActivity, plat, id, false)?.optJSONObject("item")
                ?.let {
                    personDossiers[key] = it
                    // After a detail arrives, the page is redrawn from the last dispatch response,
                    // so the cached detail is available without a new fetch.
                    dispatchData?.let(::renderDispatchPlatform)
                }
        }
    }

    /**
     * Details are fetched one after another, skipping rows already cached. The page is redrawn
     * once after the last fetch instead of once per item.
     */
    private fun loadPendingDossiers(person: JSONObject) {
        val items = person.optJSONArray("items") ?: JSONArray()
        lifecycleScope.launch {
            for (i in 0 until items.length()) {
                val row = items.optJSONObject(i) ?: continue
                val plat = row.optString("platform")
                val id = row.optString("wo_id").ifBlank { row.optString("wo_no") }
                val key = WoCopy.itemKey(row)
                if (plat.isBlank() || id.isBlank() || personDossiers.containsKey(key)) continue
                ApiClient.getTodoWo(this@AutomationBoardActivity, plat, id, false)?.optJSONObject("item")
                    ?.let { personDossiers[key] = it }
            }
            dispatchData?.let(::renderDispatchPlatform)
        }
    }

    private fun engineerRow(eng: JSONObject): LinearLayout {
        // The checkbox below uses operateById as the key in pickedIds.
        val id = eng.optString("operateById")
        return cardBox().apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(CheckBox(this@AutomationBoardActivity).apply {
                isChecked = pickedIds.contains(id)
                // Ticking only changes pickedIds in memory. Nothing reaches the server until the
                // engineers are saved.
                setOnCheckedChangeListener { _, on -> if (on) pickedIds.add(id) else pickedIds.remove(id) }
            })
            addView(LinearLayout(this@AutomationBoardActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(this@AutomationBoardActivity).apply {
                    text = eng.optString("operateByName").ifBlank { "—" } +
                        if (eng.optBoolean("is_default")) "  默认" else ""
                    setTypeface(typeface, Typeface.BOLD); setTextColor(SoftUi.color(this@AutomationBoardActivity,R.color.pv_text)); textSize = 16f
                })
                eng.optString("companyName").takeIf { it.isNotBlank() }?.let {
                    addView(TextView(this@AutomationBoardActivity).apply {
                        text = it; setTextColor(SoftUi.color(this@AutomationBoardActivity,R.color.pv_muted)); textSize = 12f
                    })
                }
            })
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) }
        }
    }

    private fun addDispatchSettings() {
        contentRoot.addView(sectionTitle("派单间隔和数量"))
        // The same helper builds both fields. The interval field shows the range where 0 means
        // parallel, and the quantity field shows the one where 0 means all.
        intervalBox = intervalField(contentRoot, itemIntervalSec, "派单间隔（秒，0=并行）", "90")
        quantityBox = intervalField(contentRoot, maxAssign, "每次派单数量（0=全部）", "0")
        contentRoot.addView(SoftUi.smallBtn(this, "保存间隔和数量", true) { saveDispatchSettings() })
    }

    private fun saveDispatchSettings() {
        // Each field is read only if it has been drawn. Readers fall back to the current value for
        // non-numbers.
        intervalBox?.let { itemIntervalSec = readInterval(it) }
        quantityBox?.let { maxAssign = readQuantity(it) }
        // The switch state is taken from the last response, so saving interval and quantity keeps
        // automation on or off as it was.
        val on = dispatchData?.optJSONObject("runtime")?.optBoolean("enabled") == true
        postDispatchConfig(on)
    }

    private fun readQuantity(box: EditText): Int =
        box.text?.toString()?.toIntOrNull()?.coerceIn(0, 500) ?: maxAssign

    private fun platIsOps(data: JSONObject): Boolean =
        data.optString("platform").equals("ops", true) || dispatchPlatform == "ops"

    private fun saveDispatchConfig(enabled: Boolean) {
        // On the hub there is no platform to configure, so nothing is sent.
        if (dispatchPlatform.isBlank()) return
        // At least one engineer is required only when automation is being kept on. Saving with
        // automation off is allowed with none ticked.
        if (enabled && pickedIds.isEmpty()) {
            Toast.makeText(this, "请先选择工程师", Toast.LENGTH_SHORT).show()
            return
        }
        postDispatchConfig(enabled)
    }

    private fun toggleDispatchAuto(next: Boolean, platform: String = "master") {
        // Turning dispatch automation on needs confirmation in a dialog. Turning it off is sent at
        // once.
        if (next) {
            AlertDialog.Builder(this)
                .setMessage("开启后只要检测到待指派工单就马上自动派单")
                .setNegativeButton("取消", null)
                .setPositiveButton("打开") { _, _ -> postDispatchSwitch(true, platform) }
                .show()
        } else postDispatchSwitch(false, platform)
    }

    private fun postDispatchSwitch(next: Boolean, platform: String = "master") {
        lifecycleScope.launch {
            // The request sends no times and one-for-one off, along with the current interval, for
            // the chosen platform key.
            val resp = ApiClient.setAutomationSwitch(
                this@AutomationBoardActivity, "dispatch", next,
                oneForOneOn = false, times = null, itemIntervalSec = itemIntervalSec,
                platform = platform
            )
            if (resp == null) {
                Toast.makeText(this@AutomationBoardActivity, "电脑没连上", Toast.LENGTH_SHORT).show()
                return@launch
            }
            if (!resp.optBoolean("ok", false)) {
                Toast.makeText(this@AutomationBoardActivity,
                    resp.optString("hint").ifBlank { resp.optString("error") }.ifBlank { "保存失败" },
                    Toast.LENGTH_SHORT).show()
                return@launch
            }
            Toast.makeText(this@AutomationBoardActivity,
                if (next) "已启动自动派单，检测到待指派即派" else "已停止自动派单", Toast.LENGTH_SHORT).show()
            // With loadedOk cleared, a failed reload may replace the page with the failure screen.
            loadedOk = false; reload()
        }
    }

    private fun postDispatchConfig(enabled: Boolean) {
        // A blank platform returns before any request is sent.
        val plat = dispatchPlatform.ifBlank { return }
        lifecycleScope.launch {
            // 把 maxAssign 一并写给后台
            val resp = ApiClient.saveDispatchPlatformConfig(
                this@AutomationBoardActivity, plat, pickedIds.toList(), enabled,
                oneForOneOn = true, times = null, itemIntervalSec = itemIntervalSec, maxAssign = maxAssign
            )
            if (resp == null) {
                Toast.makeText(this@AutomationBoardActivity, "电脑没连上", Toast.LENGTH_SHORT).show()
                return@launch
            }
            if (!resp.optBoolean("ok", false)) {
                // settings_saved with ok:false means the interval and quantity were stored but
                // automation was not enabled. The page reloads so it shows the stored values.
                if (resp.optBoolean("settings_saved")) {
                    val msg = resp.optString("hint").ifBlank { resp.optString("blocked") }
                        .ifBlank { "间隔和数量已记下，自动派单未开放" }
                    Toast.makeText(this@AutomationBoardActivity, msg, Toast.LENGTH_LONG).show()
                    reload()
                } else {
                    // On a plain failure the toast shows blocked, then hint, then error, then a
                    // default message, whichever is first non-blank.
                    Toast.makeText(this@AutomationBoardActivity,
                        resp.optString("blocked").ifBlank { resp.optString("hint") }
                            .ifBlank { resp.optString("error") }.ifBlank { "保存失败" }, Toast.LENGTH_LONG).show()
                }
                return@launch
            }
            Toast.makeText(this@AutomationBoardActivity,
                if (enabled) "已启动自动派单，检测到待指派即派" else "已停止自动派单", Toast.LENGTH_SHORT).show()
            reload()
        }
    }

    private fun intervalField(
        parent: LinearLayout, initial: Int,
        label: String = "单与单间隔（秒）", hintText: String = "90"
    ): EditText {
        // A muted label is added to parent, followed by a numeric single-line box that starts at
        // initial. The box is returned so the caller can read it later.
        parent.addView(TextView(this).apply {
            text = label; setTextColor(SoftUi.color(this@AutomationBoardActivity,R.color.pv_muted)); textSize = 12f; setPadding(0, 0, 0, dp(4))
        })
        return EditText(this).apply {
            setText(initial.toString()); hint = hintText; setSingleLine()
            // With the plain number input class and no signed flag, the keyboard offers digits
            // only, so a minus sign cannot be typed.
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            SoftUi.dialogField(this)
            layoutParams = LinearLayout.LayoutParams(-1, -2)
            parent.addView(this)
        }
    }

    // 行末删除按钮：按钮自身固定高度，不固定宽度，文字放 12dp 横向内边距内居中
    private fun rowDelete(onClick: () -> Unit): TextView {
        val h = dp(40)
        return TextView(this).apply {
            text = "删除"; textSize = 14f; gravity = Gravity.CENTER
            minHeight = h; minimumHeight = h
            setPadding(dp(12), 0, dp(12), 0)
            setTextColor(SoftUi.color(this@AutomationBoardActivity,R.color.pv_text))
            background = GradientDrawable().apply {
                cornerRadius = dp(8).toFloat()
                // The stroke width is at least one pixel, so the outline stays visible even when 1
                // dp rounds down to 0 px.
                setStroke(dp(1).coerceAtLeast(1), 0xFFD0D0D0.toInt())
                setColor(Color.WHITE)
            }
            setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, h)
                .apply { marginStart = dp(8) }
        }
    }

    internal fun readInterval(box: EditText): Int =
        box.text?.toString()?.toIntOrNull()?.coerceIn(0, 3600) ?: itemIntervalSec

    // 立刻派完全部待指派；先二次确认
    private fun runDispatchOneshot() {
        AlertDialog.Builder(this)
            .setMessage("立刻把当前全部待指派派完？间隔 0 为并行。")
            .setNegativeButton("取消", null)
            .setPositiveButton("立刻派单") { _, _ ->
                lifecycleScope.launch {
                    // A blank platform falls back to "ops", and the current interval and quantity
                    // settings are sent with the request.
                    val plat = dispatchPlatform.takeIf { it.isNotBlank() } ?: "ops"
                    val resp = ApiClient.oneshotDispatch(
                        this@AutomationBoardActivity, plat,
                        itemIntervalSec = itemIntervalSec,
                        maxAssign = maxAssign,
                    )
                    if (resp == null) {
                        Toast.makeText(this@AutomationBoardActivity, "没连上", Toast.LENGTH_SHORT).show()
                        return@launch
                    }
                    val ok = resp.optBoolean("ok", false)
                    val body = resp.optJSONObject("data")
                    // The error text is read from the nested data object, not from the top level
                    // of the response.
                    if (!ok) {
                        Toast.makeText(this@AutomationBoardActivity,
                            body?.optString("error").orEmpty().ifBlank { "派单失败" }, Toast.LENGTH_SHORT).show()
                        return@launch
                    }
                    Toast.makeText(this@AutomationBoardActivity, "已派完", Toast.LENGTH_LONG).show()
                    loadedOk = false
                    reload()
                }
            }.show()
    }

    private fun findPlatform(data: JSONObject, key: String): JSONObject? {
        // A missing platforms array gives null.
        val arr = data.optJSONArray("platforms") ?: return null
        for (i in 0 until arr.length()) {
            val p = arr.optJSONObject(i) ?: continue
            // The comparison is exact and case-sensitive against the raw platform value.
            if (p.optString("platform") == key) return p
        }
        return null
    }

    // 改曲线审核时刻
    private fun editAuditTimes(on: Boolean) {
        // The rows are edited on a copy. An empty current list starts with one default row.
        val times = curveAutoTimes.toMutableList().ifEmpty { mutableListOf("11:00") }

        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(4))
        }
        // The interval field sits above the time rows inside the dialog body.
        val intervalBox = intervalField(body, itemIntervalSec)

        val rowsBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        editAuditTimesPaintRows(rowsBox, times, this)
        body.addView(rowsBox)
        // The add action gets the same times list and row container that editAuditTimesPaintRows
        // uses.
        body.addView(SoftUi.actionBtn(this, "加一个时刻", false, true, AuditTimesAddRowAction(times, rowsBox, this)).apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) }
        })

        val dialog = AlertDialog.Builder(this)
            .setTitle("审核几次、分别几点")
            .setView(body)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                // 保存前把所有 EditText 的 current text 回写到 times（防止有输入框没失焦就点保存）
                for (k in 0 until rowsBox.childCount) {
                    val row = rowsBox.getChildAt(k) as? LinearLayout ?: continue
                    val et = (0 until row.childCount)
                        .map { row.getChildAt(it) }
                        .filterIsInstance<EditText>()
                        .firstOrNull() ?: continue
                    val idx = et.tag as? Int ?: continue
                    if (idx in times.indices) times[idx] = et.text?.toString().orEmpty()
                }
                // CurveAuditCopy.normalizeTimes decides which entries are valid. An empty result
                // keeps the dialog's data unsent.
                val norm = CurveAuditCopy.normalizeTimes(times)
                if (norm.isEmpty()) {
                    Toast.makeText(this, "至少填一个有效时刻，例如 11:00", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                lifecycleScope.launch {
                    // The interval is read from the dialog's box when Save runs.
                    itemIntervalSec = readInterval(intervalBox)
                    // This request carries no platform argument, unlike the Save on the platform
                    // view.
                    val resp = ApiClient.setAutomationSwitch(
                        this@AutomationBoardActivity, "curve", on,
                        oneForOneOn = true, times = norm, itemIntervalSec = itemIntervalSec
                    )
                    if (resp == null) {
                        Toast.makeText(this@AutomationBoardActivity, "电脑没连上", Toast.LENGTH_SHORT).show()
                        return@launch
                    }
                    if (!resp.optBoolean("ok", false)) {
                        Toast.makeText(this@AutomationBoardActivity,
                            resp.optString("hint").ifBlank { resp.optString("error") }.ifBlank { "保存失败" },
                            Toast.LENGTH_LONG).show()
                        return@launch
                    }
                    // Local times change only after ok, and the following reload redraws from the
                    // server.
                    curveAutoTimes = norm
                    Toast.makeText(this@AutomationBoardActivity, "已保存", Toast.LENGTH_SHORT).show()
                    reload()
                }
            }.create()
        // SoftUi.showChoices shows the built dialog.
        SoftUi.showChoices(dialog)
    }

    private fun runOneshot() {
        AlertDialog.Builder(this)
            .setMessage("立刻按自动规则跑一轮？能过的现在通过，不能过的进待人工审核。单与单走设定间隔。")
            .setNegativeButton("取消", null)
            .setPositiveButton("立刻审核") { _, _ ->
                lifecycleScope.launch {
                    // The current audit times and interval go with the one-off run.
                    val resp = ApiClient.oneshotCurve(this@AutomationBoardActivity, curveAutoTimes, itemIntervalSec)
                    if (resp == null) {
                        Toast.makeText(this@AutomationBoardActivity, "电脑没连上", Toast.LENGTH_SHORT).show()
                        return@launch
                    }
                    val ok = resp.optBoolean("ok", false)
                    val data = resp.optJSONObject("data")
                    if (!ok) {
                        Toast.makeText(this@AutomationBoardActivity,
                            data?.optString("error").orEmpty().ifBlank { "审核失败" }, Toast.LENGTH_SHORT).show()
                        return@launch
                    }
                    // The toast reports the auto_passed and human counts from data.result.
                    val r = data?.optJSONObject("result")
                    Toast.makeText(this@AutomationBoardActivity,
                        "自动 ${r?.optInt("auto_passed")} 个，待人工 ${r?.optInt("human")} 个", Toast.LENGTH_LONG).show()
                    reload()
                }
            }.show()
    }

    private fun toggleOmCurveAuto(next: Boolean, platform: String) {
        lifecycleScope.launch {
            val resp = ApiClient.setAutomationSwitch(
                this@AutomationBoardActivity, "curve", next,
                oneForOneOn = true, times = curveAutoTimes, itemIntervalSec = itemIntervalSec,
                platform = platform
            )
            if (resp == null) {
                Toast.makeText(this@AutomationBoardActivity, "电脑没连上", Toast.LENGTH_SHORT).show()
                return@launch
            }
            if (!resp.optBoolean("ok", false)) {
                Toast.makeText(this@AutomationBoardActivity,
                    resp.optString("hint").ifBlank { resp.optString("error") }.ifBlank { "保存失败" },
                    Toast.LENGTH_LONG).show()
                return@launch
            }
            // The next scheduled slot is read from switches.curve.next_slot. A blank value is
            // shown as a dash.
            val nextSlot = resp.optJSONObject("switches")
                ?.optJSONObject("curve")?.optString("next_slot").orEmpty()
            val tail = if (nextSlot.isBlank()) "—" else nextSlot
            Toast.makeText(this@AutomationBoardActivity,
                if (next) "已打开。下次 $tail" else "已关闭", Toast.LENGTH_LONG).show()
            reload()
        }
    }

    private fun pendingCurveRow(item: JSONObject): LinearLayout {
        // guid falls back to id. That value is used both for the preview and for dismissing the
        // row from the cache.
        val guid = item.optString("guid").ifBlank { item.optString("id") }
        return cardBox().apply {
            isClickable = true
            setOnClickListener { openCurvePreview(guid) }
            addView(LinearLayout(this@AutomationBoardActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(TextView(this@AutomationBoardActivity).apply {
                    text = dash(item.opt("station_name")); setTypeface(typeface, Typeface.BOLD); setTextColor(SoftUi.color(this@AutomationBoardActivity,R.color.pv_text)); textSize = 15f
                    layoutParams = lpWeight()
                })
                val suggest = item.optString("action")
                if (suggest.isNotBlank()) addView(TextView(this@AutomationBoardActivity).apply {
                    // Only "reject" gets the reject badge and colours. Any other non-blank action
                    // gets the uncertain badge.
                    text = if (suggest == "reject") "准备驳回" else "拿不准"
                    setTextColor(Color.parseColor(if (suggest == "reject") "#B91C1C" else "#C2410C"))
                    setBackgroundColor(Color.parseColor(if (suggest == "reject") "#FEE2E2" else "#FFEDD5"))
                    setPadding(dp(8), dp(2), dp(8), dp(2)); textSize = 11f; setTypeface(typeface, Typeface.BOLD)
                })
            })
            addView(TextView(this@AutomationBoardActivity).apply {
                text = "${dash(item.opt("type_name"))} · ${dash(item.opt("fault_type"))}"
                setTextColor(SoftUi.color(this@AutomationBoardActivity,R.color.pv_muted)); textSize = 12f; setPadding(0, dp(4), 0, 0)
            })
            item.optString("suggested_remark").takeIf { it.isNotBlank() }?.let {
                addView(TextView(this@AutomationBoardActivity).apply { text = "建议理由：$it"; setTextColor(Color.parseColor("#9A3412")); textSize = 12f; setPadding(0, dp(4), 0, 0) })
            }
            addView(TextView(this@AutomationBoardActivity).apply {
                text = "已处理"; setTextColor(SoftUi.color(this@AutomationBoardActivity,R.color.pv_muted)); textSize = 12f; setPadding(0, dp(8), 0, 0)
                // The row is dismissed from the cached human list and the page is repainted from
                // cache, without a network call.
                setOnClickListener { PageCache.dismiss(this@AutomationBoardActivity, "curve_human", guid); paintCached() }
            })
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) }
        }
    }

    private fun openCurvePreview(guid: String) {
        val id = guid.trim().ifEmpty { return }
        // A cached preview with ok:true is shown at once. A fresh preview is still fetched in the
        // background either way.
        val c = PageCache.get(this, "curve_detail_$id")
        if (c?.optBoolean("ok", false) == true) showCurvePreviewDialog(c) else {
            Toast.makeText(this, "正在拉曲线…", Toast.LENGTH_SHORT).show()
        }
        lifecycleScope.launch {
            val data = ApiClient.previewOmCurveAudit(this@AutomationBoardActivity, id)
            if (data != null && data.optBoolean("ok", false)) {
                PageCache.put(this@AutomationBoardActivity, "curve_detail_$id", data)
                // The fetched preview opens a dialog only when nothing was cached. With a cache
                // hit it just refreshes the cache, so two dialogs never open.
                if (c == null) showCurvePreviewDialog(data)
            } else if (c == null) Toast.makeText(this@AutomationBoardActivity,
                data?.optString("error")?.takeIf{it.isNotBlank()} ?: "预览失败", Toast.LENGTH_LONG).show()
        }
    }

    private fun showCurvePreviewDialog(data: JSONObject) {
        val item = data.optJSONObject("item")
        val curve = data.optJSONObject("curve")
        val review = data.optJSONObject("review")
        val reasons = review?.optJSONArray("reasons")
        // Review reasons are joined one per line, and a missing array gives an empty line.
        val reasonTxt = buildString {
            if (reasons != null) for (i in 0 until reasons.length()) {
                if (i > 0) append('\n'); append(reasons.optString(i))
            }
        }
        // Only real_curve=true gives the points, peak and daily-energy line. Otherwise the curve's
        // error text or the no-curve message is shown.
        val hasRealCurve = curve?.optBoolean("real_curve") == true
        val curveTxt = if (hasRealCurve) {
            "${curve?.optInt("points")} 点 · 峰值 ${dash(curve?.opt("peak_kw"))} · 日电量 ${dash(curve?.opt("daily_kwh"))}"
        } else {
            dash(curve?.opt("error") ?: "当天没有真实发电曲线")
        }
        val detail = """
            户名 ${dash(item?.opt("station_name"))}
            类型 ${dash(item?.opt("type_name"))} · ${dash(item?.opt("fault_type"))}
            原因 ${dash(data.opt("wc_type_name"))} · wcId ${dash(data.opt("wc_id"))}
            曲线 $curveTxt
            电压/电流 ${dash(curve?.opt("uac_peak"))} V · ${dash(curve?.opt("ipv_peak"))} A
            本机 ${dash(review?.opt("verdict"))} · ${dash(review?.opt("confidence"))}
            自动 ${dash(data.optJSONObject("decision")?.opt("hint") ?: data.optJSONObject("decision")?.opt("action"))}
            $reasonTxt
        """.trimIndent()
        // The prefilled remark is decision.remark, then the top-level suggested_remark. Pass sends
        // an empty remark whatever the box holds.
        val suggest = data.optJSONObject("decision")?.optString("remark")
            ?.ifBlank { data.optString("suggested_remark") }.orEmpty()
        val et = EditText(this).apply {
            hint = "驳回必须填写理由"
            if (suggest.isNotBlank()) setText(suggest)
            SoftUi.dialogField(this)
        }
        val points = mutableListOf<GenerationChartView.Pt>()
        val series = curve?.optJSONArray("series")
        // Chart points are collected only for a real curve. A missing p_kw counts as 0.0.
        if (hasRealCurve && series != null) for (i in 0 until series.length()) {
            val p = series.optJSONObject(i) ?: continue
            points.add(GenerationChartView.Pt(p.optString("t"), p.optDouble("p_kw", 0.0)))
        }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0)
            addView(TextView(this@AutomationBoardActivity).apply { text = detail; setTextColor(SoftUi.color(this@AutomationBoardActivity,R.color.pv_text)); textSize = 14f })
            if (points.isNotEmpty()) addView(GenerationChartView(this@AutomationBoardActivity).apply {
                this.points = points; style = "line"; unit = "kW"; xLabel = "时刻"; yLabel = "功率（kW）"
            }) else addView(TextView(this@AutomationBoardActivity).apply {
                text = "当天没有真实发电曲线，不能当已恢复。"; setTextColor(Color.parseColor("#B45309")); textSize = 13f; setPadding(0, dp(8), 0, dp(8))
            })
            addView(et)
        }
        val guid = data.optString("guid")
        // A wc_id that is missing or not above 0 is sent as null.
        val wcId = data.optInt("wc_id", 0).takeIf { it > 0 }
        val dialog = AlertDialog.Builder(this)
            .setTitle("审核预览")
            .setView(ScrollView(this).apply { addView(body) })
            .setPositiveButton("确认通过") { _, _ -> submitCurveAudit(guid, "pass", "", wcId) }
            .setNegativeButton("驳回") { _, _ ->
                val remark = et.text?.toString()?.trim().orEmpty()
                // An empty remark blocks the reject request and shows a toast. The dialog still
                // closes, so the user must open the preview again.
                if (remark.isEmpty()) Toast.makeText(this, "驳回必须填写备注", Toast.LENGTH_LONG).show()
                else submitCurveAudit(guid, "reject", remark, wcId)
            }
            .setNeutralButton("关闭", null)
            .create()
        SoftUi.showChoices(dialog)
    }

    private fun submitCurveAudit(guid: String, action: String, remark: String, wcId: Int?) {
        val label = if (action == "pass") "通过" else "驳回"
        // Each submit asks for confirmation a second time, naming the chosen action.
        AlertDialog.Builder(this)
            .setMessage("确认向电力小维提交「$label」？不会自动提交其它单。")
            .setPositiveButton("确认提交") { _, _ ->
                lifecycleScope.launch {
                    val resp = ApiClient.submitCurveAudit(this@AutomationBoardActivity, guid, action, remark, wcId)
                    if (resp == null) {
                        Toast.makeText(this@AutomationBoardActivity, "电脑没连上", Toast.LENGTH_SHORT).show()
                        return@launch
                    }
                    val ok = resp.optBoolean("ok", false)
                    val data = resp.optJSONObject("data")
                    if (!ok) {
                        Toast.makeText(this@AutomationBoardActivity,
                            data?.optString("error")?.takeIf{it.isNotBlank()} ?: "提交失败", Toast.LENGTH_SHORT).show()
                        return@launch
                    }
                    Toast.makeText(this@AutomationBoardActivity,
                        data?.optString("hint").orEmpty().ifBlank { "已$label" }, Toast.LENGTH_SHORT).show()
                    // After a successful submit the guid is dismissed from the cached human list
                    // and the page is repainted from cache.
                    PageCache.dismiss(this@AutomationBoardActivity, "curve_human", guid)
                    paintCached()
                }
            }.setNegativeButton("取消", null).show()
    }


    private fun platformCard(p: JSONObject): LinearLayout {
        val syncable = p.optBoolean("syncable")
        val canTry = p.optBoolean("auto_available")
        val isOn = p.optBoolean("auto_enabled")
        val card = cardBox().apply {
            // A platform that cannot be tried is drawn dimmed, with its switch disabled below.
            if (!canTry) alpha = 0.82f
        }
        card.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(LinearLayout(this@AutomationBoardActivity).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = lpWeight()
                addView(TextView(this@AutomationBoardActivity).apply {
                    text = p.optString("label").ifBlank { p.optString("platform") }
                    setTypeface(typeface, Typeface.BOLD); setTextColor(SoftUi.color(this@AutomationBoardActivity,R.color.pv_text)); textSize = 16f
                })
                addView(TextView(this@AutomationBoardActivity).apply {
                    text = if (syncable) "可同步" else "未开放"
                    setTextColor(if (syncable) Color.parseColor("#047857") else Color.parseColor("#DC2626"))
                    setBackgroundColor(Color.parseColor(if (syncable) "#D1FAE5" else "#FEE2E2"))
                    setPadding(dp(10), dp(4), dp(10), dp(4)); textSize = 12f
                    layoutParams = LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(6) }
                })
            })
            addView(LinearLayout(this@AutomationBoardActivity).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.END
                addView(TextView(this@AutomationBoardActivity).apply {
                    text = if (canTry) (if (isOn) "自动开" else "自动关") else (p.optString("auto_locked_reason").ifBlank { "尚未开放" })
                    setTextColor(Color.parseColor(if (canTry) "#334155" else "#DC2626")); textSize = 11f; setTypeface(typeface, Typeface.BOLD)
                })
                addView(
                    SwitchCompat(this@AutomationBoardActivity).apply {
                        isChecked = isOn
                        isEnabled = canTry
                        // 不 toggle，先问用户
                        showText = false
                        // The listener gets the switch, the state at render time, the try flag,
                        // this activity and the platform JSON.
                        setOnClickListener(AutomationBoardSwitchClickListener(this, isOn, canTry, this@AutomationBoardActivity, p))
                    }
                )
            })
        })
        // 每个平台一张卡：系统已辅助数 + 待人工数
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(10), 0, 0) }
        // The done count tries dispatched_done, then assisted_done, then system_done on the
        // dispatch side. The curve side starts at assisted_done.
        val systemN = if (isDispatch) (p.opt("dispatched_done")?:p.opt("assisted_done")?:p.opt("system_done")) else (p.opt("assisted_done") ?: p.opt("system_done"))
        // The pending count tries needs_review first. Dispatch then tries dispatched_pending
        // before assisted_pending.
        val manualN = if (isDispatch) (p.opt("needs_review") ?: p.opt("dispatched_pending") ?: p.opt("assisted_pending")) else (p.opt("needs_review") ?: p.opt("assisted_pending"))
        row.addView(numCell(if (isDispatch) "系统已辅助派单" else "系统已辅助审核", dash(systemN)), lpWeight())
        // The pending label reads as "to assign" only for a dispatch platform that can assign.
        row.addView(numCell(
            if (isDispatch && p.optBoolean("assignable")) "待指派" else "待人工审核",
            dash(manualN)
        ), lpWeight())
        card.addView(row)
        val gate = shown(p.optString("blocked_har")).ifBlank { shown(p.optString("blocked")) }
        // A blocking note from blocked_har, or from blocked, is shown only on a card that can be
        // tried.
        if (gate.isNotBlank() && canTry) {
            card.addView(TextView(this).apply {
                text = gate; setTextColor(Color.parseColor("#C2410C")); textSize = 12f; setPadding(0, dp(8), 0, 0)
            })
        }
        // The time summary, edit button and run-now button appear only for the "skyworth" key, and
        // only when it can be tried.
        if (p.optString("platform") == "skyworth" && canTry) {
            card.addView(TextView(this).apply {
                text = "审核时刻 ${curveAutoTimes.joinToString("、")} · 间隔 $itemIntervalSec 秒"
                setTextColor(SoftUi.color(this@AutomationBoardActivity,R.color.pv_muted)); textSize = 13f; setTypeface(typeface, Typeface.BOLD)
                setPadding(0, dp(4), 0, 0)
            })
            card.addView(SoftUi.actionBtn(this, "改时刻", false, true) {
                // The switch state comes from the platform JSON this card was drawn from, and the
                // edit dialog saves with that state.
                val en = p.optBoolean("auto_enabled")
                editAuditTimes(en)
            }.apply {
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }
            })
            card.addView(SoftUi.actionBtn(this, "立刻审核", true, true) {
                runOneshot()
            }.apply {
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }
            })
        }
        card.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) }
        return card
    }

    /** 卡里的小数字 cell（标题+大数字） */
    private fun numCell(label: String, value: String): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, 0, dp(6), 0)
        addView(TextView(this@AutomationBoardActivity).apply {
            text = label; setTextColor(SoftUi.color(this@AutomationBoardActivity,R.color.pv_muted)); textSize = 11f
        })
        addView(TextView(this@AutomationBoardActivity).apply {
            text = value; setTypeface(typeface, Typeface.BOLD); setTextColor(SoftUi.color(this@AutomationBoardActivity,R.color.pv_text)); textSize = 20f
        })
    }

    private fun addFiltersIfNeeded() {
        // 手机版不放筛选项
    }

    private fun cardBox(): LinearLayout = SoftUi.raisedPanel(this)
    private fun sectionTitle(t: String): TextView = SoftUi.sectionLabel(this, t)
    private fun plain(t: String): TextView = TextView(this).apply { text = t; setTextColor(SoftUi.color(this@AutomationBoardActivity,R.color.pv_muted)) }
    private fun lpWeight(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(0, -2, 1f)
    /**
     * Null, blank and the literal text null all show as a dash. JSONObject.NULL prints as null, so
     * it shows as a dash too.
     */
    private fun dash(v: Any?): String = v?.toString()?.trim().orEmpty().takeIf { it.isNotEmpty() && it != "null" } ?: "—"
    /**
     * The density conversion truncates. At a density of 1.5, dp(1) is 1.5 px and becomes 1, while
     * dp(8) becomes 12.
     */
    private fun dp(v: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
}
