/*
 * Runs a PC-side job that fetches invoice attachments. It works either from invoice numbers in
 * uploaded material or pasted text, or from a region and an invoice-date range. onCreate sets the
 * quick range to this month, paints the form with render and calls load, which reads the export
 * folder, the history and the region list. start checks the input and hands the run to startRun.
 * applyStatus folds each PC answer into jobId, status, hint, progress and files, and refreshStatus
 * posts pollTick again every two seconds while the status stays running. render rebuilds the whole
 * form from these fields, so the methods here follow their state changes with a call to it.
 */
package com.melteno.pvops.agent

import android.app.DatePickerDialog
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.melteno.pvops.agent.databinding.ActivityNativeFeatureBinding

import java.time.LocalDate

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * 下载发票附件：交含发票编号的材料（二维码图片等）或贴编号，电脑按编号取；都没有时按地区和开票日期取。
 * 跑起来后每两秒问一次进度，可暂停、继续；取回的附件可存到手机，二维码图片可一起发微信；
 * 电脑那头的导出位置也在这里设。
 */
class InvoiceAnnexActivity : ScaledActivity() {
    /** 取回的一份附件；folder 是存到手机下载目录时的子目录。 */
    internal data class AnnexFile(val name: String, val url: String, val folder: String)

    private lateinit var binding: ActivityNativeFeatureBinding

    /**
     * Blank until a status answer carries job_id; applyStatus never clears it, and while it is
     * blank refreshStatus only stops the pull spinner.
     */
    internal var jobId = ""
    /**
     * Name of the chosen region chip, blank for none; saveAll also passes it to logFileAction.
     */
    internal var region = ""
    /**
     * Start and end dates as LocalDate.toString text (yyyy-MM-dd); this fixed width is what lets
     * rangeProblem order them by plain string comparison.
     */
    internal var dateFrom = ""
    internal var dateTo = ""
    /** 日期快选：month 本月、last 上月、all 全部日期、custom 自己选。 */
    internal var quick = "month"
    /**
     * Shown on the upload button once not blank; start reads a non-blank value as material already
     * uploaded and then skips the date check.
     */
    internal var uploadNames = ""
    /**
     * PC export folder as toolExportDir reported it; blank is labelled 默认 on the button.
     */
    internal var exportDir = ""
    /**
     * Set by start so further taps are ignored; refreshStatus clears it as soon as a status other
     * than running arrives.
     */
    internal var runBusy = false

    /**
     * Job state from the PC; running, paused, done and error are handled, and blank (no run yet)
     * makes summary empty.
     */
    private var status = ""
    private var hint = ""
    private var progress = 0
    /**
     * render recreates the paste field each time, so this copy, kept current by the text watcher,
     * is what refills it; regionQuery below works the same way.
     */
    private var pasted = ""
    private var regionQuery = ""
    private var regions: List<String> = emptyList()
    /**
     * Downloads that have both a name and a url; replaced only when a status answer carries a
     * downloads array.
     */
    private var files: List<AnnexFile> = emptyList()
    /**
     * items of invoiceAnnexHistory, at most 20 rows; null until loaded, and the history button
     * then opens an empty list.
     */
    private var history: JSONArray? = null

    /**
     * Main-looper handler, so pollTick and the render it leads to run on the UI thread.
     */
    internal val poller = Handler(Looper.getMainLooper())
    /**
     * One poll; refreshStatus(true) posts this same Runnable again 2 s later while the job is
     * running, which is what forms the loop.
     */
    internal val pollTick = Runnable { refreshStatus(true) }

    /**
     * Several documents at once; an empty list, as on cancel, leaves everything as it was.
     */
    private val pickFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@registerForActivityResult
        setBanner("正在上传…")
        lifecycleScope.launch { uploadAnnex(uris, this@InvoiceAnnexActivity) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNativeFeatureBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val t = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "下载发票附件" }
        title = t
        binding.pageTitle.text = t
        binding.pageHint.visibility = View.GONE
        binding.btnBack.setOnClickListener { finish() }
        binding.contentScroll.visibility = View.VISIBLE
        binding.loadOverlay.visibility = View.GONE
        // Pull-to-refresh asks once and does not start a poll loop, because thenPoll is false.
        PullRefresh.attach(binding.contentRefresh) { refreshStatus(false) }
        // Fills dateFrom and dateTo before the first render so the date buttons show values; on
        // the 17th of a month, for example, that is the 1st to the 17th.
        applyQuick("month", LocalDate.now())
        render()
        load()
    }

    override fun onDestroy() {
        // Drops a pending tick so no poll runs after the screen is gone.
        poller.removeCallbacks(pollTick)
        super.onDestroy()
    }

    internal fun setBanner(msg: String) = ReadyCorner.applyTo(binding.pageReady, msg)

    /** 全部日期时不带起止日期。 */
    internal fun getAllDates(): Boolean = quick == "all"

    /**
     * quick is set even when quickRange returns null, so all and custom keep whatever dates were
     * set before.
     */
    private fun applyQuick(key: String, today: LocalDate) {
        quick = key
        val range = quickRange(key, today) ?: return
        dateFrom = range.first
        dateTo = range.second
    }

    /**
     * Clears and rebuilds every view from the fields above, so anything typed must already sit in
     * pasted or regionQuery before it runs.
     */
    internal fun render() {
        val root = binding.contentRoot
        root.removeAllViews()
        val ctx = this
        root.addView(SoftUi.uploadPlus(ctx, uploadNames.ifBlank { "上传含发票编号的材料" }) {
            pickFiles.launch(arrayOf("image/*", "application/pdf", "*/*"))
        })
        root.addView(SoftUi.insetField(ctx, "也可以贴发票编号，一行一个").apply {
            setText(pasted)
            minLines = 3
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            gravity = Gravity.TOP or Gravity.START
            addTextChangedListener(SikeLineTextWatcher { pasted = it })
        })
        root.addView(SoftUi.sectionLabel(ctx, "没有材料和编号时，按地区和开票日期取"))
        // Typing only stores the text; submitting stores it and reloads the chip list.
        root.addView(SoftUi.searchBar(ctx, "搜地区", regionQuery, { text, _ -> regionQuery = text }) {
            regionQuery = it
            loadRegions()
        }.first)
        val chips = SoftUi.wrapChips(ctx)
        for (r in regions) SoftUi.addWrapChip(chips, SoftUi.chip(ctx, r, r == region) {
            // Tapping the chosen region again clears the choice.
            region = if (region == r) "" else r
            render()
        })
        root.addView(chips)
        val dates = SoftUi.oneLineChips(ctx)
        for ((key, label) in QUICK) SoftUi.addOneLineChip(dates, SoftUi.chip(ctx, label, quick == key) {
            applyQuick(key, LocalDate.now())
            render()
        })
        root.addView(dates)
        // With all dates there is no range, so the start and end buttons are left out.
        if (!getAllDates()) {
            root.addView(SoftUi.twoCol(ctx,
                SoftUi.compactBtn(ctx, "起 ${dateFrom.ifBlank { "选日期" }}") { pickDate(true) },
                SoftUi.compactBtn(ctx, "止 ${dateTo.ifBlank { "选日期" }}") { pickDate(false) }))
        }
        root.addView(SoftUi.actionBtn(ctx, "开始下载", accent = true, fill = true) { start() })
        // Pause appears only while running and continue only while paused; other states show
        // neither.
        if (status == "running") root.addView(SoftUi.actionBtn(ctx, "暂停", accent = false, fill = true) { pauseOrResume(true) })
        if (status == "paused") root.addView(SoftUi.actionBtn(ctx, "继续", accent = true, fill = true) { pauseOrResume(false) })
        val summary = summary()
        if (summary.isNotBlank()) root.addView(SoftUi.resultBox(ctx).apply { text = summary })
        if (files.isNotEmpty()) {
            root.addView(SoftUi.actionBtn(ctx, "保存到手机", accent = false, fill = true) { saveAll() })
            // Only attachments whose MIME starts with image/ are offered for the WeChat share.
            val images = files.filter { InvoiceAnnexCopy.mimeFor(it.name).startsWith("image/") }
            if (images.isNotEmpty()) root.addView(SoftUi.actionBtn(ctx, "保存并发微信（${images.size} 张二维码）", accent = true, fill = true) {
                setBanner("正在下载到手机…")
                lifecycleScope.launch { shareAllImages(images, this@InvoiceAnnexActivity) }
            })
        }
        root.addView(SoftUi.actionBtn(ctx, "电脑导出位置 · ${exportDir.ifBlank { "默认" }}", accent = false, fill = true) { askExportDir() })
        root.addView(SoftUi.actionBtn(ctx, "历史记录", accent = false, fill = true) {
            MadeFilesActivity.open(this, "历史记录", MadeFilesActivity.keepOpenable(history ?: JSONArray()))
        })
    }

    /**
     * Joins the status head, the hint and one line per file, dropping blanks. Running at 40 % with
     * hint h and files a and b gives 正在取 · 40%, h, a and b on four lines; an unknown status gives
     * an empty head, which is dropped too.
     */
    private fun summary(): String {
        if (status.isBlank()) return ""
        val head = when (status) {
            "running" -> "正在取 · $progress%"
            "paused" -> "已暂停 · $progress%"
            "done" -> "已取完"
            "error" -> "没取成"
            else -> ""
        }
        val names = files.joinToString("\n") { it.name }
        return listOf(head, hint, names).filter { it.isNotBlank() }.joinToString("\n")
    }

    /** 导出位置、地区和历史一起取；连不上时只改角标。 */
    private fun load() {
        setBanner("加载中")
        lifecycleScope.launch {
            // The export folder doubles as the connection check; history and regions load only
            // after it answers ok.
            val dir = ApiClient.toolExportDir(this@InvoiceAnnexActivity, "invoice_annex")
            if (!dir.optBoolean("ok", false)) {
                setBanner("电脑暂未连通")
                return@launch
            }
            exportDir = dir.optString("export_dir")
            history = invoiceAnnexHistory(this@InvoiceAnnexActivity, 20)?.optJSONArray("items")
            setBanner("已就绪")
            // Repaints the form when its regions arrive, which also shows the export folder and
            // history just read.
            loadRegions()
        }
    }

    /**
     * Each items entry may be an object with a name or a plain string. Blank names are dropped,
     * and so are objects without a name, because optString gives an empty string there instead of
     * falling back to the string form.
     */
    private fun loadRegions() {
        lifecycleScope.launch {
            val r = ApiClient.invoiceAnnexRegions(this@InvoiceAnnexActivity, regionQuery.trim())
            val arr = r.optJSONArray("items") ?: JSONArray()
            regions = (0 until arr.length()).mapNotNull { i ->
                (arr.optJSONObject(i)?.optString("name") ?: arr.optString(i)).takeIf { it.isNotBlank() }
            }
            render()
        }
    }

    private fun pickDate(start: Boolean) {
        // A blank or unparsable date opens the picker on today.
        val shown = runCatching { LocalDate.parse(if (start) dateFrom else dateTo) }.getOrElse { LocalDate.now() }
        val done = pickDateCallback(start, this)
        // DatePickerDialog months are 0-based, hence m + 1 here and monthValue - 1 below.
        DatePickerDialog(this, { _, y, m, d -> done(LocalDate.of(y, m + 1, d).toString()) },
            shown.year, shown.monthValue - 1, shown.dayOfMonth).show()
    }

    /** 有材料或编号时按编号取，不看日期；按地区和日期取时先查日期范围。 */
    private fun start() {
        if (runBusy) return
        val hasUpload = uploadNames.isNotBlank()
        // The date check runs only when there are neither pasted numbers nor uploaded material.
        if (pasted.isBlank() && !hasUpload) {
            val problem = rangeProblem(dateFrom, dateTo, getAllDates())
            if (problem != null) {
                Toast.makeText(this, problem, Toast.LENGTH_SHORT).show()
                return
            }
        }
        // Set before launching so a double tap cannot start two runs.
        runBusy = true
        setBanner("正在开始…")
        lifecycleScope.launch { startRun(pasted.trim(), hasUpload, this@InvoiceAnnexActivity) }
    }

    /**
     * Blank or missing fields keep their old value, so a partial answer such as
     * {"status":"paused"} changes only status. files is rebuilt only when downloads is present,
     * and a file without a folder goes to FOLDER.
     */
    internal fun applyStatus(r: JSONObject) {
        jobId = r.optString("job_id").ifBlank { jobId }
        status = r.optString("status").ifBlank { status }
        hint = r.optString("hint").ifBlank { hint }
        progress = r.optInt("progress", progress)
        val arr = r.optJSONArray("downloads") ?: return
        files = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .filter { it.optString("name").isNotBlank() && it.optString("url").isNotBlank() }
            .map { AnnexFile(it.optString("name"), it.optString("url"), it.optString("folder").ifBlank { FOLDER }) }
    }

    private fun refreshStatus(thenPoll: Boolean) {
        // No job yet, so there is nothing to ask, but the pull spinner must still stop.
        if (jobId.isBlank()) {
            PullRefresh.stop(binding.contentRefresh)
            return
        }
        lifecycleScope.launch {
            try {
                val r = ApiClient.invoiceAnnexStatus(this@InvoiceAnnexActivity, jobId)
                if (!r.optBoolean("ok", false)) {
                    // A failed poll keeps the loop going while the last known status is running.
                    if (thenPoll && status == "running") poller.postDelayed(pollTick, 2000L)
                    return@launch
                }
                applyStatus(r)
                // Any non-running status ends the busy state, so start works again.
                if (status != "running") runBusy = false
                // A finished run adds to the history, so the list is read again.
                if (status == "done") history = invoiceAnnexHistory(this@InvoiceAnnexActivity, 20)?.optJSONArray("items")
                setBanner(
                    when (status) {
                        "running" -> "正在下载…"
                        "paused" -> "已暂停"
                        "done" -> "已取完，可保存"
                        "error" -> hint.ifBlank { "下载失败" }
                        else -> "已就绪"
                    },
                )
                render()
                // Posts the tick again only when asked to poll and the job is still running;
                // paused, done and error end the loop.
                if (thenPoll && status == "running") poller.postDelayed(pollTick, 2000L)
            } finally {
                // In finally so the spinner stops even when the request throws.
                PullRefresh.stop(binding.contentRefresh)
            }
        }
    }

    private fun pauseOrResume(pause: Boolean) {
        // Removing the pending tick first keeps an earlier poll from overwriting the state this
        // call brings back.
        poller.removeCallbacks(pollTick)
        lifecycleScope.launch {
            val r = if (pause) ApiClient.invoiceAnnexPause(this@InvoiceAnnexActivity, jobId)
            else ApiClient.invoiceAnnexResume(this@InvoiceAnnexActivity, jobId)
            // On failure only a toast appears and no tick is posted again.
            if (!r.optBoolean("ok", false)) {
                Toast.makeText(this@InvoiceAnnexActivity, r.optString("hint").ifBlank { "没办成" }, Toast.LENGTH_SHORT).show()
                return@launch
            }
            applyStatus(r)
            setBanner(if (pause) "已暂停" else "正在下载…")
            render()
            // Polling resumes only when the answer says running, as after continue.
            if (status == "running") poller.postDelayed(pollTick, 2000L)
        }
    }

    private fun saveAll() {
        setBanner("正在下载到手机…")
        lifecycleScope.launch {
            var saved = 0
            var how = ""
            for (f in files) {
                // Files are fetched one after another; a file whose download returns null is
                // skipped without stopping the rest.
                val bytes = ApiClient.downloadPvAgentFile(this@InvoiceAnnexActivity, f.url) ?: continue
                // how keeps the message of the last file written, which the toast shows.
                how = writeDownload(f.folder, f.name, bytes, InvoiceAnnexCopy.mimeFor(f.name))
                saved++
            }
            // Nothing saved means there were no files or every download returned null.
            if (saved == 0) {
                setBanner("下载失败")
                return@launch
            }
            setBanner("已保存 $saved 个到手机")
            Toast.makeText(this@InvoiceAnnexActivity, how, Toast.LENGTH_SHORT).show()
            ApiClient.logFileAction(this@InvoiceAnnexActivity, "invoice_annex", "$saved 个发票附件", region, false)
        }
    }

    internal fun writeDownload(folder: String, name: String, bytes: ByteArray, mime: String): String =
        WeChatShare.saveToDownloads(this, name, bytes, folder, mime)

    private fun askExportDir() {
        val input = EditText(this).apply {
            hint = "电脑上的文件夹，如 D:\\发票附件"
            setText(exportDir)
            SoftUi.dialogField(this)
        }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
            addView(input)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("电脑导出位置")
            .setView(body)
            .setPositiveButton("保存") { _, _ ->
                lifecycleScope.launch {
                    // A null text becomes an empty string, and the form is repainted after
                    // saveExportDir returns.
                    saveExportDir(this@InvoiceAnnexActivity, input.text?.toString()?.trim().orEmpty())
                    render()
                }
            }
            .setNegativeButton("取消", null)
            .create()
        SoftUi.showChoices(dialog)
    }

    /**
     * Falls back from the display name to the URI's last path segment, then to a fixed name.
     */
    internal fun fileName(uri: Uri): String = uriDisplayName(uri) ?: uri.lastPathSegment ?: "发票.png"

    companion object {
        const val EXTRA_PATH = "feature_path"
        const val EXTRA_TITLE = "feature_title"
        private const val FOLDER = "发票附件"
        /**
         * The order here is the order of the date chips.
         */
        private val QUICK = listOf("month" to "本月", "last" to "上月", "all" to "全部日期", "custom" to "自己选")

        /** 快选对应的起止日期（yyyy-MM-dd）；全部日期和自己选不改日期，为 null。 */
        fun quickRange(key: String, today: LocalDate): Pair<String, String>? = when (key) {
            "month" -> today.withDayOfMonth(1).toString() to today.toString()
            "last" -> today.minusMonths(1).withDayOfMonth(1).let { it.toString() to it.plusMonths(1).minusDays(1).toString() }
            else -> null
        }

        /** 按日期取之前的检查：全部日期不查；否则起止都要有，且起不晚于止。null 为可以开始。 */
        fun rangeProblem(from: String, to: String, allDates: Boolean): String? = when {
            allDates -> null
            from.isBlank() || to.isBlank() -> "请选好开票日期的起止"
            // Both dates are yyyy-MM-dd text, so the string test orders them like dates.
            from > to -> "开始日期不能晚于结束日期"
            else -> null
        }
    }
}
