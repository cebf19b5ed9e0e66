/*
 * Shows one household, passed as JSON in the launch intent, together with its work orders: a
 * header with an order picker, status and basic-info cards, a station map and a daily generation
 * chart. onCreate builds a fixed shell: a title bar with a three-step load bar and countdown, a
 * scrolling content area and a bottom bar. It then hands the first order to loadWo. loadWo paints
 * at once from cached detail and curve data, then runs fillJob to fetch the curve and repaint.
 * paint/paintBody fill four reusable slots and skip rebuilding the header, map and chart on
 * partial repaints; picking a day or changing the chart style rebuilds only the chart through
 * refreshCurveOnly.
 */
package com.melteno.pvops.agent

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/// 户详情：头部 + 任务/情况 + 基本信息 + 地图 + 曲线。
class PersonDossierActivity : ScaledActivity() {

    /**
     * Intent keys; the household JSON is read with getBig, while platform and solo use the
     * standard extras.
     */
    companion object {
        const val EXTRA_PERSON = "person_json"
        const val EXTRA_PLATFORM = "platform"
        const val EXTRA_SOLO = "solo"
    }

    /**
     * Fallback platform key, used when a row carries no "platform" of its own, and the value
     * written into the map card.
     */
    private var platform = ""
    /**
     * Passed inverted (!solo) to StationMapUi.fromCard.
     */
    private var solo = false
    private var person = JSONObject()
    /**
     * The household's orders; index 0 is opened on start and is the fallback focus when openWoKey
     * matches no row.
     */
    private var items = JSONArray()

    /**
     * Key of the open order from PersonListUi.woRowKey; it selects the focus row, marks the picker
     * and is the first part of the map key.
     */
    private var openWoKey = ""
    internal var openRow: JSONObject? = null
    private var autoCurveFor = ""
    /**
     * Day the chart shows; async loads compare it with the day they started with and drop their
     * result once it has changed.
     */
    internal var selectedDay = ""
    /**
     * Either "bar" or "line"; loadWo does not reset it, so the chosen style carries over when
     * switching orders.
     */
    private var curveStyle = "bar"
    /**
     * Background fill for the current order; it is cancelled before another order loads, on back
     * and in onDestroy.
     */
    private var fillJob: Job? = null
    /**
     * Wrapper whose "item" holds the order's full record; null means no detail is available yet,
     * and the fill job then fetches it.
     */
    internal var detail: JSONObject? = null
    /**
     * Curve payload for selectedDay; renderCurves prefers it over curves embedded in the card.
     */
    internal var curvePack: JSONObject? = null
    private lateinit var bottomHost: LinearLayout
    private lateinit var content: LinearLayout
    /**
     * Created by ensureSlots and nulled by paint's error path, so the next paint rebuilds all
     * four.
     */
    private var headerSlot: LinearLayout? = null
    private var infoSlot: LinearLayout? = null
    private var mapSlot: LinearLayout? = null
    private var curveHost: LinearLayout? = null
    /**
     * Last card built by paintBody, kept so refreshCurveOnly can redraw the chart without
     * rebuilding the card.
     */
    private var curveCard: JSONObject? = null
    /**
     * Key of the map currently mounted; an empty value forces the next paint to remount the map.
     */
    internal var mountedMapKey = ""
    /**
     * Label/value pairs of the shown item; they feed the info cards, the poster and the
     * spreadsheet.
     */
    private var sharePairs: List<Pair<String, String>> = emptyList()
    private lateinit var loadBar: ProgressBar
    private lateinit var loadEta: TextView
    /**
     * Seconds left on a rough countdown, seeded by paintLoad at four seconds per missing step.
     */
    private var loadLeft = 0
    /**
     * Ticks once a second and stops by itself once the text is hidden; at zero it keeps
     * rescheduling and shows the text without a time.
     */
    private val loadTick = object : Runnable {
        override fun run() {
            if (!::loadEta.isInitialized) return
            if (loadEta.visibility != View.VISIBLE) return
            if (loadLeft > 0) loadLeft--
            loadEta.text = if (loadLeft > 0) "正在采集 · 还要 ${PersonListUi.formatRemainSec(loadLeft)}" else "正在采集"
            loadEta.postDelayed(this, 1000L)
        }
    }

    /**
     * The toolbar Up action closes the screen, the same as back.
     */
    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back cancels the pending fill first, so no repaint runs for a finishing screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                fillJob?.cancel()
                finish()
            }
        })
        // Built before the try block so it exists even when setup fails; showShareBar and
        // showSearchBar both write into it.
        bottomHost = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(SoftUi.dp(this@PersonDossierActivity, 12), SoftUi.dp(this@PersonDossierActivity, 8),
                SoftUi.dp(this@PersonDossierActivity, 12), SoftUi.dp(this@PersonDossierActivity, 12))
        }
        try {
            platform = intent.getStringExtra(EXTRA_PLATFORM).orEmpty()
            solo = intent.getBooleanExtra(EXTRA_SOLO, false)
            // A blank or malformed extra gives an empty object, so the page opens titled "详情" with
            // no orders.
            person = try { JSONObject(intent.getBig(EXTRA_PERSON).ifBlank { "{}" }) } catch (_: Exception) { JSONObject() }
            items = person.optJSONArray("items") ?: JSONArray()
            val pageTitle = person.optString("display_name").ifBlank { "详情" }
            title = pageTitle
            selectedDay = WoWarm.today()
            // 用页内标题条取代系统标题栏。
            supportActionBar?.hide()
            val topNav = ChromeFresh.bar(this, pageTitle)
            // 标题条右侧放采集进度。
            (topNav.title.layoutParams as LinearLayout.LayoutParams).apply {
                // The title stops taking the spare width; the spacer inserted below takes it
                // instead.
                width = ViewGroup.LayoutParams.WRAP_CONTENT
                weight = 0f
            }
            loadBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                // Three steps, one each for detail, nearby data and curve, counted in loadWo.
                max = 3
                progress = 0
                visibility = View.GONE
                layoutParams = LinearLayout.LayoutParams(
                    SoftUi.dp(this@PersonDossierActivity, 72),
                    SoftUi.dp(this@PersonDossierActivity, 6),
                ).apply { marginStart = SoftUi.dp(this@PersonDossierActivity, 8) }
            }
            // Index 2 puts the bar at slot 2; the countdown then goes to 3, and the spacer
            // inserted at 3 pushes it to 4, which leaves the order bar, spacer, countdown.
            topNav.root.addView(loadBar, 2)
            loadEta = TextView(this).apply {
                textSize = 12f
                setTextColor(SoftUi.color(this@PersonDossierActivity, R.color.pv_muted))
                setPadding(SoftUi.dp(this@PersonDossierActivity, 6), 0, 0, 0)
                visibility = View.GONE
            }
            topNav.root.addView(loadEta, 3)
            topNav.root.addView(View(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, 0, 1f)
            }, 3)
            content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            val scroller = ScrollView(this).apply {
                addView(content, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                setPadding(SoftUi.dp(this@PersonDossierActivity, 12), SoftUi.dp(this@PersonDossierActivity, 8),
                    SoftUi.dp(this@PersonDossierActivity, 12), SoftUi.dp(this@PersonDossierActivity, 16))
            }
            val root = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                SoftUi.applyPage(this)
                addView(topNav.root)
                // Weight 1 with zero height lets the scroller take all the remaining height, so
                // the bottom bar stays pinned below it.
                addView(scroller, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
                addView(bottomHost)
            }
            // The share bar is the default; the map callback in paintBody may later swap it for
            // the search button.
            showShareBar()
            setContentView(root)
            // 默认打开第一张单，没有单就直接画。
            items.optJSONObject(0)?.let { loadWo(it) } ?: paint()
        } catch (e: Exception) {
            // Any failure during setup replaces the whole page with a plain message; later
            // repaints guard themselves in paint.
            setContentView(TextView(this).apply {
                text = "这一单暂时打不开"
                setPadding(SoftUi.dp(this@PersonDossierActivity, 16), SoftUi.dp(this@PersonDossierActivity, 16), SoftUi.dp(this@PersonDossierActivity, 16), SoftUi.dp(this@PersonDossierActivity, 16))
            })
        }
    }

    /**
     * Takes the row's platform, falling back to the screen's, and checks it against the login list
     * cached under "home_bundle"; an empty key from orderLoginPromptKey shows no dialog.
     */
    private fun promptIfPlatformOffline(row: JSONObject) {
        val pk = row.optString("platform").ifBlank { platform }
        val primary = LoginStatusRow.itemsFrom(PageCache.get(this, "home_bundle"))
        val key = orderLoginPromptKey(primary, pk)
        // The isDestroyed check keeps a dialog off a destroyed activity.
        if (key.isEmpty() || isDestroyed) return
        val name = PlatformLabels.ofSystem(key)
        SoftUi.showChoices(AlertDialog.Builder(this)
            .setTitle("平台未登录")
            .setMessage("${name}不在登录状态，数据可能不全，无法通过后台拉取、加载补全。")
            .setPositiveButton("立即登录") { _, _ -> askPlatformLogin(key) }
            .setNegativeButton("忽略", null)
            .create())
    }

    private fun askPlatformLogin(key: String) {
        lifecycleScope.launch {
            val r = ApiClient.openPlatformLogin(this@PersonDossierActivity, key)
            if (isDestroyed) return@launch
            // A null response counts as not sent, so the failure toast is shown.
            val sent = r?.optBoolean("ok") == true
            android.widget.Toast.makeText(this@PersonDossierActivity,
                if (sent) "正在电脑上打开登录页，账号、密码和图形验证码会填好"
                else "电脑没连上，登录页打不开",
                android.widget.Toast.LENGTH_LONG).show()
        }
    }

    /**
     * done is the number of ready steps. Example: done=1 with loadLeft 0 sets loadLeft=(3-1)*4=8
     * seconds. A running countdown is kept rather than restarted, and removing the callback before
     * posting keeps only one ticker alive.
     */
    internal fun paintLoad(done: Int) {
        val n = done.coerceIn(0, 3)
        val busy = n < 3
        loadBar.visibility = if (busy) View.VISIBLE else View.GONE
        loadEta.visibility = if (busy) View.VISIBLE else View.GONE
        loadBar.progress = n
        loadEta.removeCallbacks(loadTick)
        if (!busy) { loadLeft = 0; loadEta.text = ""; return }
        if (loadLeft <= 0) loadLeft = (3 - n) * 4
        loadEta.text = if (loadLeft > 0) "正在采集 · 还要 ${PersonListUi.formatRemainSec(loadLeft)}" else "正在采集"
        loadEta.postDelayed(loadTick, 1000)
    }

    private fun loadWo(row: JSONObject) {
        // Zeroed so paintLoad seeds the countdown again from this order's missing steps.
        loadLeft = 0
        openWoKey = PersonListUi.woRowKey(row)
        openRow = row
        // Cleared so the first paint of a new order always remounts the map.
        mountedMapKey = ""
        // Runs before any data is shown, so the login prompt appears even when cached data fills
        // the page.
        promptIfPlatformOffline(row)
        autoCurveFor = ""
        selectedDay = WoWarm.today()
        val id = row.optString("id").ifBlank { row.optString("wo_id") }
        val wo = WoWarm.fromItem(row, platform)
        wo?.let { WoWarm.boost(it) }
        // 列表行已带齐档案就直接用；缺基本信息时再取详情。
        val basicsGap = row.optBoolean("dossier_ready") && WoCopy.dossierBasicsMissing(row)
        // A ready row with all its basics is wrapped as the detail with no fetch. A ready row
        // missing basics leaves detail null for the fill job to fetch. A row that isn't ready
        // takes the cached WoPrep.detail when the order is known.
        if (row.optBoolean("dossier_ready") && !basicsGap) {
            detail = JSONObject().put("ok", true).put("item", row)
        } else detail = if (wo != null && !basicsGap) WoPrep.detail(this, wo.platform, wo.id) else null
        // Only the cached curve for today is taken here; fetching happens in fillJob.
        curvePack = wo?.let { WoPrep.curve(this, it.platform, it.id, selectedDay) }
        // Paints right away with whatever is cached, before any network work.
        paint()
        // Without an order object or id there is nothing to fetch, so progress is shown as
        // finished.
        if (wo == null || id.isBlank()) { paintLoad(3); return }
        // 进度按已就绪的详情/近邻/曲线计数。
        val haveDet = detail != null
        // Nearby data is only counted for progress here; this screen does not render it.
        val haveNear = WoPrep.near(this, wo.platform, wo.id) != null
        val haveCurve = WoWarm.curveHasPoints(curvePack)
        // Example: detail present, nearby missing and a curve with points gives 2, so the bar is
        // at 2 of 3 with a 4-second countdown.
        paintLoad(listOf(haveDet, haveNear, haveCurve).count { it })
        fillJob?.cancel()
        // Captured so a result for a day the user has since moved away from is dropped.
        val pickedDay = selectedDay
        fillJob = lifecycleScope.launch {
            try {
                // Cancellation is rethrown so a cancelled job stops; other failures are swallowed
                // so the repaint still runs with what is cached.
                WoWarm.ensureCurve(this@PersonDossierActivity, wo, pickedDay, false)
            } catch (ce: CancellationException) { throw ce } catch (_: Exception) {}
            if (selectedDay != pickedDay) return@launch
            // Detail is fetched only if it was missing when the order opened, so a ready row is
            // not overwritten.
            if (!haveDet) WoPrep.detail(this@PersonDossierActivity, wo.platform, wo.id)?.let { detail = it }
            WoPrep.curve(this@PersonDossierActivity, wo.platform, wo.id, pickedDay)?.let { curvePack = it }
            // A partial paint keeps the header and an unchanged map and skips a chart that already
            // exists, so refreshCurveOnly is called next to show the new curve.
            paint(false)
            refreshCurveOnly()
            paintLoad(3)
        }
    }

    /**
     * Redraws only the chart block from the last card with the current curvePack, day and style.
     */
    internal fun refreshCurveOnly() {
        val host = curveHost ?: return
        // Skipped when the host is detached, as after paint's error path cleared the content.
        if (host.parent == null) return
        val card = curveCard ?: return
        host.removeAllViews()
        host.addView(renderCurves(card))
    }

    /**
     * True when any identifying field is non-blank; it decides whether the detail item is worth
     * showing over an item built from the household.
     */
    private fun rowHasFace(row: JSONObject?): Boolean {
        if (row == null) return false
        val keys = listOf("lessee_name", "station_name", "title", "wo_no", "order_no", "phone", "address")
        return keys.any { !row.optString(it).isNullOrBlank() }
    }

    /**
     * With full false, the header, an unchanged map and an existing chart are kept. Any exception
     * in paintBody clears the slots and shows a message, and nulling them makes the next paint
     * rebuild through ensureSlots.
     */
    internal fun paint(full: Boolean = true) {
        try { paintBody(full) } catch (_: Exception) {
        // content is lateinit and may be missing if onCreate failed before creating it.
        if (!::content.isInitialized) return
        content.removeAllViews()
        headerSlot = null; infoSlot = null; mapSlot = null; curveHost = null; mountedMapKey = ""
        content.addView(TextView(this).apply {
            text = "这一单暂时打不开"; setTextColor(SoftUi.color(this@PersonDossierActivity, R.color.pv_text))
        })
        }
    }

    /**
     * Existing slots are reused only when all four exist and the header still hangs under content;
     * otherwise content is cleared and the slots are recreated in the order header, info, map,
     * curve.
     */
    private fun ensureSlots() {
        if (headerSlot != null && infoSlot != null && mapSlot != null && curveHost != null && headerSlot!!.parent === content) return
        content.removeAllViews()
        headerSlot = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        infoSlot = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        mapSlot = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        curveHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(headerSlot)
        content.addView(infoSlot)
        content.addView(mapSlot)
        content.addView(curveHost)
    }

    private fun paintBody(full: Boolean = true) {
        ensureSlots()
        val head = headerSlot!!
        val info = infoSlot!!
        val mapHost = mapSlot!!
        val curves = curveHost!!
        // 当前选中的那张工单。
        val focus: JSONObject? = PersonListUi.findWo(items, openWoKey) ?: items.optJSONObject(0)
        // 详情有可显示的字段就用详情，否则由户信息和当前单拼一份。
        val detailItem = detail?.optJSONObject("item")?.takeIf { rowHasFace(it) }
        // Falls back to PersonListUi.seedItem from the household and focus row when the detail has
        // nothing displayable.
        val fullItem = detailItem ?: PersonListUi.seedItem(person, focus)
        val fields = fullItem.optJSONObject("dossier")?.optJSONArray("fields") ?: JSONArray()

        // Ordered once here, for the "copy all" card.
        val ordered = SearchBoardCopy.orderedFields(fields)

        // 整页重画或头部为空时才重建头部。
        if (full || head.childCount == 0) {
            head.removeAllViews()
            // put writes into fullItem itself, so each tap adds name, platform_label and fields to
            // the detail item or the seeded item before copying.
            head.addView(SoftUi.smallBtn(this, "复制全部", true) {
                WoCopy.copyPlain(this@PersonDossierActivity, SearchBoardCopy.copyCard(fullItem
                    .put("name", person.optString("display_name"))
                    .put("platform_label", person.optString("platform_label"))
                    .put("fields", ordered)))
                android.widget.Toast.makeText(this@PersonDossierActivity, "已复制", android.widget.Toast.LENGTH_SHORT).show()
            })
            // 同一户有多张单时可切换。
            if (items.length() > 1) {
                // Picking another order goes through loadWo, which resets state and repaints the
                // whole page.
                head.addView(PersonListUi.woPicker(this, items, openWoKey) { loadWo(it) })
            }
            if (focus != null) {
                head.addView(TextView(this@PersonDossierActivity).apply {
                    text = PersonListUi.woPickLabel(focus)
                    setTypeface(typeface, Typeface.BOLD)
                    setPadding(0, SoftUi.dp(this@PersonDossierActivity, 8), 0, SoftUi.dp(this@PersonDossierActivity, 6))
                })
            }
        }
        // Recomputed on every paint, partial ones included, so sharing always uses the shown item.
        sharePairs = WoCopy.uniquePairs(fullItem)
        // 情况类字段进情况卡，其余进基本信息。
        val taskKeys = setOf("超时天数", "剩余天数", "超时罚款", "罚款依据", "截止时间", "派单时间", "状态",
            "问题描述", "工单备注", "故障", "告警", "发生时间", "情况", "结论建议", "任务说明")
        // Labels are matched exactly: a pair labelled "超时天数" goes to the status card, and any
        // other label goes to basic info.
        val tasks = sharePairs.filter { it.first in taskKeys }
        val rest = sharePairs.filter { it.first !in taskKeys }
        // The info slot is rebuilt on every paint, full or partial.
        info.removeAllViews()
        // Recommendations come from the item, else from the household; a null card is skipped, and
        // taps go to PersonListUi.dial.
        PersonListUi.activeTasksCard(this, fullItem.optJSONArray("recommendations") ?: person.optJSONArray("recommendations")) { t ->
            PersonListUi.dial(this, t)
        }?.let { info.addView(it) }

        // Label chain: wo_category, then type_name, then "超时" when overdue, else "当前工单".
        val caseLbl = fullItem.optString("wo_category").ifBlank { fullItem.optString("type_name") }
            .ifBlank { if (fullItem.optBoolean("overdue")) "超时" else "当前工单" }
        PersonListUi.caseStatusCard(this, caseLbl, tasks) { PersonListUi.dial(this, it) }?.let { info.addView(it) }

        // Each field's key equals its label, so dossierCard's search for key "address" only
        // matches a pair labelled literally "address"; otherwise it uses the detail's top-level
        // address.
        val restArr = JSONArray()
        for (p in rest)
            restArr.put(JSONObject().put("label", p.first).put("value", p.second).put("key", p.first))
        // The heading and field list appear only when at least one non-task pair exists.
        if (restArr.length() > 0) {
            info.addView(TextView(this@PersonDossierActivity).apply {
                text = "基本信息"; textSize = 13f; setTypeface(typeface, Typeface.BOLD)
                setTextColor(SoftUi.color(this@PersonDossierActivity, R.color.pv_muted))
                setPadding(0, SoftUi.dp(this@PersonDossierActivity, 2), 0, SoftUi.dp(this@PersonDossierActivity, 4))
            })
            info.addView(PersonListUi.compactFields(this, restArr) { PersonListUi.dial(this, it) })
        }

        // 地图卡。底部操作条由 onCreate 建，这里只在有地图时切到「搜索」。
        val mapCard = dossierCard(fullItem, restArr)
        // 单号、地址和坐标都没变时不重挂地图。
        val mapExtra = mapCard.optJSONObject("extra")
        // Example key "k1|addr|31.2|121.4"; while it stays the same, a partial paint leaves the
        // mounted map alone.
        val mapKey = listOf(openWoKey, mapCard.optString("address"),
            mapExtra?.optString("lat").orEmpty(), mapExtra?.optString("lng").orEmpty()).joinToString("|")
        // The map is remounted on a full paint, on a changed key or when the slot is empty.
        if (full || mapKey != mountedMapKey || mapHost.childCount == 0) {
            // The callback reports whether a map exists and swaps the bottom bar. When fromCard
            // returns null, a full paint clears the slot and a partial paint keeps the old view.
            StationMapUi.fromCard(this@PersonDossierActivity, lifecycleScope, mapCard, !solo, { hasMap, doSearch ->
                if (hasMap) showSearchBar(doSearch) else showShareBar()
            })?.let { map -> mapHost.removeAllViews(); mapHost.addView(map); mountedMapKey = mapKey }
                ?: run { if (full) { mapHost.removeAllViews(); mountedMapKey = "" } }
        }

        // Stored on every paint so refreshCurveOnly renders against the latest card.
        curveCard = mapCard
        // The chart is rebuilt here only on a full paint or when empty; other updates go through
        // refreshCurveOnly.
        if (full || curves.childCount == 0) {
            curves.removeAllViews()
            curves.addView(renderCurves(mapCard))
        }
    }

    /**
     * extra is dossier.extra if it carries curves, else the top-level extra, else dossier.extra
     * without curves, else a new object. fillField writes into that same object, so the detail
     * JSON gains the added keys.
     */
    private fun dossierCard(detail: JSONObject, fields: JSONArray): JSONObject {
        val dossierExtra = detail.optJSONObject("dossier")?.optJSONObject("extra")
        val extra = dossierExtra?.takeIf { it.optJSONObject("curves") != null }
            ?: detail.optJSONObject("extra")
            ?: dossierExtra
            ?: JSONObject()
        // 先从字段表拿地址，没有再用详情顶层的。
        var address = ""
        // The first field whose key is "address" wins.
        for (i in 0 until fields.length()) {
            val f = fields.optJSONObject(i) ?: continue
            if (f.optString("key") == "address") { address = f.optString("value"); break }
        }
        if (address.isBlank()) address = detail.optString("address")
        return JSONObject().apply {
            // The card id prefers the open order's key; wo_id prefers the detail's id.
            put("id", openWoKey.ifBlank { detail.optString("wo_id") })
            put("wo_id", detail.optString("id").ifBlank { detail.optString("wo_id") })
            put("platform", platform)
            put("order_no", detail.optString("order_no"))
            put("address", address)
            put("grid_account_no", detail.optString("grid_account_no").ifBlank { extra.optString("grid_account_no") })
            put("source_kind", "platform")
            // 把取数要用的键补进 extra（已有的不覆盖）。
            val stationNo = detail.optString("power_no").ifBlank { detail.optString("station_no") }.ifBlank { detail.optString("order_no") }
            // The station number falls back from power_no to station_no to order_no.
            fillField(extra, "power_no", stationNo)
            fillField(extra, "ps_guid", detail.optString("ps_guid").ifBlank { detail.optString("station_guid") })
            fillField(extra, "order_guid", detail.optString("order_guid"))
            fillField(extra, "nb_sn", detail.optString("nb_sn").ifBlank { detail.optString("inverter_sn") })
            fillField(extra, "grid_account_no", detail.optString("grid_account_no"))
            fillField(extra, "address", address)
            put("extra", extra)
        }
    }

    /**
     * A value is written only when the existing one is blank and the new one, trimmed, is neither
     * blank nor "—". Example: existing "A" and new "B" leaves "A"; existing "" and new " B "
     * writes "B"; new "—" writes nothing.
     */
    private fun fillField(obj: JSONObject, key: String, value: String) {
        val v = value.trim()
        if (obj.optString(key).isBlank() || v.isBlank() || v == "—") { if (v.isNotBlank() && v != "—") obj.put(key, v) }
    }

    /**
     * Choosing a day sets selectedDay before reloading, so in-flight loads for the old day see the
     * change and drop their result.
     */
    private fun pickCurveDay() {
        DayPick.show(this, selectedDay) { day ->
            selectedDay = day
            reloadCurveDay()
        }
    }

    private fun reloadCurveDay() {
        val row = openRow ?: return
        val wo = WoWarm.fromItem(row, platform) ?: return
        // A cached curve for the new day is shown immediately; otherwise the old chart stays until
        // the fetch ends.
        val shown = WoPrep.curve(this, wo.platform, wo.id, selectedDay)
        if (shown != null) { curvePack = shown; refreshCurveOnly() }
        // Shows 2 of 3; with no countdown left this starts a 4-second one.
        paintLoad(2)
        val want = selectedDay
        lifecycleScope.launch {
            try {
                WoWarm.ensureCurve(this@PersonDossierActivity, wo, want, true)
                if (selectedDay != want) return@launch
                // If nothing is cached after fetching, the old curve is kept, and failing that a
                // stub holding only the day.
                curvePack = WoPrep.curve(this@PersonDossierActivity, wo.platform, wo.id, want)
                    ?: curvePack ?: JSONObject().put("day", want)
                refreshCurveOnly()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
            } finally {
                // Progress is finished only while the day is unchanged, so a newer request's
                // progress is not hidden.
                if (selectedDay == want) paintLoad(3)
            }
        }
    }

    /**
     * Points come from pack.grains.day.points, where pack is curvePack or else the card's
     * extra.curves; entries that aren't objects are skipped, and a missing "v" counts as 0.0.
     */
    private fun renderCurves(card: JSONObject): LinearLayout {
        val pack = curvePack ?: card.optJSONObject("extra")?.optJSONObject("curves")
        val graph = pack?.optJSONObject("grains")?.optJSONObject("day")
        val arr = graph?.optJSONArray("points") ?: JSONArray()
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // 标题行带日期按钮，点开选天。
            val curveHeader = LinearLayout(this@PersonDossierActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, SoftUi.dp(this@PersonDossierActivity, 10), 0, SoftUi.dp(this@PersonDossierActivity, 4))
            }
            curveHeader.addView(TextView(this@PersonDossierActivity).apply {
                text = "发电曲线"
                textSize = 13f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(SoftUi.color(this@PersonDossierActivity, R.color.pv_muted))
            })
            curveHeader.addView(TextView(this@PersonDossierActivity).apply {
                // Tapping the date chip opens the day picker.
                text = CurveDate.shownDay(selectedDay, pack)
                textSize = 15f
                gravity = Gravity.CENTER
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(SoftUi.color(this@PersonDossierActivity, R.color.pv_text))
                minHeight = SoftUi.dp(this@PersonDossierActivity, 36)
                setPadding(SoftUi.dp(this@PersonDossierActivity, 14), 0, SoftUi.dp(this@PersonDossierActivity, 14), 0)
                background = GradientDrawable().apply {
                    cornerRadius = SoftUi.dp(this@PersonDossierActivity, 18).toFloat()
                    setColor(SoftUi.color(this@PersonDossierActivity, R.color.pv_surface))
                    setStroke(SoftUi.dp(this@PersonDossierActivity, 1).coerceAtLeast(1), SoftUi.color(this@PersonDossierActivity, R.color.pv_muted))
                }
                setOnClickListener { pickCurveDay() }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, SoftUi.dp(this@PersonDossierActivity, 36)).apply {
                marginStart = SoftUi.dp(this@PersonDossierActivity, 8)
            })
            // The label names the current style; the toggle flips it and rebuilds the whole block,
            // so the label updates too.
            curveHeader.addView(SoftUi.smallBtn(this@PersonDossierActivity, if (curveStyle == "bar") "柱状" else "折线") {
                curveStyle = if (curveStyle == "bar") "line" else "bar"
                // 只换图样式，走 refreshCurveOnly 不重画整页。
                refreshCurveOnly()
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, SoftUi.dp(this@PersonDossierActivity, 36)).apply {
                marginStart = SoftUi.dp(this@PersonDossierActivity, 8)
            })
            addView(curveHeader, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            val pts = (0 until arr.length())
                .mapNotNull { arr.optJSONObject(it)?.let { p -> GenerationChartView.Pt(p.optString("t"), p.optDouble("v", 0.0)) } }
            // 有标杆电站曲线时作为第二条线。
            val extras = mutableListOf<Pair<String, List<GenerationChartView.Pt>>>()
            // The benchmark curve is added as a second series only when it has at least one point.
            val bench = pack?.optJSONObject("benchmark")
            run {
                val bpts = bench?.optJSONObject("grains")?.optJSONObject("day")?.optJSONArray("points")
                if (bpts != null && bpts.length() > 0) {
                    val bp = (0 until bpts.length())
                        .mapNotNull { bpts.optJSONObject(it)?.let { p -> GenerationChartView.Pt(p.optString("t"), p.optDouble("v", 0.0)) } }
                    extras.add("标杆电站发电量" to bp)
                }
            }
            addView(GenerationChartView(this@PersonDossierActivity).apply {
                points = pts
                this.extras = extras
                style = curveStyle
                // Falls back to "kWh" both when there is no day grain and when its unit is blank.
                unit = graph?.optString("unit")?.ifBlank { "kWh" } ?: "kWh"
            })
            // 标杆电站当日总发电量小字。
            val benchTot = bench?.optJSONObject("grains")?.optJSONObject("day")?.opt("total") ?: bench?.opt("total")
            // Total is taken from the benchmark's day grain, else its top level; a blank formatted
            // amount hides the line.
            val benchSum = com.melteno.pvops.agent.CurveDate.amount(benchTot)
            if (benchSum.isNotBlank()) {
                addView(TextView(this@PersonDossierActivity).apply {
                    text = "标杆电站发电量 $benchSum ${bench?.optString("unit").orEmpty().ifBlank { "kWh" }}"
                    textSize = 12f
                    setTextColor(SoftUi.color(this@PersonDossierActivity, R.color.pv_muted))
                    setPadding(0, SoftUi.dp(this@PersonDossierActivity, 6), 0, 0)
                })
            }
        }
    }

    /// 有地图时底部条换成搜索按钮，按下即搜。
    private fun showSearchBar(search: () -> Unit) {
        // The touch listener runs the search on finger down and consumes that event, so the search
        // starts on press instead of on release.
        bottomHost.removeAllViews()
        val btn = SoftUi.actionBtn(this, "搜索", true, true) { search() }
        btn.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) { search(); true } else false
        }
        bottomHost.addView(btn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SoftUi.dp(this, 44)))
    }

    /**
     * Replaces whatever the bottom bar held with the two share buttons.
     */
    private fun showShareBar() {
        bottomHost.removeAllViews()
        bottomHost.addView(shareBar(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Two equal-weight buttons with an 8dp gap split between their inner sides.
     */
    private fun shareBar() = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(SoftUi.smallBtn(this@PersonDossierActivity, "分享图片", true) { shareImage() }, SoftUi.weight(this@PersonDossierActivity, 0, 8))
        addView(SoftUi.smallBtn(this@PersonDossierActivity, "分享表格", true) { shareExcel() }, SoftUi.weight(this@PersonDossierActivity, 8, 0))
    }

    private fun shareImage() {
        // A zero size means the page has not been laid out yet, so nothing is built.
        if (content.width <= 0 || content.height <= 0) {
            Toast.makeText(this, "页面还没画好", Toast.LENGTH_SHORT).show(); return
        }
        val owner = person.optString("display_name").ifBlank { "这一户" }
        val label = person.optString("platform_label")
        // The poster is drawn from sharePairs, not captured from the screen.
        val photo = HouseholdPoster.png(this, owner, label, sharePairs)
        val name = PersonExcelExport.dossierName(person.optString("display_name"), "png")
        val err = WeChatShare.sendBytes(this, name, photo, "image/png")
        // WeChatShare returns a message; the chooser prompt is not toasted, and any other text is.
        if (err != "请选择分享到的应用") Toast.makeText(this, err, Toast.LENGTH_SHORT).show()
    }

    private fun shareExcel() {
        // 同键只留一份。
        val flat = LinkedHashMap<String, String>().apply {
            // A LinkedHashMap keeps first-seen order while a later duplicate overwrites the value:
            // ("状态","A"),("状态","B") gives one 状态 column with B in the first position.
            for ((k, v) in sharePairs) put(k, v)
        }
        if (flat.isEmpty()) { Toast.makeText(this, "没有可分享的内容", Toast.LENGTH_SHORT).show(); return }
        // Exports a single-row spreadsheet from the flattened pairs.
        val rec = PersonExcelExport.Record(flat)
        val data = PersonExcelExport.toXlsxBytes(listOf(rec))
        val name = PersonExcelExport.dossierName(person.optString("display_name"), "xlsx")
        val err = WeChatShare.sendBytes(this, name, data)
        if (err != "请选择分享到的应用") Toast.makeText(this, err, Toast.LENGTH_SHORT).show()
    }

    /// 停掉倒计时和取数。
    override fun onDestroy() {
        // loadEta may not exist if onCreate failed early; the countdown is stopped and the fill
        // cancelled so neither touches a destroyed screen.
        if (::loadEta.isInitialized) loadEta.removeCallbacks(loadTick)
        fillJob?.cancel()
        super.onDestroy()
    }
}
