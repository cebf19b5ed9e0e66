/*
 * Files picked in the app go up to the PC, and the app keeps the job ids the PC hands back.
 * onPicked checks the file type and routes each pick by the role stored in pendingPick to an
 * upload method, and the uploads record those job ids. Each page's start button needs its job id,
 * or pasted text, before it runs. Quick, master and seq runs go through startJob, smart fill polls
 * on a main-thread Handler every 2 seconds, and four-cap stats wait in waitSike. Every result ends
 * in showFilled, which clears busy, fills filledFiles and resultBox and redraws, so the save,
 * share and result buttons then appear on every task page.
 */
package com.melteno.pvops.agent

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.melteno.pvops.agent.databinding.ActivityNativeFeatureBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * 表格填写：快捷填充、总表填充、智能填充（待填表）、序号填充和四可安装统计表，外加数据源、
 * 电脑已填好的表（预览、删除）和把结果存到手机。入口路径定下首页（TableWriteCopy.pageFromPath），
 * 返回键先回首页再关掉。每次 renderScaffold 按字段重画整页；resultBox 跨页保留，放电脑的回话。
 */
class TableWriteActivity : ScaledActivity() {
    private lateinit var binding: ActivityNativeFeatureBinding
    /**
     * Uses the intent title when one is given, and TableWriteCopy.TITLE otherwise.
     */
    private var featureTitle = TableWriteCopy.TITLE
    /** 入口页（hub/quick/master/empty/seq/sike），以及当前页（另有 history）。 */
    private var entry = "hub"
    /**
     * Drives which render method renderScaffold calls. go and onPageBack are the only places that
     * change it after onCreate.
     */
    private var page = "hub"

    /**
     * Created once in onCreate, then moved into each new page, so its text survives page changes.
     */
    internal lateinit var resultBox: TextView

    /**
     * Blank until an upload returns a job id. The "按总表填写" button refuses to run while it is blank.
     */
    internal var masterJobId = ""
    internal var masterFileName = ""
    internal var fillFileName = ""
    internal var masterColumns = JSONArray()
    /**
     * A LinkedHashSet keeps the tick order, which is the order the columns are sent to
     * tableWriteMasterRun.
     */
    internal val selectedCols = LinkedHashSet<String>()

    /**
     * The job both runEmpty and pollEmpty use. It must be set before the smart-fill button does
     * anything.
     */
    internal var emptyJobId = ""
    internal val emptyNames = mutableListOf<String>()
    internal var emptyFileName = ""
    /** 上一次填写的说明，换了待填表就清掉。 */
    internal var fillNotice = ""

    internal var sikeJobId = ""
    private var sikeLines = ""
    /**
     * Maps the role ("summary" or "devices") to the display name shown on that role's pick button.
     */
    private val sikeFiles = LinkedHashMap<String, String>()

    /**
     * Filled by uploadSeq for the "source" role. renderSeq refuses to start while either job is
     * blank.
     */
    private var seqSourceJob = ""
    private var seqTargetJob = ""
    /**
     * Maps the role ("source" or "target") to the display name of the picked file.
     */
    private val seqFiles = LinkedHashMap<String, String>()
    private var seqSheet = ""
    /**
     * Passed to tableWriteSeqRun as the save-as flag.
     */
    private var seqSaveAs = false

    private var templates: List<JSONObject> = emptyList()
    /**
     * The ticked template ids, joined with commas in tick order when a quick fill starts.
     */
    private val pickedTemplates = LinkedHashSet<String>()
    private var quickText = ""

    /**
     * Starts as the default set. It is replaced as a whole by the PC's saved sources, and chip
     * taps add or remove keys.
     */
    private val sources = TableWriteCopy.defaultSources()
    private var unmaskName = false
    /**
     * The number of source options whose kind is "file", which is fed to the upload hint on the
     * smart-fill page.
     */
    private var uploadCount = 0

    private var history: List<JSONObject> = emptyList()
    /** 最近一次填好的文件（name + url）。 */
    private var filledFiles = JSONArray()
    /**
     * Guards against a second job. showFilled clears it, and the four-cap stats button also clears
     * it in finally.
     */
    private var busy = false

    /** 选文件前记下用途，回来即清空。 */
    private var pendingPick = ""
    /**
     * The template id that replaceWith sends with the next "replace" pick.
     */
    private var replaceId = ""

    /**
     * Runs on the main looper. pollTick is posted again every 2 seconds while the smart fill is
     * pending, and removed in onDestroy.
     */
    private val poller = Handler(Looper.getMainLooper())
    private val pollTick = Runnable { pollEmpty() }

    /**
     * The stored role is read and cleared before anything else, so a cancelled picker (an empty
     * list) also leaves no stale role.
     */
    private val pickFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val role = pendingPick
        pendingPick = ""
        if (uris.isEmpty()) return@registerForActivityResult
        onPicked(role, uris)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNativeFeatureBinding.inflate(layoutInflater)
        setContentView(binding.root)
        featureTitle = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { TableWriteCopy.TITLE }
        // The intent path chooses the first page, and onPageBack returns to that page before it
        // closes.
        entry = TableWriteCopy.pageFromPath(intent.getStringExtra(EXTRA_PATH).orEmpty())
        page = entry
        title = featureTitle
        binding.pageHint.visibility = View.GONE
        binding.btnBack.setOnClickListener { onPageBack() }
        // The toolbar back button and the system back both go through onPageBack.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onPageBack()
        })
        binding.contentScroll.visibility = View.VISIBLE
        binding.loadOverlay.visibility = View.GONE
        // A pull reloads templates, sources and history together.
        PullRefresh.attach(binding.contentRefresh) { loadAll() }
        resultBox = SoftUi.resultBox(this).apply { text = TableWriteCopy.HINT }
        renderScaffold()
        loadAll()
    }

    override fun onDestroy() {
        // Removes any pending poll so pollEmpty does not run after the activity is gone.
        poller.removeCallbacks(pollTick)
        super.onDestroy()
    }

    internal fun setBanner(msg: String) = ReadyCorner.applyTo(binding.pageReady, msg)

    private fun onPageBack() {
        // A null target means there is no page to go back to, so the activity finishes.
        val to = TableWriteCopy.backTo(page, entry) ?: return finish()
        page = to
        renderScaffold()
    }

    private fun go(to: String) {
        page = to
        renderScaffold()
        // History is fetched again each time its page opens. The first render shows the list held
        // from before.
        if (to == "history") loadHistory()
    }

    /** 模板、数据源和历史一起取；连不上时只改角标。 */
    private fun loadAll() {
        setBanner("加载中")
        lifecycleScope.launch {
            try {
                val t = tableWriteQuickTemplates(this@TableWriteActivity)
                // A missing "ok" counts as failure. The early return leaves templates, sources and
                // history as they were, and finally still stops the refresh.
                if (!t.optBoolean("ok", false)) {
                    setBanner("电脑暂未连通")
                    return@launch
                }
                templates = objects(t.optJSONArray("items"))
                applySources(tableWriteSourceOptionsRequest(this@TableWriteActivity))
                // A null reply becomes an empty list, through objects(null).
                history = objects(ApiClient.tableWriteHistory(this@TableWriteActivity, 30)?.optJSONArray("items"))
                setBanner("已就绪")
                renderScaffold()
            } finally {
                PullRefresh.stop(binding.contentRefresh)
            }
        }
    }

    private fun applySources(r: JSONObject?) {
        if (r == null || !r.optBoolean("ok", false)) return
        // Counts only the options whose "kind" is "file".
        uploadCount = objects(r.optJSONArray("options")).count { it.optString("kind") == "file" }
        // With no prefs, both the default sources and the current unmaskName stay.
        val prefs = r.optJSONObject("prefs") ?: return
        // 存过的数据源整组替换默认；没存过（空数组或没有这一项）就留默认。
        val saved = prefs.optJSONArray("sources")
        if (saved != null && saved.length() > 0) {
            sources.clear()
            // Blank entries are dropped. For example, ["a","","b"] leaves the sources as [a, b].
            for (i in 0 until saved.length()) saved.optString(i).takeIf { it.isNotBlank() }?.let { sources.add(it) }
        }
        // A missing unmask_name keeps the current value.
        unmaskName = prefs.optBoolean("unmask_name", unmaskName)
    }

    internal fun renderScaffold() {
        val root = binding.contentRoot
        root.removeAllViews()
        // The entry page shows the feature title. For example, with entry "hub" and page "quick",
        // the title is historyMode("quick").
        binding.pageTitle.text = if (page == entry) featureTitle
        else if (page == "history") TableWriteCopy.HISTORY else TableWriteCopy.historyMode(page)
        when (page) {
            "quick" -> renderQuick(root)
            "master" -> renderMaster(root)
            "empty" -> renderEmpty(root)
            "seq" -> renderSeq(root)
            "sike" -> renderSike(root)
            "history" -> renderHistory(root)
            else -> renderHub(root)
        }
        (resultBox.parent as? LinearLayout)?.removeView(resultBox)
        // Android throws when a view that already has a parent is added, so the line above
        // detaches resultBox from the page it was on.
        root.addView(resultBox)
        // The save, share and result buttons appear only on task pages, once a fill has produced
        // files.
        if (filledFiles.length() > 0 && page != "history" && page != "hub") {
            root.addView(SoftUi.actionBtn(this, TableWriteCopy.DOWNLOAD, accent = false, fill = true) { saveFiles(filledFiles, false) })
            root.addView(SoftUi.actionBtn(this, TableWriteCopy.SHARE, accent = true, fill = true) { saveFiles(filledFiles, true) })
            root.addView(SoftUi.actionBtn(this, "填写结果", accent = false, fill = true) {
                MadeFilesActivity.open(this, "填写结果", filledFiles)
            })
        }
        if (page != "history") {
            root.addView(SoftUi.actionBtn(this, TableWriteCopy.HISTORY, accent = false, fill = true) { go("history") })
        }
    }

    private fun renderHub(root: LinearLayout) {
        // The hub offers one button for each task page, in this fixed order.
        for (p in listOf("quick", "master", "empty", "seq", "sike")) {
            root.addView(SoftUi.actionBtn(this, TableWriteCopy.historyMode(p), accent = false, fill = true) { go(p) })
        }
    }

    private fun pickButton(root: LinearLayout, kind: String, name: String) {
        root.addView(SoftUi.uploadPlus(this, TableWriteCopy.pickLine(kind, name)) {
            // The role is stored before the picker opens, because the result callback reads it.
            pendingPick = kind
            pickFiles.launch(TableWriteCopy.OPEN_MIME)
        })
    }

    /**
     * The field starts from the stored value and passes each edit to onChange, so typed text
     * survives the full redraws.
     */
    private fun lineBox(hintText: String, value: String, onChange: (String) -> Unit): EditText =
        SoftUi.insetField(this, hintText).apply {
            setText(value)
            minLines = 4
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            gravity = Gravity.TOP or Gravity.START
            addTextChangedListener(SikeLineTextWatcher(onChange))
        }

    // ── 快捷填充：勾模板，贴内容或给一份材料 ──
    private fun renderQuick(root: LinearLayout) {
        root.addView(SoftUi.sectionLabel(this, "模板"))
        if (templates.isEmpty()) root.addView(SoftUi.sectionLabel(this, "电脑上还没有可用的模板"))
        for (t in templates) {
            val id = t.optString("id")
            val name = t.optString("name").ifBlank { t.optString("file_name") }
            root.addView(SoftUi.chip(this, name, id in pickedTemplates) {
                // remove returns false when the id was not ticked, and then the id is added. The
                // result is one toggle.
                if (!pickedTemplates.remove(id)) pickedTemplates.add(id)
                renderScaffold()
            })
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(SoftUi.compactBtn(this, "预览", onClick = PreviewTemplateAction(this, id, name)))
            // 还没放文件的模板只给“上传”，放过的给“替换”；两者都走 replaceTemplate。
            if (t.optBoolean("ready", true)) {
                row.addView(SoftUi.compactBtn(this, "替换", onClick = ReplaceTemplateAction(this, id)))
            } else {
                row.addView(SoftUi.compactBtn(this, "上传", onClick = SecondReplaceTemplateAction(this, id)))
            }
            row.addView(SoftUi.compactBtn(this, "删除", onClick = DeleteTemplateAction(this, id)))
            root.addView(row)
        }
        root.addView(lineBox("贴上要填的内容，一行一条", quickText) { quickText = it })
        root.addView(SoftUi.uploadPlus(this, "选材料并填写") {
            // Templates must be ticked before the picker opens. The picker accepts any file type.
            if (!quickReady()) return@uploadPlus
            pendingPick = "quick"
            pickFiles.launch(arrayOf("*/*"))
        })
        root.addView(SoftUi.actionBtn(this, "开始填写", accent = true, fill = true) { runQuick(null) })
    }

    private fun quickReady(): Boolean {
        if (pickedTemplates.isEmpty()) {
            Toast.makeText(this, "请先勾选模板", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /** 有材料时上传并在后台填，否则按贴上的内容填；两路都等电脑做完。 */
    private fun runQuick(uri: Uri?) {
        if (!quickReady()) return
        // A quick fill needs either a material file or pasted text.
        if (uri == null && quickText.isBlank()) {
            Toast.makeText(this, "请先贴内容或选材料", Toast.LENGTH_SHORT).show()
            return
        }
        startJob("正在填写…") {
            val ids = pickedTemplates.joinToString(",")
            val started = if (uri != null) tableWriteQuickUpload(this, uri, ids, quickText)
            else tableWriteQuickRun(this, ids, quickText)
            // Both paths wait for the PC's job. startJob passes the final reply to showFilled.
            ApiClient.waitWorkspaceJob(this, started)
        }
    }

    internal fun previewTemplate(id: String, name: String) = TemplateSheetActivity.openOne(this, id, name)

    internal fun replaceTemplate(id: String) {
        // replaceId is set before the picker opens, and the "replace" role later routes to
        // replaceWith.
        replaceId = id
        pendingPick = "replace"
        pickFiles.launch(arrayOf("*/*"))
    }

    internal fun deleteTemplate(id: String) {
        val dialog = AlertDialog.Builder(this)
            .setTitle("删除模板")
            .setMessage("从电脑上删掉这份模板？")
            .setPositiveButton("删除") { _, _ ->
                lifecycleScope.launch {
                    val r = templateShelfDeleteRequest(this@TableWriteActivity, id)
                    toastReply(r, "已删除", "没删掉")
                    // Templates and the rest of the page reload only after a successful delete.
                    if (r?.optBoolean("ok", false) == true) loadAll()
                }
            }
            .setNegativeButton("取消", null)
            .create()
        SoftUi.showChoices(dialog)
    }

    private suspend fun replaceWith(uri: Uri) {
        // Sends the id stored by the last replaceTemplate call.
        val r = ApiClient.templateShelfReplace(this, uri, replaceId)
        toastReply(r, "模板已替换", "替换失败")
        if (r?.optBoolean("ok", false) == true) loadAll()
    }

    private fun toastReply(r: JSONObject?, ok: String, fail: String) {
        // Success needs "ok" to be true. A null reply or a missing field counts as failure.
        val good = r?.optBoolean("ok", false) == true
        setBanner(if (good) ok else fail)
        // The PC's hint is shown when it has one, and the fixed text otherwise.
        Toast.makeText(this, r?.optString("hint").orEmpty().ifBlank { if (good) ok else fail }, Toast.LENGTH_SHORT).show()
    }

    // ── 总表填充：数据总表 + 待填表，勾列后填 ──
    private fun renderMaster(root: LinearLayout) {
        pickButton(root, "master", masterFileName)
        pickButton(root, "fill", fillFileName)
        if (masterColumns.length() > 0) {
            root.addView(SoftUi.sectionLabel(this, "要填的列"))
            val chips = SoftUi.wrapChips(this)
            for (i in 0 until masterColumns.length()) {
                // A column may be an object with a "name" or a plain string. Blank names are
                // skipped.
                val col = masterColumns.optJSONObject(i)?.optString("name") ?: masterColumns.optString(i)
                if (col.isBlank()) continue
                SoftUi.addWrapChip(chips, SoftUi.chip(this, col, col in selectedCols) {
                    if (!selectedCols.remove(col)) selectedCols.add(col)
                    renderScaffold()
                })
            }
            root.addView(chips)
        }
        root.addView(SoftUi.actionBtn(this, "按总表填写", accent = true, fill = true) {
            // Only the master table job is checked here. The fill table is not required to start.
            if (masterJobId.isBlank()) {
                refuse(TableWriteCopy.PICK_MASTER)
                return@actionBtn
            }
            startJob("正在按总表填写…") {
                // When no column is ticked, an empty list is sent.
                val started = ApiClient.tableWriteMasterRun(this, masterJobId, selectedCols.toList())
                ApiClient.waitWorkspaceJob(this, started)
            }
        })
    }

    /** 没交文件就开始：不问电脑，只提示先选哪一份。 */
    private fun refuse(pick: String) {
        setBanner("待确认")
        Toast.makeText(this, "请先$pick", Toast.LENGTH_SHORT).show()
    }

    // ── 智能填充：待填表 + 数据源，后台填并查进度 ──
    private fun renderEmpty(root: LinearLayout) {
        pickButton(root, "empty", emptyFileName)
        // Shows the note from the last successful fill, if there is one.
        if (fillNotice.isNotBlank()) root.addView(SoftUi.sectionLabel(this, fillNotice))
        root.addView(SoftUi.sectionLabel(this, TableWriteCopy.SOURCES))
        val chips = SoftUi.wrapChips(this)
        for ((key, label) in TableWriteCopy.SOURCE_OPTS) {
            val on = key in sources
            SoftUi.addWrapChip(chips, SoftUi.chip(this, "$label · ${TableWriteCopy.sourceState(on)}", on) {
                if (!sources.remove(key)) sources.add(key)
                renderScaffold()
            })
        }
        root.addView(chips)
        // The hint receives the file count and whether "upload" is among the ticked sources.
        root.addView(SoftUi.sectionLabel(this, TableWriteCopy.uploadHint(uploadCount, "upload" in sources)))
        root.addView(SoftUi.switchRow(this, "姓名不打码", "填进表里的姓名显示全名", unmaskName) {
            unmaskName = it
            renderScaffold()
        })
        // Chip and switch taps change only local state. The PC receives them only when this button
        // is tapped.
        root.addView(SoftUi.actionBtn(this, "保存数据源", accent = false, fill = true) { saveSources() })
        root.addView(SoftUi.actionBtn(this, "开始填写", accent = true, fill = true) { runEmpty() })
    }

    private fun saveSources() {
        lifecycleScope.launch {
            val r = tableWriteSaveSources(this@TableWriteActivity, sources.toList(), unmaskName)
            toastReply(r, "数据源已保存", "没保存上")
        }
    }

    private fun runEmpty() {
        if (emptyJobId.isBlank()) {
            refuse(TableWriteCopy.PICK_EMPTY)
            return
        }
        // The job check comes first, so a missing file is reported even while another job is
        // running.
        if (busy) return
        busy = true
        setBanner("正在填写…")
        lifecycleScope.launch {
            val r = ApiClient.tableWriteEmptyRun(this@TableWriteActivity, emptyJobId, emptyList(), sources.toList(), unmaskName, true)
            // A run that fails to start goes straight to showFilled, which clears busy and shows
            // the hint.
            if (r?.optBoolean("ok", false) != true) {
                showFilled(r)
                return@launch
            }
            // Any earlier tick is removed first, so only one poll is ever queued.
            poller.removeCallbacks(pollTick)
            poller.postDelayed(pollTick, 2000L)
        }
    }

    private fun pollEmpty() {
        lifecycleScope.launch {
            val r = ApiClient.tableWriteEmptyStatus(this@TableWriteActivity, emptyJobId)
            // A reply with ok = true and a pending status updates the progress and polls again.
            // Any other reply, including null, finishes in showFilled. For example, "running" at
            // 40 shows "正在填写 40%".
            if (r?.optBoolean("ok", false) == true && r.optString("status") in PENDING) {
                setBanner("正在填写 ${r.optInt("progress")}%")
                poller.postDelayed(pollTick, 2000L)
                return@launch
            }
            showFilled(r)
        }
    }

    // ── 序号填充：巡检源表 + 目标台账 ──
    private fun renderSeq(root: LinearLayout) {
        pickButton(root, "source", seqFiles["source"].orEmpty())
        pickButton(root, "target", seqFiles["target"].orEmpty())
        root.addView(SoftUi.insetField(this, "工作表名（不填用第一张）").apply {
            setText(seqSheet)
            // The sheet name is trimmed, and a blank name is sent as blank.
            addTextChangedListener(SikeLineTextWatcher { seqSheet = it.trim() })
        })
        root.addView(SoftUi.switchRow(this, "另存一份", "不改原台账，填好的另存新文件", seqSaveAs) {
            seqSaveAs = it
            renderScaffold()
        })
        root.addView(SoftUi.actionBtn(this, "开始填写", accent = true, fill = true) {
            // The source file is checked before the target file, so only the first missing one is
            // named.
            when {
                seqSourceJob.isBlank() -> refuse(TableWriteCopy.PICK_SRC)
                seqTargetJob.isBlank() -> refuse(TableWriteCopy.PICK_TGT)
                else -> startJob("正在按序号填写…") {
                    // The seq run's reply goes straight to showFilled, with no progress polling.
                    tableWriteSeqRun(this, seqSourceJob, seqTargetJob, seqSheet, seqSaveAs)
                }
            }
        })
    }

    private suspend fun uploadSeq(role: String, uri: Uri) {
        val r = tableWriteSeqUpload(this, uri, role)
        // This reply is read without a null check.
        if (!r.optBoolean("ok", false)) {
            setBanner("上传失败")
            resultBox.text = r.optString("hint").ifBlank { "请选择 xlsx。" }
            return
        }
        // Any role other than "source" sets the target job.
        if (role == "source") seqSourceJob = r.optString("job_id") else seqTargetJob = r.optString("job_id")
        seqFiles[role] = displayName(uri)
        setBanner("已交电脑")
        renderScaffold()
    }

    // ── 四可安装统计表：名单 + 设备列表，或贴编号 ──
    private fun renderSike(root: LinearLayout) {
        pickButton(root, "summary", sikeFiles["summary"].orEmpty())
        pickButton(root, "devices", sikeFiles["devices"].orEmpty())
        root.addView(lineBox("也可以贴编号，一行一个", sikeLines) { sikeLines = it })
        root.addView(SoftUi.actionBtn(this, "开始统计", accent = true, fill = true) {
            // Either an uploaded file or pasted ids is enough to start.
            if (sikeJobId.isBlank() && sikeLines.isBlank()) {
                refuse(TableWriteCopy.PICK_SIKE_SUM)
                return@actionBtn
            }
            if (busy) return@actionBtn
            busy = true
            setBanner("正在统计…")
            // runSike returns without showFilled when the numbers are refused, so busy is cleared here too.
            lifecycleScope.launch {
                try {
                    runSike(sikeLines.trim())
                } finally {
                    busy = false
                }
            }
        })
    }

    private suspend fun uploadSike(role: String, uri: Uri) {
        // The current sikeJobId is sent with each upload. A blank job_id in the reply keeps the
        // old one.
        val r = tableWriteSikeUploadRequest(role, sikeJobId, this, uri)
        if (r?.optBoolean("ok", false) != true) {
            setBanner("上传失败")
            resultBox.text = r?.optString("hint").orEmpty().ifBlank { "请选择 xlsx。" }
            return
        }
        sikeJobId = r.optString("job_id").ifBlank { sikeJobId }
        sikeFiles[role] = displayName(uri)
        setBanner("已交电脑")
        renderScaffold()
    }

    /** 开跑的回话不成时原样交回；否则每 1.5 秒问一次进度，直到不再是进行中。 */
    internal suspend fun waitSike(started: JSONObject?): JSONObject? {
        if (started == null || !started.optBoolean("ok", false)) return started
        sikeJobId = started.optString("job_id").ifBlank { sikeJobId }
        var now: JSONObject = started
        // Loops while the status is pending, waiting 1.5 seconds on IO before each check. A null
        // reply returns null, and a reply that is not ok ends the loop and is returned. For
        // example, queued, then running 50, then done takes two checks.
        while (now.optString("status") in PENDING) {
            setBanner("正在统计 ${now.optInt("progress")}%")
            now = withContext(Dispatchers.IO) {
                delay(1500L)
                tableWriteSikeProgressRequest(sikeJobId, this@TableWriteActivity)
            } ?: return null
            if (!now.optBoolean("ok", false)) break
        }
        return now
    }

    // ── 填好后的结果 ──
    internal fun showFilled(r: JSONObject?) {
        // busy is cleared before anything else, so every finished or failed job frees the buttons.
        busy = false
        // Failure means a null reply, "ok" explicitly false, or status "error". A missing "ok"
        // counts as success here.
        if (r == null || !r.optBoolean("ok", true) || r.optString("status") == "error") {
            setBanner("填写失败")
            resultBox.text = r?.optString("hint").orEmpty().ifBlank { "电脑没有填好这份表。" }
            renderScaffold()
            return
        }
        // The reply itself is treated as a one-entry file list, and keepOpenable decides which
        // entries stay.
        filledFiles = MadeFilesActivity.keepOpenable(JSONArray().put(r))
        fillNotice = r.optString("hint")
        val names = (0 until filledFiles.length()).map { filledFiles.optJSONObject(it).optString("name") }
        // With the hint "X" and the files a and b, the text is "X", a blank line, then "a" and "b"
        // on separate lines. When both parts are empty, it shows "已填好。".
        resultBox.text = listOf(fillNotice, names.joinToString("\n")).filter { it.isNotBlank() }
            .joinToString("\n\n").ifBlank { "已填好。" }
        setBanner("已填好")
        renderScaffold()
    }

    /** 存到手机下载目录；share 时再一起交给微信。 */
    private fun saveFiles(files: JSONArray, share: Boolean, rename: (String) -> String = TableWriteCopy::downloadName) {
        setBanner("正在下载到手机…")
        lifecycleScope.launch {
            val got = mutableListOf<Pair<String, ByteArray>>()
            var how = ""
            for (i in 0 until files.length()) {
                val f = files.optJSONObject(i) ?: continue
                // Files that fail to download are skipped, and the others are still saved.
                val bytes = ApiClient.downloadPvAgentFile(this@TableWriteActivity, f.optString("url")) ?: continue
                val name = rename(f.optString("name"))
                // how keeps the message from the last save. When sharing, the share result
                // replaces it.
                how = WeChatShare.saveToDownloads(this@TableWriteActivity, name, bytes)
                got.add(name to bytes)
            }
            // Reports failure only when no file at all was saved.
            if (got.isEmpty()) {
                setBanner("下载失败")
                return@launch
            }
            setBanner("已保存 ${got.size} 份到手机")
            if (share) {
                // A single file is sent on its own, and several go together with the table MIME
                // type.
                how = if (got.size == 1) WeChatShare.sendBytes(this@TableWriteActivity, got[0].first, got[0].second)
                else WeChatShare.sendManyBytes(this@TableWriteActivity, got, TableWriteCopy.MIME)
            }
            Toast.makeText(this@TableWriteActivity, how, Toast.LENGTH_LONG).show()
        }
    }

    // ── 电脑已填好的表 ──
    private fun loadHistory() {
        lifecycleScope.launch {
            // A null reply keeps the old list and does not redraw.
            val r = ApiClient.tableWriteHistory(this@TableWriteActivity, 30) ?: return@launch
            history = objects(r.optJSONArray("items"))
            // Redraws only if the user is still on the history page.
            if (page == "history") renderScaffold()
        }
    }

    private fun renderHistory(root: LinearLayout) {
        if (history.isEmpty()) root.addView(SoftUi.sectionLabel(this, "还没有填好的表"))
        for (item in history) {
            // Uses job_id, or "id" when job_id is blank, for preview and delete.
            val id = item.optString("job_id").ifBlank { item.optString("id") }
            root.addView(SoftUi.sectionLabel(this, TableWriteCopy.historyLine(item)))
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(SoftUi.compactBtn(this, "预览") { preview(id) })
            row.addView(SoftUi.compactBtn(this, "保存") {
                // The saved file is named from the history item, not from the server's file name.
                saveFiles(MadeFilesActivity.keepOpenable(JSONArray().put(item)), false) { TableWriteCopy.historyFileName(item) }
            })
            row.addView(SoftUi.compactBtn(this, "删除") { deleteHistory(id) })
            root.addView(row)
        }
        root.addView(SoftUi.actionBtn(this, "全部文件", accent = false, fill = true) {
            // Opens the full history list as files.
            MadeFilesActivity.open(this, TableWriteCopy.HISTORY, JSONArray(history))
        })
    }

    private fun preview(jobId: String) {
        lifecycleScope.launch {
            val r = tableWritePreview(this@TableWriteActivity, jobId)
            // This reply is read without a null check. A failed preview shows the hint in
            // resultBox.
            if (!r.optBoolean("ok", false)) {
                setBanner("预览失败")
                resultBox.text = r.optString("hint").ifBlank { "这份表没有打开。" }
                return@launch
            }
            setBanner(TableWriteCopy.PREVIEW)
            resultBox.text = TableWriteCopy.previewLine(r)
        }
    }

    private fun deleteHistory(jobId: String) {
        lifecycleScope.launch {
            val r = ApiClient.tableWriteDeleteHistory(this@TableWriteActivity, jobId)
            toastReply(r, "已删除", "没删掉")
            // History reloads whether or not the delete succeeded.
            loadHistory()
        }
    }

    // ── 选文件 ──
    private fun onPicked(role: String, uris: List<Uri>) {
        // 模板和快捷填充的材料不限类型，其余都要表格。
        if (role != "replace" && role != "quick") {
            // Every picked name is checked, and the first one that is not a spreadsheet is named
            // in the toast.
            val bad = uris.map { displayName(it) }.firstOrNull { !TableWriteCopy.isSpreadsheetName(it) }
            if (bad != null) {
                Toast.makeText(this, "请选 xlsx：$bad", Toast.LENGTH_SHORT).show()
                return
            }
        }
        setBanner("正在交给电脑…")
        // A quick pick uses only the first file and goes to runQuick, which has its own checks.
        when (role) {
            "quick" -> return runQuick(uris[0])
            // 一份时按单份上传（勾列回到默认），几份时按顺序并进同一个任务。
            "master" -> if (uris.size == 1) masterFileName = displayName(uris[0])
            "fill" -> if (uris.size == 1) fillFileName = displayName(uris[0])
        }
        // Smart fill takes every picked file. Seq, four-cap and replace picks use only the first
        // one.
        lifecycleScope.launch {
            when (role) {
                "master" -> if (uris.size == 1) uploadMaster("master", uris[0]) else uploadMasters(uris)
                "fill" -> if (uris.size == 1) uploadMaster("fill", uris[0]) else uploadFills(uris)
                "empty" -> uploadEmpties(uris)
                "source", "target" -> uploadSeq(role, uris[0])
                "summary", "devices" -> uploadSike(role, uris[0])
                "replace" -> replaceWith(uris[0])
            }
        }
    }

    /** 后台跑一个要等结果的任务，做完交给 showFilled；同一时间只跑一个。 */
    private fun startJob(banner: String, work: suspend TableWriteActivity.() -> JSONObject?) {
        // While busy, a new start is ignored with no message.
        if (busy) return
        busy = true
        setBanner(banner)
        // showFilled receives whatever the work returns, null included, and clears busy.
        lifecycleScope.launch { showFilled(work()) }
    }

    /**
     * Falls back to the last path segment when no display name is found.
     */
    internal fun displayName(uri: Uri): String = uriDisplayName(uri) ?: uri.lastPathSegment.orEmpty()

    /**
     * Entries that are not JSON objects are dropped.
     */
    private fun objects(arr: JSONArray?): List<JSONObject> =
        if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }

    companion object {
        const val EXTRA_PATH = "feature_path"
        const val EXTRA_TITLE = "feature_title"
        /**
         * The statuses that mean the PC is still working. pollEmpty and waitSike treat any other
         * status as finished.
         */
        private val PENDING = setOf("queued", "pending", "running")
    }
}
