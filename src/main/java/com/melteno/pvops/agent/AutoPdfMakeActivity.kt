/*
 * Drives PDF making against a paired PC: the user picks content URIs, ensureJob uploads them once
 * into a server job, and recognize, preview and make all act on that jobId, with make optionally
 * downloading every output to the phone. The tab field decides which page render draws (file tabs,
 * history, or save-location prefs with a PC folder browser), and load fetches the prefs plus
 * whatever that tab needs. render rebuilds the whole content area from fields on each call, so any
 * state meant to survive must live in a field. User actions go through runJob, which lets only one
 * run at a time and re-renders when it ends.
 */
package com.melteno.pvops.agent

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.melteno.pvops.agent.databinding.ActivityAutoPdfMakeBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * 自动PDF制作：选文件/照片/zip → 上传 → 识别户名 → 预览命名 → 电脑生成 → 下载到手机；
 * 历史成稿与任务、电脑目录浏览与导入、保存位置与命名模板、灾情材料扫描。
 */
class AutoPdfMakeActivity : ScaledActivity() {
    private lateinit var b: ActivityAutoPdfMakeBinding

    /**
     * Current page; TAB_HUB is folded into TAB_ONE in onCreate, and setTab hands TAB_SMART to
     * AutoPdfSmartActivity instead of storing it.
     */
    internal var tab = AutoPdfCopy.TAB_ONE
    /**
     * PC export folder and naming rule, loaded by loadPrefs and written back by savePlace and
     * pickTemplate.
     */
    internal var exportDir = ""
    internal var namingRule = ""
    /**
     * Null when the browse reply's parent is null or absent, since isNull is true for both.
     */
    internal var browseParent: String? = null
    /**
     * The save-folder field from the latest renderPrefs, kept so savePlace can read what was
     * typed.
     */
    internal var dirInput: EditText? = null
    private var browsePath = ""
    /**
     * Null means the folder list was never fetched; load uses that to fetch it only once on the
     * prefs tab.
     */
    private var browseItems: JSONArray? = null

    /**
     * URIs chosen on this page, appended on every pick until cleared or until an import replaces
     * the job.
     */
    private val picked = mutableListOf<Uri>()
    /**
     * Snapshot of picked at the last successful upload; ensureJob compares the two to decide
     * whether to upload again.
     */
    private var uploaded = emptyList<Uri>()
    internal var jobId = ""
    /**
     * Whether OCR already ran for the current job; sent with the next recognize call and reset
     * when a new job is uploaded.
     */
    private var recognized = false
    private var previewItems: JSONArray? = null
    /**
     * One field per previewed item, rebuilt by renderPreview in item order.
     */
    private val previewInputs = mutableListOf<EditText>()
    /**
     * Name and download URL of each PDF from the last make.
     */
    private var outputs = emptyList<Pair<String, String>>()
    private var history: JSONArray? = null
    private var jobs: JSONArray? = null
    private var disasterInput: EditText? = null
    /**
     * True while a runJob block runs; further actions are dropped, not queued.
     */
    internal var busy = false

    /**
     * Multiple-content picker shared by the photo and file buttons; only the MIME type passed to
     * launch differs. A cancelled or empty pick leaves the selection unchanged.
     */
    private val pick = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNullOrEmpty()) return@registerForActivityResult
        picked.addAll(uris)
        render()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityAutoPdfMakeBinding.inflate(layoutInflater)
        setContentView(b.root)
        // The router already turns "hub" into "one"; a bare path gets the same treatment here.
        tab = intent.getStringExtra("pdf_tab").orEmpty()
            .ifBlank { AutoPdfCopy.tabFromPath(intent.getStringExtra("pdf_path")) }
        if (tab == AutoPdfCopy.TAB_HUB) tab = AutoPdfCopy.TAB_ONE
        b.btnBack.setOnClickListener { finish() }
        b.pageOverflow.visibility = View.GONE
        b.contentScroll.visibility = View.VISIBLE
        b.aiInput.hint = "备注户名，如 张三户"
        b.btnSendAi.contentDescription = AutoPdfCopy.MAKE
        // The send button makes the PDFs and saves them, the same as the accent make button.
        b.btnSendAi.setOnClickListener { make(save = true) }
        PullRefresh.attach(b.contentRefresh) { load() }
        render()
        load()
    }

    private fun setBanner(msg: String) = ReadyCorner.applyTo(b.pageReady, msg)

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /** 结果记一行，留在页面下方。 */
    private fun log(line: String) {
        b.chatLog.addView(SoftUi.makeSelectable(SoftUi.resultBox(this).apply { text = line }))
        b.chatScroll.post { b.chatScroll.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * Tabs for which render shows the composer bar.
     */
    private fun fileTab() = tab == AutoPdfCopy.TAB_ONE || tab == AutoPdfCopy.TAB_PHOTOS || tab == AutoPdfCopy.TAB_ZIP

    private fun setTab(next: String) {
        // Smart PDF lives in its own activity, so tab stays as it was and nothing reloads here.
        if (next == AutoPdfCopy.TAB_SMART) {
            startActivity(Intent(this, AutoPdfSmartActivity::class.java).putExtra("pdf_path", "/automation/pdf/smart"))
            return
        }
        tab = next
        render()
        load()
    }

    /** 进页或下拉：先读保存位置与命名，再读本页签的数据。 */
    private fun load() {
        lifecycleScope.launch {
            try {
                loadPrefs()
                if (tab == AutoPdfCopy.TAB_HISTORY) loadHistory()
                if (tab == AutoPdfCopy.TAB_PREFS && browseItems == null) loadBrowse(browsePath)
                render()
            } finally {
                PullRefresh.stop(b.contentRefresh)
            }
        }
    }

    private suspend fun loadPrefs() {
        val p = ApiClient.pdfPrefsGet(this)
        // A reply without ok counts as success here; only an explicit false shows the offline
        // banner and keeps the old values.
        if (!p.optBoolean("ok", true)) {
            setBanner("电脑未连通")
            return
        }
        exportDir = p.optString("export_dir")
        namingRule = p.optString("naming_rule")
        // A PC that has no PDF prefs yet may still hold the toolbox's shared export prefs.
        if (exportDir.isBlank() || namingRule.isBlank()) {
            val shared = ApiClient.getBatchPdfPrefs(this)
            exportDir = exportDir.ifBlank { shared.optString("export_dir") }
            // The shared prefs store the rule under naming, not naming_rule.
            namingRule = namingRule.ifBlank { shared.optString("naming") }
        }
        setBanner("已就绪")
    }

    private suspend fun loadHistory() {
        // Both lists are fetched before either is checked; only the history reply's ok decides
        // failure, and a jobs reply without items becomes an empty list.
        val h = ApiClient.pdfHistory(this, 50)
        val j = ApiClient.pdfJobs(this, 20)
        if (!h.optBoolean("ok", true)) {
            setBanner("刷新失败")
            return
        }
        history = h.optJSONArray("items") ?: JSONArray()
        jobs = j.optJSONArray("items") ?: JSONArray()
        setBanner("已就绪 · ${history?.length() ?: 0} 份成稿")
    }

    /**
     * Runs outside runJob, so browsing still works while another action holds busy.
     */
    internal fun loadBrowse(path: String) {
        setBanner("加载中")
        lifecycleScope.launch {
            val data = ApiClient.pdfBrowse(this@AutoPdfMakeActivity, path)
            if (!data.optBoolean("ok", true)) {
                setBanner("浏览失败")
                toast(data.optString("hint").ifBlank { "电脑未连通" })
                return@launch
            }
            // The reply's path wins; the requested path is only a fallback when the reply has
            // none.
            browsePath = data.optString("path", path)
            browseParent = if (data.isNull("parent")) null else data.optString("parent")
            browseItems = data.optJSONArray("items") ?: JSONArray()
            setBanner("已就绪 · 电脑目录")
            render()
        }
    }

    /** 本次所选文件还没上传时先上传；没有可传的文件也没有任务时拒绝。 */
    private suspend fun ensureJob(): Boolean {
        // Reuse the job when one exists and either nothing new is picked (as after an import) or
        // picked equals the uploaded snapshot element by element. With [a, b] uploaded, picking c
        // makes picked [a, b, c], the lists differ, and all three files are uploaded again as a
        // new job.
        if (jobId.isNotBlank() && (picked.isEmpty() || uploaded == picked)) return true
        setBanner("正在上传…")
        // TAB_ONE uploads into folder upload; the photo and zip tabs use their tab value as the
        // folder name.
        val folder = if (tab == AutoPdfCopy.TAB_ONE) "upload" else tab
        // The composer text goes along with the upload as its label.
        val label = b.aiInput.text?.toString()?.trim().orEmpty()
        val r = ApiClient.pdfUploadUris(this, picked.toList(), folder, label)
        if (r == null) {
            // A null reply with nothing picked is reported as no material chosen rather than as an
            // upload failure.
            setBanner(if (picked.isEmpty()) "待选择" else "上传失败")
            toast(if (picked.isEmpty()) "请先导入材料" else "上传失败")
            return false
        }
        if (r.optString("job_id").isBlank()) {
            setBanner("上传失败")
            toast(r.optString("hint").ifBlank { "上传失败" })
            return false
        }
        // A new job makes the earlier OCR state, preview and outputs stale, so they are cleared
        // below.
        jobId = r.optString("job_id")
        uploaded = picked.toList()
        recognized = false
        previewItems = null
        outputs = emptyList()
        log("已上传 ${picked.size} 个文件")
        return jobId.isNotBlank()
    }

    /** 回复不成功时记下原因，返回 true。 */
    private fun failed(r: JSONObject, what: String): Boolean {
        // Unlike loadPrefs, a missing ok counts as failure here, because optBoolean defaults to
        // false.
        if (r.optBoolean("ok")) return false
        setBanner(what)
        log(r.optString("hint").ifBlank { what })
        return true
    }

    /** 同一时刻只跑一件事。 */
    private fun runJob(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        lifecycleScope.launch {
            try {
                block()
            } finally {
                // busy is cleared and the page redrawn even when the block throws.
                busy = false
                render()
            }
        }
    }

    private fun recognize() = runJob {
        if (!ensureJob()) return@runJob
        setBanner("正在识别户名…")
        // recognized tells the PC whether this job was already recognized once.
        val r = ApiClient.pdfOcr(this, jobId, recognized)
        if (failed(r, "识别失败")) return@runJob
        recognized = true
        // A reply without items keeps the previous preview.
        previewItems = r.optJSONArray("items") ?: previewItems
        setBanner("已就绪 · 已识别")
        previewItems?.let { arr -> for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { log(AutoPdfCopy.previewLine(it)) } }
    }

    private fun preview() = runJob {
        if (!ensureJob()) return@runJob
        val r = ApiClient.pdfPreview(this, jobId)
        if (failed(r, "预览失败")) return@runJob
        previewItems = r.optJSONArray("items") ?: JSONArray()
        setBanner("已就绪 · 预览 ${previewItems?.length() ?: 0} 份")
    }

    /** 把改过的文件名写回预览项，交给电脑记住。 */
    private fun savePreviewNames() = runJob {
        val items = previewItems ?: return@runJob
        // Input i writes into item i; a blank field leaves that item's export_name as it was.
        previewInputs.forEachIndexed { i, input ->
            val name = input.text?.toString()?.trim().orEmpty()
            if (name.isNotBlank()) items.optJSONObject(i)?.put("export_name", AutoPdfCopy.smartDownloadName(name))
        }
        // Sends the whole items array, unedited entries included, under the current jobId.
        val r = ApiClient.pdfPreviewSave(this, jobId, items)
        toast(if (r.optBoolean("ok")) "已保存命名" else "没保存上")
    }

    /** 电脑生成 PDF；[save] 时随后全部下载到手机。 */
    private fun make(save: Boolean) = runJob {
        if (!ensureJob()) return@runJob
        setBanner("电脑正在生成…")
        val r = ApiClient.pdfRender(this, jobId, exportDir)
        if (failed(r, "生成失败")) return@runJob
        outputs = PdfPhoneSave.urlsFromExport(r)
        val arr = r.optJSONArray("outputs")
        if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let {
            log(AutoPdfCopy.resultLine(it.optString("filename"), it.optInt("pages")))
        }
        setBanner("已生成，可下载")
        // Downloads run one after another inside the same job, so busy stays set until the last
        // file is saved or has failed.
        if (save) for ((name, url) in outputs) saveToPhone(name, url)
    }

    /** 下载一份 PDF 存到手机下载目录。 */
    private suspend fun saveToPhone(name: String, url: String) {
        setBanner("正在下载到手机…")
        // The download runs on the IO dispatcher; a null result means it failed and nothing is
        // saved.
        val bytes = withContext(Dispatchers.IO) { ApiClient.downloadPvAgentFile(this@AutoPdfMakeActivity, url) }
        if (bytes == null) {
            setBanner("下载失败")
            toast("下载失败")
            return
        }
        // where is the text shown to the user; uri is what the open button later opens.
        val (where, uri) = PdfPhoneSave.saveOrFallback(this, name, bytes)
        setBanner("已保存到手机")
        log("已保存到手机：$where")
        b.chatLog.addView(SoftUi.compactBtn(this, "打开 ${AutoPdfCopy.smartDownloadName(name)}") { PdfPhoneSave.open(this, uri) })
    }

    private fun openRow(row: JSONObject) = runJob {
        val url = AutoPdfCopy.resolveFileUrl(row)
        val name = AutoPdfCopy.smartDownloadName(row.optString("filename"))
        val bytes = withContext(Dispatchers.IO) { ApiClient.downloadPvAgentFile(this@AutoPdfMakeActivity, url) }
        if (bytes == null) toast("下载失败") else WeChatShare.openView(this, name, bytes)
    }

    private fun deleteRow(row: JSONObject) {
        // Both delete buttons share this action; deletePc true also asks the PC to remove its
        // copy. History then reloads, and runJob redraws it.
        val go = { deletePc: Boolean ->
            runJob {
                val r = ApiClient.pdfDelete(this, row.optString("job_id"), row.optString("filename"), deletePc)
                toast(if (r.optBoolean("ok")) "已删除" else r.optString("hint").ifBlank { "删除失败" })
                loadHistory()
            }
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("删除 ${AutoPdfCopy.smartDownloadName(row.optString("filename"))}？")
            .setPositiveButton("删除") { _, _ -> go(false) }
            .setNeutralButton("连电脑上的一起删") { _, _ -> go(true) }
            .setNegativeButton("取消", null)
            .create()
        SoftUi.showChoices(dialog)
    }

    private fun importPc(path: String) = runJob {
        setBanner("正在从电脑导入…")
        val r = ApiClient.pdfImportPc(this, path)
        if (failed(r, "导入失败")) return@runJob
        // The imported job replaces the uploaded one; clearing picked and uploaded lets ensureJob
        // reuse this jobId instead of uploading.
        jobId = r.optString("job_id")
        picked.clear()
        uploaded = emptyList()
        previewItems = null
        outputs = emptyList()
        log("已从电脑导入：$path")
        // Changing tab directly rather than through setTab skips load; runJob's final render shows
        // the file page.
        tab = AutoPdfCopy.TAB_ONE
        setBanner("已导入，可预览或生成")
    }

    private fun scanDisaster() = runJob {
        val disasterLabel = disasterInput?.text?.toString()?.trim().orEmpty()
        if (disasterLabel.isBlank()) {
            toast("先填灾情标签")
            return@runJob
        }
        setBanner("正在扫描灾情材料…")
        val r = ApiClient.pdfScanDisaster(this, disasterLabel)
        setBanner(if (r.optBoolean("ok")) "已就绪" else "扫描失败")
        log(r.optString("hint").ifBlank { if (r.optBoolean("ok")) "已扫描" else "扫描失败" })
    }

    private fun savePlace() = runJob {
        exportDir = dirInput?.text?.toString()?.trim().orEmpty()
        val r = ApiClient.pdfPrefsSet(this, exportDir, namingRule)
        // The toolbox keeps its own copy of the export folder; keep both on the same place.
        setBatchPdfPrefs(this, exportDir, namingRule)
        // The toast reflects only the PC prefs reply.
        toast(if (r.optBoolean("ok")) "已保存电脑路径" else "保存失败")
    }

    private fun pickTemplate() {
        val labels = AutoPdfCopy.TEMPLATES.map { it.second }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(AutoPdfCopy.PICK_TEMPLATE)
            .setItems(labels) { _, which ->
                namingRule = AutoPdfCopy.TEMPLATES[which].first
                lifecycleScope.launch { saveTemplateChoice(labels, which) }
            }
            .show()
    }

    /**
     * Display name from the content provider, else the URI's last path segment, else an empty
     * string.
     */
    private fun displayName(uri: Uri): String =
        contentResolver.query(uri, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (c.moveToFirst() && idx >= 0) c.getString(idx) else null
        } ?: uri.lastPathSegment.orEmpty()

    internal fun render() {
        b.pageTitle.text = AutoPdfCopy.titleFor(tab)
        title = AutoPdfCopy.titleFor(tab)
        b.pdfComposer.visibility = if (fileTab()) View.VISIBLE else View.GONE
        renderTabs()
        val root = b.contentRoot
        // Everything below the banner is rebuilt from fields on every call.
        root.removeAllViews()
        root.addView(SoftUi.banner(this).apply { text = AutoPdfCopy.subtitleFor(tab) })
        when (tab) {
            AutoPdfCopy.TAB_HISTORY -> renderHistory(root)
            AutoPdfCopy.TAB_PREFS -> renderPrefs(root)
            else -> renderFiles(root)
        }
    }

    private fun renderTabs() {
        val row = b.suggestRow
        row.removeAllViews()
        listOf(
            AutoPdfCopy.TAB_ONE to "自动PDF", AutoPdfCopy.TAB_PHOTOS to "图片", AutoPdfCopy.TAB_ZIP to "文件/zip",
            AutoPdfCopy.TAB_HISTORY to "历史", AutoPdfCopy.TAB_PREFS to "保存位置", AutoPdfCopy.TAB_SMART to "智能PDF",
        ).forEach { (t, label) -> SoftUi.addOneLineChip(row, SoftUi.chip(this, label, t == tab) { setTab(t) }) }
    }

    private fun renderFiles(root: LinearLayout) {
        root.addView(SoftUi.resultBox(this).apply { text = AutoPdfCopy.DEFAULT_HINT })
        val pickers = SoftUi.wrapChips(this)
        // Which pickers a tab offers comes from AutoPdfCopy; both feed the same pick launcher.
        if (AutoPdfCopy.offersPhotoPick(tab)) SoftUi.addWrapChip(pickers, SoftUi.compactBtn(this, AutoPdfCopy.PICK_PHOTOS) { pick.launch(AutoPdfCopy.PHOTO_MIME) })
        if (AutoPdfCopy.offersFilePick(tab)) SoftUi.addWrapChip(pickers, SoftUi.compactBtn(this, AutoPdfCopy.PICK_FILES) { pick.launch(AutoPdfCopy.FILE_MIME) })
        root.addView(pickers)
        // Selected files are listed in place of the current job id whenever any are picked.
        if (picked.isNotEmpty()) {
            root.addView(SoftUi.resultBox(this).apply { text = picked.joinToString("\n") { displayName(it) } })
            root.addView(SoftUi.smallBtn(this, "清空所选") { picked.clear(); render() })
        } else if (jobId.isNotBlank()) {
            root.addView(SoftUi.resultBox(this).apply { text = "当前任务 $jobId" })
        }
        val acts = SoftUi.wrapChips(this)
        SoftUi.addWrapChip(acts, SoftUi.compactBtn(this, AutoPdfCopy.RECOGNIZE) { recognize() })
        SoftUi.addWrapChip(acts, SoftUi.compactBtn(this, AutoPdfCopy.PREVIEW) { preview() })
        SoftUi.addWrapChip(acts, SoftUi.compactBtn(this, AutoPdfCopy.MAKE, accent = true) { make(save = true) })
        root.addView(acts)
        renderPreview(root)
        if (outputs.isNotEmpty()) {
            root.addView(SoftUi.sectionLabel(this, "已生成"))
            for ((name, url) in outputs) {
                // Each output saves through runJob, so a tap is ignored while another action runs.
                root.addView(SoftUi.twoCol(this, TextView(this).apply { text = name },
                    SoftUi.compactBtn(this, AutoPdfCopy.SAVE_PHONE) { runJob { saveToPhone(name, url) } }))
            }
        }
        if (tab == AutoPdfCopy.TAB_ONE) {
            root.addView(SoftUi.sectionLabel(this, "灾情材料"))
            // Copies the text from the previous field before replacing it, so a typed label
            // survives a re-render.
            val label = SoftUi.insetField(this, "灾情标签，如 台风").apply { setText(disasterInput?.text) }
            disasterInput = label
            root.addView(label)
            root.addView(SoftUi.actionBtn(this, "扫描灾情材料") { scanDisaster() })
        }
    }

    private fun renderPreview(root: LinearLayout) {
        // Cleared even when there is nothing to preview, so fields from an earlier render are
        // dropped.
        previewInputs.clear()
        val items = previewItems ?: return
        root.addView(SoftUi.sectionLabel(this, "预览·智能命名"))
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            root.addView(TextView(this).apply { text = AutoPdfCopy.previewLine(item) })
            // The field shows export_name, else suggested_name, else smart_name, passed through
            // smartDownloadName.
            val name = item.optString("export_name").ifBlank { item.optString("suggested_name") }.ifBlank { item.optString("smart_name") }
            val input = SoftUi.insetField(this, "文件名").apply { setText(AutoPdfCopy.smartDownloadName(name)) }
            previewInputs.add(input)
            root.addView(input)
        }
        if (items.length() > 0) root.addView(SoftUi.actionBtn(this, "保存命名") { savePreviewNames() })
    }

    private fun renderHistory(root: LinearLayout) {
        val rows = history ?: JSONArray()
        root.addView(SoftUi.sectionLabel(this, "历史成稿"))
        if (rows.length() == 0) root.addView(SoftUi.resultBox(this).apply { text = "还没有成稿" })
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            root.addView(TextView(this).apply {
                text = AutoPdfCopy.resultLine(row.optString("filename"), row.optInt("pages")) + " · " + row.optString("created_at")
            })
            val acts = SoftUi.wrapChips(this)
            SoftUi.addWrapChip(acts, SoftUi.compactBtn(this, AutoPdfCopy.PREVIEW) { openRow(row) })
            // Prefers the row's download_url and falls back to the URL resolved from the row.
            SoftUi.addWrapChip(acts, SoftUi.compactBtn(this, AutoPdfCopy.DOWNLOAD) {
                runJob { saveToPhone(row.optString("filename"), row.optString("download_url").ifBlank { AutoPdfCopy.resolveFileUrl(row) }) }
            })
            SoftUi.addWrapChip(acts, SoftUi.compactBtn(this, "删除") { deleteRow(row) })
            root.addView(acts)
        }
        // Without a jobs list the recent-jobs section is skipped; an empty list shows 没有任务.
        val list = jobs ?: return
        root.addView(SoftUi.sectionLabel(this, "最近任务"))
        root.addView(SoftUi.resultBox(this).apply {
            text = (0 until list.length()).mapNotNull { list.optJSONObject(it) }.joinToString("\n") {
                "${it.optString("job_id")} · ${it.optString("status")} · ${it.optString("hint")}"
            }.ifBlank { "没有任务" }
        })
    }

    private fun renderPrefs(root: LinearLayout) {
        root.addView(SoftUi.sectionLabel(this, AutoPdfCopy.SAVE_PLACE))
        // The field starts from exportDir on every render.
        val input = SoftUi.insetField(this, "电脑上的保存目录").apply { setText(exportDir) }
        dirInput = input
        root.addView(input)
        root.addView(SoftUi.actionBtn(this, "保存", accent = true) { savePlace() })
        root.addView(SoftUi.sectionLabel(this, "命名模板"))
        root.addView(SoftUi.actionBtn(this, "${AutoPdfCopy.PICK_TEMPLATE}：${AutoPdfCopy.templateLabel(namingRule)}") { pickTemplate() })
        root.addView(SoftUi.sectionLabel(this, "电脑目录 ${browsePath.ifBlank { "" }}"))
        val acts = SoftUi.wrapChips(this)
        // Path-dependent actions appear only after a folder has been loaded.
        if (browsePath.isNotBlank()) SoftUi.addWrapChip(acts, SoftUi.compactBtn(this, "上一级") { BrowseParentAction(this).invoke() })
        if (browsePath.isNotBlank()) SoftUi.addWrapChip(acts, SoftUi.compactBtn(this, "设为保存位置") { SetDirInputAction(this, browsePath).invoke() })
        if (browsePath.isNotBlank()) SoftUi.addWrapChip(acts, SoftUi.compactBtn(this, "导入这个目录", accent = true) { importPc(browsePath) })
        // Refresh reloads the current path, which is the empty string before any folder has been
        // loaded.
        SoftUi.addWrapChip(acts, SoftUi.compactBtn(this, "刷新目录") { loadBrowse(browsePath) })
        root.addView(acts)
        val items = browseItems ?: return
        for (i in 0 until items.length()) {
            val row = items.optJSONObject(i) ?: continue
            val isDir = row.optBoolean("is_dir")
            root.addView(TextView(this).apply {
                // Rows are marked folder or file by is_dir; a click hands both the flag and the
                // row's path to LoadDirAction.
                text = (if (isDir) "📁 " else "📄 ") + row.optString("name")
                minHeight = SoftUi.dp(this@AutoPdfMakeActivity, 40)
                setOnClickListener { LoadDirAction(isDir, this@AutoPdfMakeActivity, row.optString("path")).invoke() }
            })
        }
    }
}
