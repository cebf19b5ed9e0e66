/*
 * Runs one fill job on the paired computer, from creating the job to saving its results. On start
 * it creates the job through ApiClient and loads the history. The user then gives a roster file or
 * typed IDs, picks an adjustment direction and target, and starts the fill. Every server reply
 * goes through applyStatus, which copies it into this activity's fields, and render then rebuilds
 * the whole form from those fields, so a change only shows after render runs. While a run reports
 * "running", a main-looper Handler asks for the status every two seconds. Finished files can be
 * saved to the phone's Downloads and passed to WeChatShare.
 */
package com.melteno.pvops.agent

import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.io.File

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * 调安规：上传名单或填写编号、设定调整目标、开始填充、查看结果、保存并分享。
 */
class AnweiFillActivity : ScaledActivity() {

    /**
     * When true, render shows only the template-header page, and back returns to the form instead
     * of closing the activity.
     */
    private var templatePage = false

    private lateinit var pageTitle: TextView
    private lateinit var pageReady: TextView
    /**
     * render clears this container and adds every form view again, so no view reference outlives
     * one render.
     */
    private lateinit var contentRoot: LinearLayout
    private lateinit var ptr: SwipeRefreshLayout

    /**
     * One downloadable result. area sets how it is grouped: "miss" entries are listed as not
     * filled, and a "filled" entry can be picked for saving. label stands in wherever name is
     * blank.
     */
    internal data class SheetItem(val name: String, val url: String, val label: String, val area: String)

    /**
     * Empty until the create call returns one. upload, openTarget and refreshStatus refuse to act
     * while it is blank.
     */
    internal var jobId = ""
    /**
     * applyStatus keeps the old value when a reply has a blank status, so a sparse reply does not
     * reset it.
     */
    private var jobStatus = ""
    /**
     * Shown as the summary on error when nothing else can be listed.
     */
    private var hint = ""
    /**
     * Direction chosen in the target dialog ("上调" or "下调"). applyStatus overwrites it whenever a
     * reply carries anwei_choice.
     */
    internal var anweiDir = ""

    internal var anweiTarget = ""

    /**
     * Replaced as a whole when a reply carries file_names, with blank values dropped. upload then
     * adds the picked file's local name under its role.
     */
    private var fileNames = LinkedHashMap<String, String>()
    /**
     * Name of the last picked roster file. It labels the upload button, and startFill accepts it
     * as a roster even when a text file was only read into idText.
     */
    private var rosterFileName = ""

    /**
     * Rebuilt by every applyStatus call, with blank names removed.
     */
    private var rosterNames: List<String> = emptyList()
    /** 各公司数量，拼在名单上面一句 */
    private var companyLine = ""
    /**
     * Result files from the latest reply. Entries lacking a name or url are never added.
     */
    private var sheets: List<SheetItem> = emptyList()
    /**
     * The "items" array from the history call. It is null if that call gave no reply.
     */
    private var history: JSONArray? = null


    /**
     * Mirrors the multi-line ID box. A picked .txt or .csv file replaces its whole content.
     */
    private var idText = ""
    /**
     * Set just before the picker opens and cleared as soon as a pick comes back.
     */
    private var pendingRole = ""

    /** 每个 role 的模板表头 */
    private val templateHints = LinkedHashMap<String, String>()

    /**
     * Runs on the main looper, so the queued status refresh runs on the UI thread.
     */
    private val poller = Handler(Looper.getMainLooper())
    /**
     * refreshStatus(true) queues this tick again only while the status stays "running", so the
     * loop ends once the job leaves that state.
     */
    private val pollTick = Runnable { refreshStatus(true) }

    /**
     * A cancelled pick gives null and changes nothing. The extension check ignores case:
     * "List.CSV" is read in as text, while "a.zip" or a name that isSpreadsheetName accepts is
     * uploaded as "material". Any other name only gets a toast.
     */
    private val pickFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@registerForActivityResult
        val role = pendingRole
        pendingRole = ""
        val name = displayName(uri)
        val lower = name.lowercase()
        val spreadsheet = AnweiFillCopy.isSpreadsheetName(name)
        val idTextFile = lower.endsWith(".txt") || lower.endsWith(".csv")
        if (spreadsheet || lower.endsWith(".zip") || idTextFile) {
            rosterFileName = name
            if (idTextFile) {
                // Reads the whole file into memory as UTF-8. If the stream cannot be opened, the
                // text is empty, which clears the ID box.
                idText = contentResolver.openInputStream(uri)?.use { input ->
                    input.readBytes().toString(Charsets.UTF_8)
                }.orEmpty()
                render()
                return@registerForActivityResult
            }
            upload("material", uri, name)
            return@registerForActivityResult
        }
        Toast.makeText(this, "请选表格、压缩包或 txt", Toast.LENGTH_SHORT).show()
    }

    /**
     * The toolbar back button and system back both go through onPageBack. ensureJob runs after the
     * first render, so the form shows while the job is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_feature)
        pageTitle = findViewById(R.id.pageTitle)
        pageReady = findViewById(R.id.pageReady)
        findViewById<View>(R.id.pageHint).visibility = View.GONE
        title = "调安规"
        pageTitle.text = "调安规"
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { onPageBack() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onPageBack()
        })
        val scroll = findViewById<ScrollView>(R.id.contentScroll)
        contentRoot = findViewById(R.id.contentRoot)
        ptr = findViewById<SwipeRefreshLayout>(R.id.contentRefresh)
        // A pull asks for the status once and does not start polling.
        PullRefresh.attach(ptr) { refreshStatus(false) }


        scroll.visibility = View.VISIBLE
        findViewById<View>(R.id.loadOverlay).visibility = View.GONE
        render()
        ensureJob()
    }

    override fun onDestroy() {
        // Drops any queued tick so no refresh runs after the activity is gone.
        poller.removeCallbacks(pollTick)
        super.onDestroy()
    }

    internal fun setBanner(msg: String) {
        ReadyCorner.applyTo(pageReady, msg)
    }

    /**
     * Each edit passes the full text to onChange, so the caller's field always matches the box.
     * Because render builds the box again from that field, typed text survives each rebuild.
     */
    private fun lineBox(
        hintText: String,
        value: String,
        onChange: (String) -> Unit,
    ): EditText = EditText(this).apply {
        setText(value)
        hint = hintText
        minLines = 4
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        gravity = Gravity.TOP or Gravity.START
        setPadding(24, 16, 24, 16)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                onChange(s?.toString().orEmpty())
            }
        })
    }

    /** 各模板表头，没读到时给提示。 */
    private fun templateBody(): String {
        // Joins the header line of each role with a blank line between them. The role keys
        // themselves are not shown.
        val text = templateHints.entries.joinToString("\n\n") { (_, b) -> b }
        return text.ifBlank { "模板还没读到。" }
    }

    private fun onPageBack() {
        if (templatePage) closeTemplatePage() else finish()
    }

    private fun closeTemplatePage() {
        templatePage = false
        pageTitle.text = "调安规"
        render()
    }

    private fun renderTemplatePage() {
        contentRoot.removeAllViews()
        pageTitle.text = "模板信息"
        val ctx = this
        contentRoot.addView(SoftUi.resultBox(ctx).apply { text = templateBody() })
        contentRoot.addView(
            SoftUi.actionBtn(ctx, "返回填写", false, true) { closeTemplatePage() }
        )
    }

    /**
     * Order on the page: roster picker, ID box, template button, target button, start, summary
     * (only if non-blank), results list, save button (only if there is a file to keep), then
     * history.
     */
    internal fun render() {
        if (templatePage) {
            renderTemplatePage()
            return
        }
        contentRoot.removeAllViews()
        val ctx = this

        // 第一块：上传名单（末尾加号）+ 编号 + 模板 + 调整目标 + 开始
        contentRoot.addView(
            SoftUi.uploadPlus(ctx, if (rosterFileName.isBlank()) "添加文件" else rosterFileName) {
                pendingRole = "material"
                // Any file type may be picked. The pick callback decides what is accepted.
                pickFile.launch(arrayOf("*/*"))
            },
        )
        contentRoot.addView(
            lineBox("一行一个订单号或姓名", idText) { idText = it },
        )

        contentRoot.addView(
            SoftUi.actionBtn(ctx, "模板信息", false, true) {
                // Opens the shared template screen for the "anwei" area rather than the in-page
                // template view.
                TemplateSheetActivity.openArea(this, "anwei", "模板信息")
            },
        )
        // Both parts must be set before they appear. For example, anweiDir "上调" with anweiTarget
        // "5" gives "安规调整目标 · 上调 5".
        val dirLine = if (anweiDir.isBlank() || anweiTarget.isBlank()) "安规调整目标"
        else "安规调整目标 · $anweiDir $anweiTarget"
        contentRoot.addView(
            SoftUi.actionBtn(ctx, dirLine, false, true) { openTarget() },
        )

        contentRoot.addView(
            SoftUi.actionBtn(ctx, "开始填充", accent = true, true) { startFill() },
        )

        // 结果 + 填写结果 + 保存分享 + 历史记录
        val summary = anweiResultSummary()
        if (summary.isNotBlank()) {
            contentRoot.addView(
                SoftUi.resultBox(ctx).apply { text = summary },
            )
        }
        contentRoot.addView(
            SoftUi.actionBtn(ctx, "填写结果", false, true) {
                val arr = JSONArray()
                // Files marked "miss" are left out, and a blank name falls back to the label.
                for (s in sheets.filter { it.area != "miss" }) {
                    arr.put(JSONObject().put("name", s.name.ifBlank { s.label }).put("url", s.url))
                }
                MadeFilesActivity.open(this, "填写结果", arr)
            },
        )

        // 结果含 zip 时整包保存分享，否则取已填好的文件
        val keepItem = sheets.firstOrNull { it.name.endsWith(".zip") }
            ?: sheets.firstOrNull { it.area == "filled" }
        if (keepItem != null) {
            contentRoot.addView(
                SoftUi.actionBtn(ctx, "保存并分享微信", accent = true, true) {
                    downloadOne(keepItem.name, keepItem.url)
                },
            )
        }
        contentRoot.addView(
            SoftUi.actionBtn(ctx, "历史记录", false, true) {
                MadeFilesActivity.open(
                    this,
                    "历史记录",
                    MadeFilesActivity.keepOpenable(history ?: JSONArray()),
                )
            },
        )
    }

    /**
     * Gives every item a download button and a preview button under their own labels. The preview
     * also gets jobId so that screen can address this job.
     */
    private fun addSheetSection(title: String, items: List<SheetItem>) {
        val ctx = this
        contentRoot.addView(SoftUi.sectionLabel(ctx, title))
        contentRoot.addView(SoftUi.sectionLabel(ctx, "下载区"))
        for (s in items) {
            contentRoot.addView(
                SoftUi.actionBtn(ctx, "下载 ${s.label}", accent = true, true) { downloadOne(s.name, s.url) },
            )
        }
        contentRoot.addView(SoftUi.sectionLabel(ctx, "预览区"))
        for (s in items) {
            contentRoot.addView(
                SoftUi.actionBtn(ctx, "预览 ${s.label}", false, true) {
                    startActivity(
                        AnweiSheetPreviewActivity.intent(
                            this,
                            jobId,
                            s.name,
                            s.label,
                            s.url,
                        ),
                    )
                },
            )
        }
    }

    /** 建立任务并读取历史记录。 */
    private fun ensureJob() {
        // On failure this returns after render, leaving the banner and hint to tell the user to
        // pair the computer.
        setBanner("加载中")
        lifecycleScope.launch {
            val r = ApiClient.anweiFillCreate(this@AnweiFillActivity)
            if (r == null || !r.optBoolean("ok", false)) {
                setBanner("电脑暂未连通")
                hint = "请确认助手已配对这台电脑。"
                render()
                return@launch
            }
            applyStatus(r)
            // Runs only after applyStatus, so jobId is already set when history loads.
            history = ApiClient.anweiFillHistory(this@AnweiFillActivity)?.optJSONArray("items")
            setBanner("已就绪")
            render()
            PullRefresh.stop(ptr)
        }
    }

    /**
     * picked starts as the current direction, so pressing 确定 without tapping a button keeps it.
     * The 上调 and 下调 buttons only change this local value. Nothing is sent until the user presses
     * 确定 or the neutral button.
     */
    private fun openTarget() {
        if (jobId.isBlank()) {
            Toast.makeText(this, "页面还没准备好", Toast.LENGTH_SHORT).show()
            return
        }
        var picked = anweiDir
        val ctx = this
        val num = EditText(ctx).apply {
            hint = "目标值"
            setText(anweiTarget)
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            SoftUi.dialogField(this)
        }
        val up = SoftUi.actionBtn(ctx, "上调", false, true) { picked = "上调" }
        val down = SoftUi.actionBtn(ctx, "下调", false, true) { picked = "下调" }
        val body = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
            addView(up)
            addView(down)
            addView(num)
        }
        val dialog = AlertDialog.Builder(ctx)
            .setTitle("安规调整目标")
            .setView(body)
            .setPositiveButton("确定") { _, _ ->
                val target = num.text?.toString()?.trim().orEmpty()
                // Any value other than the two directions becomes empty before it is handed to
                // openTargetFill.
                val dir = picked.takeIf { it == "上调" || it == "下调" }.orEmpty()
                lifecycleScope.launch { openTargetFill(dir, target) }
            }
            .setNeutralButton("不填这两列") { _, _ ->
                lifecycleScope.launch { openTargetReset() }
            }
            .setNegativeButton("取消", null)
            .create()
        SoftUi.showChoices(dialog)
    }

    /**
     * Most fields change only when the reply has their key. rosterNames, companyLine,
     * templateHints and sheets are rebuilt on every call, and become empty when their key is
     * missing. Callers must run render afterwards to show the result.
     */
    internal fun applyStatus(r: JSONObject) {
        jobId = r.optString("job_id").ifBlank { jobId }
        jobStatus = r.optString("status").ifBlank { jobStatus }
        val choice = r.optJSONObject("anwei_choice")
        if (choice != null) {
            anweiDir = choice.optString("direction")
            anweiTarget = choice.optString("target")
        }
        hint = r.optString("hint").ifBlank { hint }
        val names = r.optJSONObject("file_names")
        if (names != null) {
            fileNames.clear()
            for (k in names.keys()) {
                val v = names.optString(k)
                if (v.isNotBlank()) fileNames[k] = v
            }
        }
        // For example, ["A", "", "B"] becomes [A, B].
        val rn = r.optJSONArray("roster_names")
        rosterNames = if (rn == null) emptyList() else (0 until rn.length())
            .map { rn.optString(it) }
            .filter { it.isNotBlank() }

        // 各公司数量拼成一句，放在姓名上面
        val counts = r.optJSONObject("company_counts")
        // Each company key goes through companyLabel with its count (0 if the value is not a
        // number), and the parts are joined with "、".
        companyLine = if (counts == null) "" else
            counts.keys().asSequence()
                .map { key -> AnweiFillCopy.companyLabel(key, counts.optInt(key, 0)) }
                .joinToString("、")

        val tmpl = r.optJSONObject("templates")
        templateHints.clear()
        if (tmpl != null) {
            for (role in tmpl.keys()) {
                val item = tmpl.optJSONObject(role) ?: continue
                templateHints[role] = AnweiFillCopy.headersLine(item)
            }
        }

        val downloads = r.optJSONArray("downloads")
        val list = mutableListOf<SheetItem>()
        if (downloads != null) {
            for (i in 0 until downloads.length()) {
                val item = downloads.optJSONObject(i) ?: continue
                val name = item.optString("name")
                val url = item.optString("url")
                if (name.isBlank() || url.isBlank()) continue
                list.add(
                    SheetItem(
                        name,
                        url,
                        AnweiFillCopy.itemLabel(item),
                        AnweiFillCopy.areaOf(item),
                    ),
                )
            }
        }
        sheets = list
    }

    /** 结果摘要：已填文件、名单、未填写。 */
    private fun anweiResultSummary(): String {
        if (jobStatus != "done" && jobStatus != "error" && sheets.isEmpty()) return ""
        val sb = StringBuilder()
        sb.append(sheets.filter { it.area != "miss" }.joinToString("\n") { it.name.ifBlank { it.label } })
        if (rosterNames.isNotEmpty()) {
            if (sb.isNotEmpty()) sb.append('\n')
            if (companyLine.isNotBlank()) sb.append(companyLine).append('\n')
            sb.append(rosterNames.joinToString("、"))
        }
        val missLines = sheets.filter { it.area == "miss" }.joinToString("\n") { it.name.ifBlank { it.label } }
        if (missLines.isNotBlank()) {
            if (sb.isNotEmpty()) sb.append('\n')
            sb.append("未填写\n").append(missLines)
        }
        // Used only on error when nothing else was listed, with the server hint first and a
        // default after it.
        if (sb.isBlank() && jobStatus == "error") sb.append(hint.ifBlank { "填写失败" })
        return sb.toString().trim()
    }

    /**
     * On failure it shows the reply's hint, or a default when there is none. On success the local
     * display name is stored under the role after applyStatus, overriding any server name for that
     * role.
     */
    private fun upload(role: String, uri: Uri, name: String) {
        if (jobId.isBlank()) {
            Toast.makeText(this, "请先等电脑就绪", Toast.LENGTH_SHORT).show()
            return
        }
        setBanner("正在上传…")
        lifecycleScope.launch {
            val r = ApiClient.anweiFillUpload(this@AnweiFillActivity, jobId, role, uri)
            if (r?.optBoolean("ok", false) != true) {
                setBanner("上传失败")
                Toast.makeText(
                    this@AnweiFillActivity,
                    r?.optString("hint")?.ifBlank { null } ?: "上传失败",
                    Toast.LENGTH_SHORT,
                ).show()
                return@launch
            }
            applyStatus(r)
            fileNames[role] = name
            setBanner("已上传")
            render()
        }
    }

    /** 开始填充：需先上传名单或填写编号。 */
    private fun startFill() {
        // A picked roster file is enough even when the ID box is empty. The trimmed text is what
        // startFill(lines) receives.
        val roster = idText.trim()
        if (rosterFileName.isBlank() && roster.isBlank()) {
            Toast.makeText(this, "请先上传名单或填写编号", Toast.LENGTH_SHORT).show()
            return
        }
        setBanner("正在填写…")
        lifecycleScope.launch {
            startFill(roster)
        }
    }

    /**
     * needs_confirm is honoured only when confirmBlank is false, so a confirmed rerun cannot bring
     * the dialog back.
     */
    internal suspend fun runAnwei(confirmBlank: Boolean, confirmedFields: Map<String, Any>?) {
        val r = ApiClient.anweiFillRun(this, jobId, confirmBlank, confirmedFields)
        if (r?.optBoolean("needs_confirm") == true && !confirmBlank) {
            setBanner("请确认后再继续")
            askAnweiConfirm(r)
            return
        }
        if (r?.optBoolean("ok", false) != true) {
            setBanner("开始失败")
            Toast.makeText(this, r?.optString("hint")?.ifBlank { null } ?: "开始失败", Toast.LENGTH_SHORT).show()
            return
        }
        applyStatus(r)
        render()
        // Removes any queued tick before posting, so only one poll loop runs. The first status
        // check comes two seconds after the start.
        poller.removeCallbacks(pollTick)
        poller.postDelayed(pollTick, 2000L)
    }

    /**
     * The positive button continues with the same reply through confirmBlankAndRun. "返回补充" only closes
     * the dialog, leaving the inputs as they were for the user to complete.
     */
    private fun askAnweiConfirm(r: JSONObject) {
        val ctx = this
        val msg = TextView(ctx).apply {
            text = anweiQuestionText(r)
            setTextColor(SoftUi.color(ctx, R.color.pv_text))
            textSize = 15f
            setPadding(SoftUi.dp(ctx, 20), SoftUi.dp(ctx, 8), SoftUi.dp(ctx, 20), SoftUi.dp(ctx, 4))
        }
        val dialog = AlertDialog.Builder(ctx)
            .setTitle("请确认")
            .setView(msg)
            .setPositiveButton("确认留空继续填写") { _, _ ->
                setBanner("正在填写…")
                lifecycleScope.launch { confirmBlankAndRun(r) }
            }
            .setNegativeButton("返回补充", null)
            .create()
        SoftUi.showChoices(dialog)
    }

    /**
     * Builds the lead hint, then one line per question. An object question uses its hint, else its
     * label, else its ask, and a plain string entry is used as it is. Blank and repeated lines are
     * skipped, so a lead hint "A" with questions [{hint:"A"}, {label:"B"}] gives "A\nB".
     */
    private fun anweiQuestionText(r: JSONObject): String {
        val lines = mutableListOf<String>()
        val head = r.optString("hint").trim()
        if (head.isNotEmpty()) lines.add(head)
        val qs = r.optJSONArray("questions")
        if (qs != null) {
            for (i in 0 until qs.length()) {
                val item = qs.optJSONObject(i)
                val line = if (item != null) {
                    item.optString("hint").trim().ifBlank {
                        item.optString("label").trim().ifBlank { item.optString("ask").trim() }
                    }
                } else {
                    qs.optString(i).trim()
                }
                if (line.isNotEmpty() && line !in lines) lines.add(line)
            }
        }
        val text = lines.joinToString("\n")
        return text.ifBlank { "有内容还没写明。可以确认留空后继续，或返回去补充。" }
    }

    /**
     * Maps each question's field (or its col when field is blank) to an empty string, and repeated
     * keys collapse into one. It returns null when there is no questions array or no question
     * names a field.
     */
    internal fun blankConfirmed(r: JSONObject): Map<String, Any>? {
        val qs = r.optJSONArray("questions") ?: return null
        val map = LinkedHashMap<String, Any>()
        for (i in 0 until qs.length()) {
            val item = qs.optJSONObject(i) ?: continue
            val field = item.optString("field").trim().ifBlank { item.optString("col").trim() }
            if (field.isNotEmpty()) map[field] = ""
        }
        return map.ifEmpty { null }
    }

    private fun refreshStatus(thenPoll: Boolean) {
        // Without a job there is nothing to ask, so only the pull indicator is stopped.
        if (jobId.isBlank()) {
            PullRefresh.stop(ptr)
            return
        }
        lifecycleScope.launch {
            try {
                val r = ApiClient.anweiFillStatus(this@AnweiFillActivity, jobId)
                // A missing reply leaves all state and the banner unchanged, and polling stops
                // because no tick is queued.
                if (r == null) return@launch
                // A failed request leaves the state as it was, and a running job is asked again.
                if (!r.optBoolean("ok", true)) {
                    if (thenPoll && jobStatus == "running") poller.postDelayed(pollTick, 2000L)
                    return@launch
                }
                applyStatus(r)
                val st = r.optString("status")
                setBanner(
                    when (st) {
                        "running" -> "正在填写…"
                        "done" -> "已填好，可预览下载"
                        "error" -> r.optString("hint").ifBlank { "填写失败" }
                        else -> "已就绪"
                    },
                )
                render()
                if (thenPoll && st == "running") poller.postDelayed(pollTick, 2000L)
            } finally {
                // Runs on every path, including exceptions, so the pull indicator never stays
                // spinning.
                PullRefresh.stop(ptr)
            }
        }
    }

    /** 保存到手机下载目录并分享微信。 */
    private fun downloadOne(name: String, url: String) {
        setBanner("正在下载到手机…")
        lifecycleScope.launch {
            val bytes = ApiClient.downloadPvAgentFile(this@AnweiFillActivity, url)
            if (bytes == null) {
                setBanner("下载失败")
                return@launch
            }
            writeDownload(name, bytes)
            val msg = WeChatShare.sendBytes(this@AnweiFillActivity, name, bytes)
            setBanner("已保存并分享")
            Toast.makeText(this@AnweiFillActivity, msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * On Android Q and later it inserts a Downloads entry with IS_PENDING set, writes the bytes,
     * then clears the flag so other apps only see the finished file, and returns a relative path.
     * A null insert throws IllegalStateException through error. Older versions write into the
     * app's own external Downloads folder, or into filesDir when external storage is unavailable,
     * replacing any file of the same name.
     */
    private fun writeDownload(fileName: String, bytes: ByteArray): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, WeChatShare.mimeFor(fileName))
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: error("无法保存")
            contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            contentResolver.update(uri, values, null, null)
            return "${Environment.DIRECTORY_DOWNLOADS}/$fileName"
        }
        val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir
        dir.mkdirs()
        val file = File(dir, fileName)
        file.writeBytes(bytes)
        return file.absolutePath
    }

    /**
     * Takes the provider's DISPLAY_NAME when there is one. Otherwise it falls back to the URI's
     * last path segment, then to "table.xlsx".
     */
    private fun displayName(uri: Uri): String {
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (cursor.moveToFirst() && idx >= 0) {
                cursor.getString(idx)?.let { return it }
            }
        }
        return uri.lastPathSegment ?: "table.xlsx"
    }

    /**
     * Intent extra keys kept as public constants.
     */
    companion object {
        const val EXTRA_PATH = "feature_path"
        const val EXTRA_TITLE = "feature_title"
    }
}
