/*
 * Browses households whose material the PC has already organized, with a three-level drill-down:
 * the household list, one household with its events, and one event. Only household and event
 * decide the level, so render, back, export and ask all read them to know where the user is. Each
 * network call goes through runJob, which stops the pull indicator and redraws whatever the fields
 * now hold.
 */
package com.melteno.pvops.agent

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.melteno.pvops.agent.databinding.ActivityAutoPdfMakeBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/** 智能PDF：按户看已整理案件，预览或下载到手机；可就当前户/事件问 AI。 */
class AutoPdfSmartActivity : ScaledActivity() {
    private lateinit var b: ActivityAutoPdfMakeBinding
    /**
     * Search text and disaster filter for the household list, first taken from the pdf_path query.
     */
    private var query = ""
    private var disaster = ""
    private var households: JSONArray? = null
    /**
     * Open household; openHousehold stores its id inside the object.
     */
    private var household: JSONObject? = null
    private var events: JSONArray? = null
    /**
     * Open event; when set, the page shows the event even though household stays set.
     */
    private var event: JSONObject? = null
    private var searchInput: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityAutoPdfMakeBinding.inflate(layoutInflater)
        setContentView(b.root)
        // A smart path may carry its filters, e.g. /automation/pdf/smart?disaster=…
        val path = Uri.parse(intent.getStringExtra("pdf_path").orEmpty())
        // getQueryParameter throws on a non-hierarchical URI, so a bad path just yields empty
        // filters.
        query = runCatching { path.getQueryParameter("q") }.getOrNull().orEmpty()
        disaster = runCatching { path.getQueryParameter("disaster") }.getOrNull().orEmpty()
        b.pageTitle.text = AutoPdfCopy.titleFor(AutoPdfCopy.TAB_SMART)
        title = AutoPdfCopy.titleFor(AutoPdfCopy.TAB_SMART)
        // Back pops one level while a household or event is open and closes the page only from the
        // list.
        b.btnBack.setOnClickListener { if (event != null || household != null) back() else finish() }
        b.pageOverflow.visibility = View.GONE
        b.contentScroll.visibility = View.VISIBLE
        b.suggestRow.visibility = View.GONE
        b.aiInput.hint = "问问这户的材料"
        b.btnSendAi.setOnClickListener { ask() }
        PullRefresh.attach(b.contentRefresh) { loadHouseholds() }
        render()
        loadHouseholds()
    }

    private fun setBanner(msg: String) = ReadyCorner.applyTo(b.pageReady, msg)

    private fun log(line: String) {
        b.chatLog.addView(SoftUi.makeSelectable(SoftUi.resultBox(this).apply { text = line }))
        b.chatScroll.post { b.chatScroll.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * There is no busy flag here; every launched block redraws in finally, even after an
     * exception.
     */
    private fun runJob(block: suspend () -> Unit) = lifecycleScope.launch {
        try {
            block()
        } finally {
            PullRefresh.stop(b.contentRefresh)
            render()
        }
    }

    private fun back() {
        // Closing an event returns to its household; closing a household also drops its events.
        if (event != null) event = null else { household = null; events = null }
        render()
    }

    private fun loadHouseholds() = runJob {
        setBanner("加载中")
        val r = ApiClient.pdfSmartHouseholds(this, query, disaster)
        // Only an explicit ok false counts as offline; the old list stays on screen.
        if (!r.optBoolean("ok", true)) {
            setBanner("电脑未连通")
            return@runJob
        }
        households = r.optJSONArray("items") ?: JSONArray()
        setBanner("已就绪 · ${households?.length() ?: 0} 户")
    }

    private fun openHousehold(id: String) = runJob {
        val r = ApiClient.pdfSmartHousehold(this, id)
        if (!r.optBoolean("ok", true)) {
            Toast.makeText(this, r.optString("hint").ifBlank { "打开失败" }, Toast.LENGTH_SHORT).show()
            return@runJob
        }
        // The id the row was opened with is written into the object, because export and ask read
        // id from it; opening a household also closes any event.
        household = (r.optJSONObject("household") ?: JSONObject()).put("id", id)
        events = r.optJSONArray("events") ?: JSONArray()
        event = null
    }

    private fun openEvent(id: String) = runJob {
        val r = ApiClient.pdfSmartEvent(this, id)
        if (!r.optBoolean("ok", true)) {
            Toast.makeText(this, r.optString("hint").ifBlank { "打开失败" }, Toast.LENGTH_SHORT).show()
            return@runJob
        }
        // Accepts the event under event or item, and stamps the id the same way.
        event = (r.optJSONObject("event") ?: r.optJSONObject("item") ?: JSONObject()).put("id", id)
    }

    /** 当前户（或当前事件）导出 PDF：[preview] 只看不存，否则全部存到手机下载目录。 */
    private fun export(preview: Boolean) = runJob {
        // With an event open, only its id is sent: household h1 with event e7 open exports eids
        // [e7] and empty hids; on the household page it sends hids [h1] and empty eids.
        val hids = listOfNotNull(household?.optString("id")?.takeIf { event == null })
        val eids = listOfNotNull(event?.optString("id"))
        setBanner("电脑正在生成…")
        val r = ApiClient.pdfSmartExport(hids, eids, preview, this)
        val files = PdfPhoneSave.urlsFromExport(r)
        // A reply that is ok but lists no files is treated as a failure too.
        if (!r.optBoolean("ok") || files.isEmpty()) {
            setBanner("生成失败")
            log(r.optString("hint").ifBlank { "没有可下载的 PDF" })
            return@runJob
        }
        for ((name, url) in files) {
            val bytes = withContext(Dispatchers.IO) { ApiClient.downloadPvAgentFile(this@AutoPdfSmartActivity, url) }
            if (bytes == null) {
                log("下载失败：$name")
                continue
            }
            // Preview opens only the first file that downloads and stops; a save run continues
            // through every file, skipping failed ones.
            if (preview) {
                log("预览：$name")
                WeChatShare.openView(this, name, bytes)
                break
            }
            val (where, uri) = PdfPhoneSave.saveOrFallback(this, name, bytes)
            log("已保存到手机：$where")
            b.chatLog.addView(SoftUi.compactBtn(this, "打开 $name") { PdfPhoneSave.open(this, uri) })
        }
        setBanner(if (preview) "已就绪" else "已保存到手机")
    }

    private fun ask() {
        val message = b.aiInput.text?.toString()?.trim().orEmpty()
        if (message.isBlank()) return
        // The most specific open level sets the scope; with nothing open the question goes to all
        // with an empty target.
        val scope = when {
            event != null -> "event"
            household != null -> "household"
            else -> "all"
        }
        val target = (event ?: household)?.optString("id").orEmpty()
        // The input is cleared and the question logged before the reply arrives.
        b.aiInput.setText("")
        log(message)
        runJob {
            val r = ApiClient.pdfSmartAi(this, scope, target, message)
            log(r.optString("reply").ifBlank { r.optString("hint") }.ifBlank { if (r.optBoolean("ok")) "好的" else "没问到" })
        }
    }

    private fun render() {
        val root = b.contentRoot
        root.removeAllViews()
        root.addView(SoftUi.banner(this).apply { text = AutoPdfCopy.subtitleFor(AutoPdfCopy.TAB_SMART) })
        val h = household
        val e = event
        when {
            // An event heading falls back to the event's id when it has no title.
            e != null -> renderDetail(root, e.optString("title").ifBlank { e.optString("id") }, e)
            h != null -> renderHousehold(root, h)
            else -> renderHouseholds(root)
        }
    }

    private fun renderHouseholds(root: LinearLayout) {
        val input = SoftUi.insetField(this, "搜户名、电站、地址").apply { setText(query) }
        searchInput = input
        root.addView(input)
        root.addView(SoftUi.actionBtn(this, "搜索") {
            query = searchInput?.text?.toString()?.trim().orEmpty()
            loadHouseholds()
        })
        if (disaster.isNotBlank()) root.addView(SoftUi.sectionLabel(this, "灾情：$disaster"))
        // Before the first load households is null and nothing below the search box is drawn.
        val items = households ?: return
        if (items.length() == 0) root.addView(SoftUi.resultBox(this).apply { text = "没有已整理的户" })
        for (i in 0 until items.length()) {
            val row = items.optJSONObject(i) ?: continue
            root.addView(SoftUi.resultBox(this).apply {
                // Unnamed households show 未识别户; events is read as a count here.
                text = "${row.optString("name").ifBlank { "未识别户" }} · ${row.optString("station_name")} · ${row.optInt("events")} 件"
                setOnClickListener { openHousehold(row.optString("id")) }
            })
        }
    }

    private fun renderHousehold(root: LinearLayout, h: JSONObject) {
        // The household heading prefers lessee_name, then name, then id.
        renderDetail(root, h.optString("lessee_name").ifBlank { h.optString("name") }.ifBlank { h.optString("id") }, h)
        val list = events ?: JSONArray()
        root.addView(SoftUi.sectionLabel(this, "事件 ${list.length()} 件"))
        for (i in 0 until list.length()) {
            val row = list.optJSONObject(i) ?: continue
            root.addView(SoftUi.resultBox(this).apply {
                text = "${row.optString("title")} · ${row.optString("platform_label")} · ${row.optString("at")}"
                setOnClickListener { openEvent(row.optString("id")) }
            })
        }
    }

    private fun renderDetail(root: LinearLayout, heading: String, o: JSONObject) {
        root.addView(SoftUi.sectionLabel(this, heading))
        root.addView(SoftUi.makeSelectable(SoftUi.resultBox(this).apply {
            // Lists only top-level scalar fields other than id; nested objects and arrays are left
            // out.
            text = o.keys().asSequence().filter { it != "id" && o.opt(it) !is JSONObject && o.opt(it) !is JSONArray }
                .joinToString("\n") { "$it：${o.optString(it)}" }
        }))
        root.addView(SoftUi.twoCol(this,
            SoftUi.actionBtn(this, AutoPdfCopy.PREVIEW, fill = true) { export(preview = true) },
            SoftUi.actionBtn(this, AutoPdfCopy.DOWNLOAD, accent = true, fill = true) { export(preview = false) }))
        root.addView(SoftUi.actionBtn(this, "返回") { back() })
    }
}
