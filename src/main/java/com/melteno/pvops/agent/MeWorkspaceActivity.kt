/*
 * Shows one of four settings pages, chosen by the kind extra, and rebuilds it from the desktop
 * side's data. refresh() calls ApiClient in lifecycleScope and passes the result to a paint
 * method. Each paint method clears contentRoot and redraws it; a null result draws a "not
 * connected" note instead. The editable pages keep their EditTexts in maps so the save methods can
 * read them back. Each save sends a patch, then repaints from the reply or from a fresh fetch.
 * paintGen lets a late source-count append in paintOrg notice that the page was redrawn and skip
 * itself.
 */
package com.melteno.pvops.agent

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * “我的”页简单功能原生实现：本单位资料 / 数据源管理 / 存储空间 / 扣款默认值。
 *
 * - 本单位资料：纯键值，键盘里输完，保存走 [ApiClient.saveOrgProfile]。
 * - 数据源管理：**只露数字行数**，不露名字列表（明细在电脑上）。
 * - 存储空间：只读，下拉刷新。
 * - 扣款默认值：单键默认项键盘里修改并保存。
 */
class MeWorkspaceActivity : ScaledActivity() {

    /**
     * Intent extra keys and the four kind values that refresh() and titleOf() switch on.
     */
    companion object {
        const val EXTRA_KIND = "me_kind"
        const val EXTRA_TITLE = "me_title"
        const val KIND_ORG = "org"
        const val KIND_SOURCES = "sources"
        const val KIND_STORAGE = "storage"
        const val KIND_DEFAULTS = "defaults"
    }

    private lateinit var kind: String
    private lateinit var contentRoot: LinearLayout
    private lateinit var ptr: SwipeRefreshLayout
    private lateinit var pageReady: TextView
    /**
     * Only paintOrg and paintSources increment this; the pending append started in paintOrg
     * compares against it before touching the layout.
     */
    private var paintGen = 0

    /** org：当前资料原文；orgFields 键为 "section.fieldKey" → EditText */
    private var orgProfile = JSONObject()
    /**
     * Rebuilt by every paintOrg; saveOrgBlock picks one section's fields out of it by key prefix.
     */
    private val orgFields = mutableMapOf<String, EditText>()
    /** defaults：key → EditText */
    private val defaultFields = mutableMapOf<String, EditText>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or blank extra falls back to org, but an unknown non-blank value is kept, so
        // titleOf shows the org title while refresh draws nothing.
        kind = intent.getStringExtra(EXTRA_KIND).orEmpty().ifBlank { KIND_ORG }
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { titleOf(kind) }
        setContentView(R.layout.activity_native_feature)
        findViewById<TextView>(R.id.pageTitle).text = title
        pageReady = findViewById(R.id.pageReady)
        findViewById<View>(R.id.pageHint).visibility = View.GONE
        setTitle(title)
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { finish() }
        })
        contentRoot = findViewById(R.id.contentRoot)
        ptr = findViewById(R.id.contentRefresh)
        // Pull-to-refresh reruns the same fetch-and-paint path as the first load.
        PullRefresh.attach(ptr) { refresh() }
        findViewById<View>(R.id.contentScroll).visibility = View.VISIBLE
        findViewById<View>(R.id.loadOverlay).visibility = View.GONE
        refresh()
    }

    private fun titleOf(k: String) = when (k) {
        KIND_SOURCES -> "数据源管理"
        KIND_STORAGE -> "存储空间"
        KIND_DEFAULTS -> "扣款函默认值"
        else -> "本单位资料"
    }

    private fun banner(msg: String) = ReadyCorner.applyTo(pageReady, msg)

    private fun refresh() {
        banner("数据正在加载…")
        // The fetch and the paint run one after the other in a single coroutine, so the spinner is
        // cleared only after the page is redrawn, whether or not the fetch succeeded.
        lifecycleScope.launch {
            when (kind) {
                KIND_SOURCES -> paintSources(ApiClient.uploadSources(this@MeWorkspaceActivity))
                KIND_STORAGE -> paintStorage(ApiClient.getStorageOccupancy(this@MeWorkspaceActivity))
                KIND_DEFAULTS -> paintDefaults(ApiClient.deductDefaults(this@MeWorkspaceActivity))
                KIND_ORG -> paintOrg(ApiClient.orgProfile(this@MeWorkspaceActivity))
                else -> {}
            }
            ptr.isRefreshing = false
        }
    }

    // ── 本单位资料 ──
    private fun paintOrg(d: JSONObject?) {
        // Captured so the source-count coroutine launched below can tell whether another paint has
        // happened since.
        val gen = ++paintGen
        contentRoot.removeAllViews()
        orgFields.clear()
        if (d == null) {
            contentRoot.addView(SoftUi.sectionLabel(this, "电脑没连上，连上以后下拉刷新。"))
            banner("未连通")
            return
        }
        // Kept as loaded so a save can carry back the parts of a section that have no edit field.
        orgProfile = d.optJSONObject("profile") ?: JSONObject()
        val titles = d.optJSONObject("titles") ?: JSONObject()
        val fields = d.optJSONObject("fields") ?: JSONObject()
        val order = d.optJSONArray("order") ?: JSONArray()
        val tail = d.optString("tail")
        if (tail.isNotBlank()) {
            contentRoot.addView(SoftUi.sectionLabel(this, "这份资料跟尾号 $tail 绑定"))
        }
        // Sections are drawn in the order given by "order". A name that is blank or has no array
        // under "fields" is skipped, so an entry in "titles" alone draws nothing.
        for (si in 0 until order.length()) {
            val sec = order.optString(si)
            if (sec.isBlank()) continue
            val fl = fields.optJSONArray(sec) ?: continue
            contentRoot.addView(SoftUi.sectionLabel(this, titles.optString(sec).ifBlank { sec }))
            val secVals = orgProfile.optJSONObject(sec) ?: JSONObject()
            for (fi in 0 until fl.length()) {
                val f = fl.optJSONObject(fi) ?: continue
                val key = f.optString("key"); if (key.isBlank()) continue
                val ed = SoftUi.insetField(this, f.optString("label").ifBlank { key })
                ed.setText(secVals.optString(key))
                contentRoot.addView(ed)
                // For example, section "base" with field "name" is stored as "base.name".
                orgFields["$sec.$key"] = ed
            }
            // Each section gets its own button, and that button sends only that section.
            contentRoot.addView(SoftUi.actionBtn(this, "保存${titles.optString(sec).ifBlank { sec }}", true, true) {
                saveOrgBlock(sec)
            })
        }
        banner("已就绪")
        // 追加数据源数量；页面已重绘则不再追加
        lifecycleScope.launch {
            // This second fetch finishes after the form is built. If a save has repainted the page
            // meanwhile, that repaint started its own fetch, so this stale one returns and a
            // duplicate count line is not added.
            val s = ApiClient.uploadSources(this@MeWorkspaceActivity)
            if (gen != paintGen) return@launch
            showSourceCount(s)
        }
    }

    private fun saveOrgBlock(block: String) {
        val patch = JSONObject()
        val secObj = JSONObject()
        for ((k, ed) in orgFields) {
            // Matching on the section name plus a dot keeps section "a" from picking up fields of
            // "ab". The field key is whatever comes after the first dot.
            if (!k.startsWith("$block.")) continue
            secObj.put(k.substringAfter('.'), ed.text.toString().trim())
        }
        // companies/multi 原样带回，避免误抹
        val cur = orgProfile.optJSONObject(block)
        // These are copied only when the loaded profile has them, and they are put in after the
        // text fields.
        cur?.optJSONArray("companies")?.let { secObj.put("companies", it) }
        cur?.optJSONObject("multi")?.let { secObj.put("multi", it) }
        patch.put(block, secObj)
        lifecycleScope.launch {
            banner("正在保存…")
            val r = ApiClient.saveOrgProfile(this@MeWorkspaceActivity, patch)
            // The server's hint wins if it is not blank. Otherwise the ok flag picks the message,
            // and a null reply counts as not saved.
            Toast.makeText(this@MeWorkspaceActivity, r?.optString("hint").orEmpty().ifBlank { if (r?.optBoolean("ok") == true) "已保存" else "没存上" }, Toast.LENGTH_SHORT).show()
            // The reply is painted as if it were a full profile response. If it is null, the page
            // is fetched again; if that also fails, the page shows the not-connected note.
            paintOrg(r ?: ApiClient.orgProfile(this@MeWorkspaceActivity))
        }
    }

    // ── 扣款默认值 ──
    private fun paintDefaults(d: JSONObject?) {
        contentRoot.removeAllViews()
        defaultFields.clear()
        if (d == null) {
            contentRoot.addView(SoftUi.sectionLabel(this, "电脑没连上，连上以后下拉刷新。"))
            banner("未连通")
            return
        }
        // A fixed set of four keys. Each field shows the server value's toString(), and a missing
        // key gives an empty field.
        for ((k, label) in listOf(
            "loss_per_day" to "每天损失（元）",
            "fine_per_day" to "超时罚款（元/天）",
            "deadline_days" to "截止日期往后几天",
            "tax_percent" to "追偿税金（%）",
        )) {
            val ed = SoftUi.insetField(this, label)
            ed.setText(d.opt(k)?.toString().orEmpty())
            contentRoot.addView(ed)
            defaultFields[k] = ed
        }
        contentRoot.addView(SoftUi.actionBtn(this, "保存", true, true) {
            saveDefaults()
        })
        banner("已就绪")
    }

    private fun saveDefaults() {
        val patch = JSONObject()
        // Values are sent as trimmed strings, not numbers, so an empty field is sent as "".
        for ((k, ed) in defaultFields) patch.put(k, ed.text.toString().trim())
        lifecycleScope.launch {
            banner("正在保存…")
            val r = ApiClient.saveDeductDefaults(this@MeWorkspaceActivity, patch)
            Toast.makeText(this@MeWorkspaceActivity, r?.optString("hint").orEmpty().ifBlank { if (r?.optBoolean("ok") == true) "已保存" else "没存上" }, Toast.LENGTH_SHORT).show()
            paintDefaults(r ?: ApiClient.deductDefaults(this@MeWorkspaceActivity))
        }
    }

    // ── 数据源 ──
    private fun paintSources(d: JSONObject?) {
        // Drops any count append still pending from an earlier org paint.
        paintGen++
        contentRoot.removeAllViews()
        if (d == null) {
            contentRoot.addView(SoftUi.sectionLabel(this, "电脑没连上，连上以后下拉刷新。"))
            banner("未连通")
            return
        }
        showSourceCount(d)
        banner("已就绪")
    }

    private fun showSourceCount(d: JSONObject?) {
        // A null count means the data could not be read. Only a number is ever shown, never names.
        val n = SourcePhone.count(d)
        if (n == null) {
            contentRoot.addView(SoftUi.sectionLabel(this, "数据源暂时读不到"))
            return
        }
        contentRoot.addView(SoftUi.sectionLabel(this, SourcePhone.line(n)))
        contentRoot.addView(SoftUi.actionBtn(this, "查看细节", true, true) {
            // Only a dialog pointing to the desktop; no list is fetched.
            AlertDialog.Builder(this)
                .setMessage("明细在电脑上。请到电脑「我的 → 数据源管理」查看。手机不保存这些名单。")
                .setPositiveButton("知道了", null).show()
        })
    }

    // ── 存储空间 ──
    private fun paintStorage(d: JSONObject?) {
        contentRoot.removeAllViews()
        if (d == null) {
            contentRoot.addView(SoftUi.sectionLabel(this, "电脑没连上，连上以后下拉刷新。"))
            banner("未连通")
            return
        }
        // total_mb is shown as sent. Otherwise total_bytes is turned into MB with one decimal, so
        // 5242880 gives "5.0". If neither is present, the page shows "—".
        val total = d.opt("total_mb") ?: if (d.has("total_bytes")) "%.1f".format(d.optDouble("total_bytes") / (1024.0 * 1024.0)) else null
        contentRoot.addView(SoftUi.sectionLabel(this, "一共 ${total ?: "—"} MB"))
        val arr = d.optJSONArray("items") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            val label = m.optString("label").ifBlank { m.optString("key") }
            // The same fallback is used per item, so 1572864 bytes gives "1.5". With neither field
            // the row reads just " MB".
            val mb = m.opt("mb")?.toString() ?: if (m.has("bytes")) "%.1f".format(m.optDouble("bytes") / (1024.0 * 1024.0)) else ""
            contentRoot.addView(SoftUi.module(this, "存", label, "$mb MB", false))
        }
        banner("已就绪")
    }
}
