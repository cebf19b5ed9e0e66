/*
 * Shows the PC's work health, a login board for each platform, a manual-login banner and
 * maintenance notices, and can ask the PC to log in every platform that is not logged in. onCreate
 * builds the page and paints the board from the cached workbench bundle, then load fetches, in
 * order, health, start-work lines, the board, the login mode and maintenance alerts. The spinner
 * stops even when a fetch fails. paintBoard keeps the board it drew in rows, and loginOffline
 * reads rows to choose platforms. After the PC accepts a login run, load(true) repaints the page.
 */
package com.melteno.pvops.agent

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 状态监控：电脑工作状态、各平台登录情况与维护提醒，可一键登录没登录的平台。 */
class StatusMonitorActivity : ScaledActivity() {

    private lateinit var chrome: ChromeFresh.Bar
    private lateinit var healthBox: LinearLayout
    private lateinit var modeLine: TextView
    private lateinit var boardBox: LinearLayout
    private lateinit var maintBox: LinearLayout
    private lateinit var ptr: SwipeRefreshLayout
    /**
     * The board last handed to paintBoard. Null means nothing has been painted yet, and load only
     * puts the "not connected" hint in place while rows is still null.
     */
    private var rows: JSONArray? = null
    /**
     * Maps an ordered platform key to its start-work text. Each load refreshes it before the board
     * is painted, so the first paint from the cache in onCreate has no start lines.
     */
    private var starts: Map<String, String> = emptyMap()
    /**
     * True while a loginOffline run is in flight, so a second tap is ignored.
     */
    private var logging = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        chrome = ChromeFresh.bar(this, getString(R.string.wb_status_monitor))
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(8), dp(12), dp(16))
        }
        healthBox = SoftUi.raisedPanel(this)
        modeLine = SoftUi.banner(this).apply { visibility = View.GONE }
        boardBox = SoftUi.edgeGroup(this)
        maintBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(SoftUi.sectionLabel(this, "电脑工作状态"))
        body.addView(healthBox)
        body.addView(SoftUi.sectionLabel(this, "平台登录"))
        body.addView(modeLine)
        body.addView(boardBox)
        body.addView(SoftUi.actionBtn(this, "登录未登录的平台", true, true) { loginOffline() })
        body.addView(maintBox)
        // A pull passes fresh = true, while the first load from onCreate passes false.
        ptr = PullRefresh.page(this, body) { load(true) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            SoftUi.applyPage(this)
            addView(chrome.root)
            addView(ptr, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // The workbench's cached rows show at once; the PC's answer replaces them.
        paintBoard(LoginStatusRow.itemsFrom(PageCache.get(this, "home_bundle")))
        load(false)
    }

    private fun dp(v: Int) = SoftUi.dp(this, v)

    private fun load(fresh: Boolean) {
        val app = applicationContext
        lifecycleScope.launch {
            try {
                // Only the health call and the login-mode call are moved to the IO dispatcher
                // here. The other fetches are called straight from this coroutine.
                val health = withContext(Dispatchers.IO) { workHealthFetch(app, fresh) }
                paintHealth(health)
                starts = fetchStartWorkPlatforms(app)
                val board = getWorkspaceStatusBoard(fresh, app)
                // "ok" defaults to true, so a board that has no "ok" field is still painted. The
                // rows come from "rows", or from "items" when "rows" is absent.
                if (board != null && board.optBoolean("ok", true)) {
                    ChromeFresh.apply(chrome.fresh, board)
                    paintBoard(board.optJSONArray("rows") ?: board.optJSONArray("items"))
                } else if (rows == null) {
                    boardBox.removeAllViews()
                    boardBox.addView(line(board?.optString("hint")?.ifBlank { null } ?: "电脑没连上，下拉再试", R.color.pv_muted))
                }
                val manual = withContext(Dispatchers.IO) { fetchLoginMode(app) }
                // A null login mode (unknown) hides the banner the same way false does.
                modeLine.visibility = if (manual == true) View.VISIBLE else View.GONE
                modeLine.text = "电脑设成了手动登录：平台掉线后不会自己登回去，请点下面的按钮登录。"
                paintMaintenance(fetchPlatformMaintenanceAlerts(app))
            } finally {
                // This runs in finally, so the pull spinner stops even when one of the fetches
                // throws.
                PullRefresh.stop(ptr)
            }
        }
    }

    private fun paintHealth(health: ApiClient.WorkHealth?) {
        healthBox.removeAllViews()
        // The cases are checked in order. For example, normal = false with workOk = true gives the
        // waiting colour, and only a null health gives the muted colour.
        val color = when {
            health == null -> SoftUi.color(this, R.color.pv_muted)
            health.normal -> SoftUi.loginOk(this)
            health.workOk -> SoftUi.loginWait(this)
            else -> SoftUi.loginOff(this)
        }
        healthBox.addView(TextView(this).apply {
            // A blank verdict falls back to "电脑没连上" when health is null, and to "状态未知" otherwise.
            text = health?.verdict?.ifBlank { null } ?: if (health == null) "电脑没连上" else "状态未知"
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(color)
        })
        if (health == null) return
        // With 3 platforms online and two blockers, this gives three lines: the count, then one "·
        // " line for each blocker.
        val lines = listOf("已登录平台 ${health.platformsOnline} 个") + health.blockers.map { "· $it" }
        healthBox.addView(TextView(this).apply {
            text = lines.joinToString("\n")
            textSize = 13f
            setTextColor(SoftUi.color(this@StatusMonitorActivity, R.color.pv_muted))
            setPadding(0, dp(6), 0, 0)
        })
    }

    private fun paintBoard(items: JSONArray?) {
        // rows and the guard are updated even for a null or empty list, so loginOffline always
        // sees the board that is on screen.
        rows = items
        LoginCollectGuard.remember(items)
        boardBox.removeAllViews()
        // Null means the data is still being read, while an empty array means no platforms are
        // opened.
        if (items == null || items.length() == 0) {
            boardBox.addView(line(if (items == null) "正在读取…" else "还没有开通平台", R.color.pv_muted))
            return
        }
        for (i in 0 until items.length()) {
            // Entries that are not JSON objects are skipped.
            val row = items.optJSONObject(i) ?: continue
            val key = row.optString("key")
            val plat = orderPlatformKey(key)
            // Rows the PC sends without a clock take the 24 h the workbench row has been counting.
            if (row.optBoolean("online") && !row.has("login_expires_at") && !row.has("login_remaining_sec")) {
                // put changes the row object held in rows, so isDayUsedUp below and loginOffline
                // later both see the filled-in expiry.
                LoginProbeClock.expiresAt(plat)?.let { row.put("login_expires_at", it) }
            }
            val usedUp = LoginStatusCopy.isDayUsedUp(row)
            val detail = LoginStatusCopy.rowDetailLine(row).let { if (usedUp) "$it · ${LoginStatusCopy.DAY_OVER_HINT}" else it }
            // A used-up day or vendor maintenance takes priority over online. An online row whose
            // day is used up is drawn in the waiting colour.
            val ink = when {
                usedUp || row.optBoolean("vendor_maintenance") -> SoftUi.loginWait(this)
                row.optBoolean("online") -> SoftUi.loginOk(this)
                else -> SoftUi.loginOff(this)
            }
            // A divider goes before every row except the first.
            if (boardBox.childCount > 0) boardBox.addView(SoftUi.edgeDivider(this))
            boardBox.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(10), dp(16), dp(10))
                addView(TextView(this@StatusMonitorActivity).apply {
                    // The title falls back from label, to name, to the system label of the key.
                    text = row.optString("label").ifBlank { row.optString("name") }.ifBlank { PlatformLabels.ofSystem(key) }
                    textSize = 15f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(SoftUi.color(this@StatusMonitorActivity, R.color.pv_text))
                })
                addView(TextView(this@StatusMonitorActivity).apply {
                    text = detail
                    textSize = 13f
                    setTextColor(ink)
                })
                // A start line is added only when starts has non-blank text for this platform.
                starts[plat]?.takeIf { it.isNotBlank() }?.let { addView(line("开工：$it", R.color.pv_muted)) }
            })
        }
    }

    private fun paintMaintenance(alerts: List<ApiClient.MaintAlert>) {
        maintBox.removeAllViews()
        // With no alerts, the box stays empty and the "平台维护" heading is left out.
        if (alerts.isEmpty()) return
        maintBox.addView(SoftUi.sectionLabel(this, "平台维护"))
        for (a in alerts) {
            maintBox.addView(SoftUi.raisedPanel(this).apply {
                if (a.title.isNotBlank()) addView(TextView(this@StatusMonitorActivity).apply {
                    text = a.title
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(SoftUi.loginWait(this@StatusMonitorActivity))
                })
                addView(line(a.body, R.color.pv_text))
                // Acknowledging sends this alert's key, then fetches the alerts again and repaints
                // the whole box.
                addView(SoftUi.smallBtn(this@StatusMonitorActivity, "知道了") {
                    lifecycleScope.launch {
                        ackPlatformMaintenance(listOf(a.key), applicationContext)
                        paintMaintenance(fetchPlatformMaintenanceAlerts(applicationContext))
                    }
                })
            })
        }
    }

    /** 让电脑把没登录的平台登录上，再按回话提示各平台的结果。 */
    private fun loginOffline() {
        // A tap while a run is in progress does nothing.
        if (logging) return
        val known = rows
        val offline = ArrayList<String>()
        if (known != null) for (i in 0 until known.length()) {
            val row = known.optJSONObject(i) ?: continue
            val key = row.optString("key")
            // A platform row counts as offline when it is not online or its day is used up. Keys
            // are deduplicated after orderPlatformKey, so two rows with the same ordered key give
            // one entry.
            if (LoginStatusCopy.isPlatformRow(key) && (!row.optBoolean("online") || LoginStatusCopy.isDayUsedUp(row))) {
                orderPlatformKey(key).takeIf { it.isNotBlank() && it !in offline }?.let { offline.add(it) }
            }
        }
        // The "all logged in" toast appears only when rows is known. With no board yet, the run
        // goes ahead with whatever was collected.
        if (known != null && offline.isEmpty()) {
            Toast.makeText(this, "平台都已登录", Toast.LENGTH_SHORT).show()
            return
        }
        logging = true
        lifecycleScope.launch {
            try {
                val items = JSONArray()
                for (system in offline) {
                    // Platforms are asked one at a time on IO. A reply without an "items" array is
                    // skipped, and the items of the others are merged into one list.
                    val got = withContext(Dispatchers.IO) { refreshLoginStatusBody(system, applicationContext) }?.optJSONArray("items") ?: continue
                    for (j in 0 until got.length()) items.put(got.opt(j))
                }
                // If nothing came back, the reply is null, and toastRefresh and refreshAccepted
                // are given null.
                val reply = if (items.length() > 0) JSONObject().put("items", items) else null
                Toast.makeText(this@StatusMonitorActivity, LoginStatusCopy.toastRefresh(reply), Toast.LENGTH_LONG).show()
                // The page reloads fresh only when the merged reply is accepted.
                if (LoginStatusCopy.refreshAccepted(reply)) load(true)
            } finally {
                // logging is cleared in finally, so a failed request still allows the next tap.
                logging = false
            }
        }
    }

    /**
     * Builds the shared 13sp line used for hints, start lines and alert bodies.
     */
    private fun line(text: String, color: Int) = TextView(this).apply {
        this.text = text
        textSize = 13f
        setTextColor(SoftUi.color(this@StatusMonitorActivity, color))
        setPadding(0, dp(4), 0, dp(4))
    }
}
