/*
 * Runs a bill and settlement job on the paired PC: onCreate creates a job, upload sends the master
 * spreadsheet and turns the returned plan into regions, company groups and default picks, and run
 * starts generation with the picked group kinds. While the status is running, a main-looper
 * Handler calls refreshStatus every two seconds, and applyStatus copies each reply into status,
 * hint, downloads and sheets. render rebuilds the page from those fields after each change, and
 * finished files can be previewed one by one, saved, shared or listed. onDestroy removes the
 * pending tick so polling stops with the page.
 */
package com.melteno.pvops.agent

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import com.melteno.pvops.agent.databinding.ActivityNativeFeatureBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * 对账单结算单：建任务，上传总表由电脑分析出地区和公司，勾地区、公司和要出的单子，选模板，
 * 开始后每两秒问一次进度，做好的每份单子可预览，也可整份存到手机或发微信。
 */
class BillMakeActivity : ScaledActivity() {
    /** 做好的一份：label 为空时显示文件名（BillResultSummaryLabel）。 */
    data class Sheet(val label: String, val name: String)

    private lateinit var binding: ActivityNativeFeatureBinding
    private lateinit var contentRoot: LinearLayout
    /** 预览画在这里；重画整页时接回页尾。 */
    private lateinit var previewHost: LinearLayout

    /**
     * Empty until billMakeCreate succeeds; upload and run refuse to act without it.
     */
    private var jobId = ""
    /**
     * Last status from the PC; running, done and error are treated specially.
     */
    private var status = ""
    /**
     * Last non-blank hint; also holds the not-connected message when job creation fails.
     */
    private var hint = ""
    /**
     * Name of the uploaded master sheet; while blank, run refuses to start.
     */
    private var masterName = ""
    private var groups: List<BillMakeCopy.PlanGroup> = emptyList()
    private var regions: List<BillMakeCopy.PlanRegion> = emptyList()
    /**
     * Group id to the set of kinds chosen for it; a LinkedHashMap keeps the groups in insertion
     * order.
     */
    private var picks: MutableMap<String, MutableSet<String>> = LinkedHashMap()
    private var query = ""
    private var remark = ""
    private var templates: List<JSONObject> = emptyList()
    /**
     * Selected template id, tracked locally from templateCall results.
     */
    private var templateId = ""
    private var sheets: List<Sheet> = emptyList()
    /** 做好的文件（name + url），存手机和发微信用。 */
    private var downloads = JSONArray()

    /**
     * Handler on the main looper, so each tick and the launch it makes start on the UI thread.
     */
    private val poller = Handler(Looper.getMainLooper())
    /**
     * Each tick refreshes with polling on, so it schedules the next tick while the job is running.
     */
    private val pollTick = Runnable { refreshStatus(true) }

    /**
     * Document picker; a cancelled pick returns null and nothing is uploaded.
     */
    private val pickMaster = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) upload(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNativeFeatureBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val t = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { BillMakeCopy.TITLE }
        title = t
        binding.pageTitle.text = t
        binding.pageHint.visibility = View.GONE
        binding.btnBack.setOnClickListener { finish() }
        binding.contentScroll.visibility = View.VISIBLE
        binding.loadOverlay.visibility = View.GONE
        contentRoot = binding.contentRoot
        previewHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Pull-to-refresh asks for the status once without starting a poll chain.
        PullRefresh.attach(binding.contentRefresh) { refreshStatus(false) }
        render()
        ensureJob()
    }

    override fun onDestroy() {
        poller.removeCallbacks(pollTick)
        super.onDestroy()
    }

    private fun setBanner(msg: String) = ReadyCorner.applyTo(binding.pageReady, msg)

    private fun render() {
        contentRoot.removeAllViews()
        val ctx = this
        contentRoot.addView(SoftUi.uploadPlus(ctx, masterName.ifBlank { "上传总表" }) {
            // Accepts the spreadsheet MIME and the generic binary type; upload still checks the
            // file name.
            pickMaster.launch(arrayOf(BillMakeCopy.MIME, "application/octet-stream"))
        })
        // Before a plan exists, only a hint shows in place of the region and company pickers.
        if (groups.isEmpty()) contentRoot.addView(SoftUi.resultBox(ctx).apply { text = BillMakeCopy.HINT })
        else renderPlan()
        renderTemplates()
        contentRoot.addView(SoftUi.insetField(ctx, "补充要求（可不填）").apply {
            setText(remark)
            // The watcher's callback stores edits in remark, so the text survives each rebuild.
            addTextChangedListener(SikeLineTextWatcher { remark = it })
        })
        contentRoot.addView(SoftUi.sectionLabel(ctx, BillMakeCopy.PACK_BANNER))
        contentRoot.addView(SoftUi.actionBtn(ctx, "开始生成", accent = true, fill = true) { run() })
        val summary = summary()
        if (summary.isNotBlank()) contentRoot.addView(SoftUi.resultBox(ctx).apply { text = summary })
        for (s in sheets) {
            contentRoot.addView(SoftUi.actionBtn(ctx, "预览 ${BillResultSummaryLabel(s)}", accent = false, fill = true) { preview(s) })
        }
        if (downloads.length() > 0) {
            contentRoot.addView(SoftUi.actionBtn(ctx, "保存到手机", accent = false, fill = true) { keep(false) })
            contentRoot.addView(SoftUi.actionBtn(ctx, "保存并分享微信", accent = true, fill = true) { keep(true) })
            contentRoot.addView(SoftUi.actionBtn(ctx, "全部文件", accent = false, fill = true) {
                MadeFilesActivity.open(this, BillMakeCopy.TITLE, downloads)
            })
        }
        (previewHost.parent as? LinearLayout)?.removeView(previewHost)
        // previewHost is detached from its old parent first, because a View can have only one
        // parent; that keeps the last preview at the page end across renders.
        contentRoot.addView(previewHost)
    }

    /** 地区整组开关、搜公司、一键只出某种单子，再逐家勾。 */
    private fun renderPlan() {
        val ctx = this
        contentRoot.addView(SoftUi.sectionLabel(ctx, "地区"))
        val regionChips = SoftUi.wrapChips(ctx)
        for (r in regions) {
            // A region chip is on when regionOn says so; tapping toggles that region in picks and
            // redraws.
            SoftUi.addWrapChip(regionChips, SoftUi.chip(ctx, "${r.name} · ${r.companies}家", BillMakeCopy.regionOn(groups, picks, r.name)) {
                BillMakeCopy.toggleRegion(groups, picks, r.name)
                render()
            })
        }
        contentRoot.addView(regionChips)
        val presets = SoftUi.oneLineChips(ctx)
        for ((label, kinds) in PRESETS) {
            SoftUi.addOneLineChip(presets, SoftUi.chip(ctx, label, false) {
                // A preset replaces picks entirely with a new map built from groups and its kinds.
                picks = BillMakeCopy.applyPreset(groups, kinds)
                render()
            })
        }
        contentRoot.addView(presets)
        // The first callback only stores the text; the second also redraws with it.
        contentRoot.addView(SoftUi.searchBar(ctx, "搜公司或地区", query, { text, _ -> query = text }) {
            query = it
            render()
        }.first)
        if (query.isNotBlank()) {
            contentRoot.addView(SoftUi.actionBtn(ctx, "只做搜到的", accent = false, fill = true) {
                // Replaces picks with only what the current search shows.
                picks = BillMakeCopy.pickVisibleOnly(groups, query)
                render()
            })
        }
        contentRoot.addView(SoftUi.sectionLabel(ctx, "已勾 ${BillMakeCopy.pickedCount(picks)} 家"))
        for (g in BillMakeCopy.visibleGroups(groups, query)) {
            // Groups without rows are not drawn.
            if (g.rows <= 0) continue
            val sub = BillMakeCopy.groupSub(g)
            contentRoot.addView(SoftUi.sectionLabel(ctx, "${g.region} · ${BillMakeCopy.groupTitle(g)}" + if (sub.isBlank()) "" else " · $sub"))
            val kinds = SoftUi.wrapChips(ctx)
            for (k in g.kinds) {
                // A kind chip is on only when that group's set contains it; a group with no entry
                // shows every chip off.
                SoftUi.addWrapChip(kinds, SoftUi.chip(ctx, BillMakeCopy.kindLabel(k), picks[g.id]?.contains(k) == true) {
                    BillMakeCopy.toggleKind(picks, g.id, k)
                    render()
                })
            }
            contentRoot.addView(kinds)
        }
    }

    private fun renderTemplates() {
        if (templates.isEmpty()) return
        val ctx = this
        contentRoot.addView(SoftUi.sectionLabel(ctx, "模板"))
        for (t in templates) {
            val id = t.optString("id")
            val name = t.optString("name").ifBlank { t.optString("file_name") }
            val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            // Tapping the name selects the template and the button deletes it; both go through
            // templateCall.
            row.addView(SoftUi.chip(ctx, name, id == templateId) { templateCall(id, false) })
            row.addView(SoftUi.compactBtn(ctx, "删除") { templateCall(id, true) })
            contentRoot.addView(row)
        }
    }

    private fun ensureJob() {
        setBanner("加载中")
        lifecycleScope.launch {
            val r = billMakeCreate(this@BillMakeActivity)
            // A null reply or a missing ok counts as failure; the hint then shows through summary,
            // because jobId stays blank.
            if (r == null || !r.optBoolean("ok", false)) {
                setBanner("电脑暂未连通")
                hint = "请确认助手已配对这台电脑。"
                render()
                return@launch
            }
            jobId = r.optString("job_id")
            // Templates load only after a job exists.
            loadTemplates()
            setBanner("已就绪")
            render()
        }
    }

    private suspend fun loadTemplates() {
        val r = billMakeTemplates(this)
        // A failed template reply keeps the previous list.
        if (r.optBoolean("ok", false)) {
            val arr = r.optJSONArray("items") ?: JSONArray()
            templates = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        }
    }

    /** 选用或删除一个模板，回话的 hint 优先。 */
    private fun templateCall(id: String, delete: Boolean) {
        lifecycleScope.launch {
            val r = if (delete) billMakeTemplateDelete(this@BillMakeActivity, id) else billMakeTemplateSelect(this@BillMakeActivity, id)
            val ok = r.optBoolean("ok", false)
            val done = if (delete) "模板已删除" else "已选用这份模板"
            Toast.makeText(this@BillMakeActivity, r.optString("hint").ifBlank { if (ok) done else "没办成" }, Toast.LENGTH_SHORT).show()
            if (ok) {
                // Deleting the selected template clears the selection; on failure nothing local
                // changes, but the page still redraws.
                if (delete && templateId == id) templateId = ""
                if (!delete) templateId = id
                loadTemplates()
            }
            render()
        }
    }

    /** 上传总表；回来的 plan 给出地区和公司，勾选按默认重来。 */
    private fun upload(uri: Uri) {
        val name = displayName(uri)
        // Only names BillMakeCopy accepts as spreadsheets go on; others are rejected before any
        // bytes are read.
        if (!BillMakeCopy.isSpreadsheetName(name)) {
            Toast.makeText(this, "请选 xlsx：$name", Toast.LENGTH_SHORT).show()
            return
        }
        if (jobId.isBlank()) {
            Toast.makeText(this, "请先等电脑就绪", Toast.LENGTH_SHORT).show()
            return
        }
        setBanner("正在上传并分析…")
        lifecycleScope.launch {
            // The whole file is read into memory on the IO dispatcher; an unreadable URI gives
            // null and counts as a failed upload.
            val bytes = withContext(Dispatchers.IO) { contentResolver.openInputStream(uri)?.use { it.readBytes() } }
            val r = if (bytes == null) null else ApiClient.postWorkspaceParts(
                this@BillMakeActivity, UPLOAD, listOf(Triple("file", name, bytes)), mapOf("job_id" to jobId),
            )
            if (r?.optBoolean("ok", false) != true) {
                setBanner("上传失败")
                Toast.makeText(this@BillMakeActivity, r?.optString("hint").orEmpty().ifBlank { "上传失败" }, Toast.LENGTH_SHORT).show()
                return@launch
            }
            masterName = name
            // The reply may carry a different job id; otherwise the current one is kept.
            jobId = r.optString("job_id").ifBlank { jobId }
            val plan = r.optJSONObject("plan")
            groups = BillMakeCopy.parseGroups(plan)
            regions = BillMakeCopy.parseRegions(plan)
            // A new plan replaces any earlier picks with the defaults.
            picks = BillMakeCopy.defaultPicks(groups)
            setBanner("已分析")
            render()
        }
    }

    private fun run() {
        // A run already in progress blocks another start.
        if (status == "running") return
        when {
            // Returning the toast's Unit ends run right after showing the message.
            jobId.isBlank() -> return Toast.makeText(this, "请先等电脑就绪", Toast.LENGTH_SHORT).show()
            masterName.isBlank() -> return Toast.makeText(this, "请先上传总表", Toast.LENGTH_SHORT).show()
            // Picks are required only when the plan has groups; without groups run sends null
            // selections.
            groups.isNotEmpty() && BillMakeCopy.pickedCount(picks) == 0 ->
                return Toast.makeText(this, "请先勾要做的公司", Toast.LENGTH_SHORT).show()
        }
        setBanner("正在生成…")
        lifecycleScope.launch {
            val selections = if (groups.isEmpty()) null else BillMakeCopy.selectionsArray(picks)
            val r = billMakeRun(jobId, "", null, selections, remark.trim(), this@BillMakeActivity)
            if (!r.optBoolean("ok", false)) {
                setBanner("开始失败")
                Toast.makeText(this@BillMakeActivity, r.optString("hint").ifBlank { "开始失败" }, Toast.LENGTH_SHORT).show()
                return@launch
            }
            applyStatus(r)
            render()
            // Removing any queued tick first keeps a single poll chain even if run is pressed
            // again.
            poller.removeCallbacks(pollTick)
            poller.postDelayed(pollTick, 2000L)
        }
    }

    private fun refreshStatus(thenPoll: Boolean) {
        if (jobId.isBlank()) {
            PullRefresh.stop(binding.contentRefresh)
            return
        }
        lifecycleScope.launch {
            try {
                val r = billMakeStatus(this@BillMakeActivity, jobId)
                if (!r.optBoolean("ok", false)) {
                    // A failed status reply keeps polling only if the last known status is still
                    // running.
                    if (thenPoll && status == "running") poller.postDelayed(pollTick, 2000L)
                    return@launch
                }
                applyStatus(r)
                setBanner(
                    when (status) {
                        "running" -> "正在生成…"
                        "done" -> "已生成，可预览保存"
                        "error" -> hint.ifBlank { "生成失败" }
                        else -> "已就绪"
                    },
                )
                render()
                // The chain ends as soon as status leaves running, for example on done or error.
                if (thenPoll && status == "running") poller.postDelayed(pollTick, 2000L)
            } finally {
                PullRefresh.stop(binding.contentRefresh)
            }
        }
    }

    /** 做好的单子取自 downloads；没有 name 或 url 的不算。 */
    private fun applyStatus(r: JSONObject) {
        // Blank fields in the reply keep the previous values.
        jobId = r.optString("job_id").ifBlank { jobId }
        status = r.optString("status").ifBlank { status }
        hint = r.optString("hint").ifBlank { hint }
        // Without a downloads array, the file list and sheets stay as they were.
        val arr = r.optJSONArray("downloads") ?: return
        // downloads holds only the entries keepOpenable returns, and sheets below are built from
        // that filtered list.
        downloads = MadeFilesActivity.keepOpenable(arr)
        // Labels are looked up by name in the raw reply, falling back to the kind label; with
        // duplicate names the last entry wins.
        val labels = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .associate { it.optString("name") to it.optString("label").ifBlank { BillMakeCopy.kindLabel(it.optString("kind")) } }
        sheets = (0 until downloads.length()).map { i ->
            val name = downloads.optJSONObject(i).optString("name")
            Sheet(labels[name].orEmpty(), name)
        }
    }

    private fun summary(): String {
        // Before any known status, the hint shows only when there is no job, which is the
        // connection-failure case.
        if (status != "done" && status != "error" && status != "running") return hint.takeIf { jobId.isBlank() }.orEmpty()
        val names = sheets.joinToString("\n") { BillResultSummaryLabel(it) }
        // Hint and sheet names are joined with a blank line between them, dropping whichever is
        // empty.
        return listOf(hint, names).filter { it.isNotBlank() }.joinToString("\n\n")
    }

    private fun preview(s: Sheet) {
        setBanner("正在打开…")
        lifecycleScope.launch {
            val r = billMakePreview(this@BillMakeActivity, jobId, s.name)
            // r may be null; the banner then reads 预览失败.
            TemplateSheetUi.paint(this@BillMakeActivity, previewHost, r, BillResultSummaryLabel(s).toString())
            setBanner(if (r?.optBoolean("ok", false) == true) "已打开" else "预览失败")
        }
    }

    /** 有整包时只取整包，否则取全部；存进下载目录，share 时再交给微信。 */
    private fun keep(share: Boolean) {
        val all = (0 until downloads.length()).mapNotNull { downloads.optJSONObject(it) }
        // Downloads a.xlsx, b.xlsx and all.zip save only all.zip; with no zip, both xlsx files are
        // saved.
        val pick = all.filter { BillMakeCopy.isZipName(it.optString("name")) }.ifEmpty { all }
        setBanner("正在下载到手机…")
        lifecycleScope.launch {
            val got = mutableListOf<Pair<String, ByteArray>>()
            var how = ""
            for (f in pick) {
                // A failed download is skipped, and the rest still save.
                val bytes = ApiClient.downloadPvAgentFile(this@BillMakeActivity, f.optString("url")) ?: continue
                // how keeps the message of the last save unless sharing replaces it.
                how = WeChatShare.saveToDownloads(this@BillMakeActivity, f.optString("name"), bytes)
                got.add(f.optString("name") to bytes)
            }
            if (got.isEmpty()) {
                setBanner("下载失败")
                return@launch
            }
            setBanner("已保存 ${got.size} 份到手机")
            // One file is sent with its own MIME from downloadMime; several go together under
            // BillMakeCopy.MIME.
            if (share) how = if (got.size == 1) {
                WeChatShare.sendBytes(this@BillMakeActivity, got[0].first, got[0].second, BillMakeCopy.downloadMime(got[0].first))
            } else {
                WeChatShare.sendManyBytes(this@BillMakeActivity, got, BillMakeCopy.MIME)
            }
            Toast.makeText(this@BillMakeActivity, how, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Provider name, else the last path segment, else 总表.xlsx.
     */
    private fun displayName(uri: Uri): String = uriDisplayName(uri) ?: uri.lastPathSegment ?: "总表.xlsx"

    companion object {
        const val EXTRA_PATH = "feature_path"
        const val EXTRA_TITLE = "feature_title"
        private const val UPLOAD = "/api/agent/workspace/automation/bill-make/upload"
        /**
         * Each preset pairs a chip label with the kinds applyPreset should pick.
         */
        private val PRESETS = listOf(
            "两种都出" to listOf("bill", "settle"),
            "只出对账单" to listOf("bill"),
            "只出结算单" to listOf("settle"),
        )
    }
}
