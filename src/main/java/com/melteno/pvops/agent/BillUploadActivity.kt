/*
 * Lets the user pick spreadsheet files and sends them to a job on a paired computer through
 * ApiClient, then follows that job until it stops running. onCreate resolves the platform, draws
 * the page and calls ensureJob, which creates the job and stores its job_id. Each pick then goes
 * through uploadAll, which adds the files one by one and starts polling through refreshStatus. The
 * fields jobId, hint, files, matchedCount and history are filled from server replies, and render
 * rebuilds the page from them. Uploads are refused until a job id exists.
 */
package com.melteno.pvops.agent

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class BillUploadActivity : ScaledActivity() {
    private lateinit var pageTitle: TextView
    private lateinit var pageReady: TextView
    private lateinit var ptr: SwipeRefreshLayout
    private lateinit var contentRoot: LinearLayout

    /**
     * Starts as "auto" and is replaced in onCreate by platformFromIntent before spec or hint is
     * read.
     */
    internal var platform = "auto"
    private var jobId = ""
    private var hint = ""
    private var files = emptyList<JSONObject>()
    private var matchedCount = 0
    private var history: JSONArray? = null
    /**
     * Becomes true only when a status reply says "running". A failed status request keeps polling
     * only while it is true.
     */
    private var runBusy = false

    private val poller = Handler(Looper.getMainLooper())
    /**
     * Each tick refreshes the status and may post the next tick, so ticks form a single chain on
     * the main looper.
     */
    private val pollTick = Runnable { refreshStatus(thenPoll = true) }

    /**
     * Registered as a property initializer so the launcher exists before the activity starts. A
     * cancelled pick gives an empty list and does nothing.
     */
    private val pickFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@registerForActivityResult
        uploadAll(uris)
    }

    /**
     * A getter, so it follows platform after onCreate changes it.
     */
    private val spec get() = BillUploadCopy.spec(platform)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_feature)
        platform = platformFromIntent(
            intent.getStringExtra(EXTRA_PATH),
            intent.getStringExtra(EXTRA_PLATFORM),
        )
        hint = spec.hint
        pageTitle = findViewById(R.id.pageTitle)
        pageReady = findViewById(R.id.pageReady)
        findViewById<View>(R.id.pageHint).visibility = View.GONE
        title = spec.title
        pageTitle.text = spec.title
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<ScrollView>(R.id.contentScroll).visibility = View.VISIBLE
        contentRoot = findViewById(R.id.contentRoot)
        ptr = findViewById(R.id.contentRefresh)
        // A manual pull refreshes once and never schedules polling.
        PullRefresh.attach(ptr) { refreshStatus(thenPoll = false) }
        findViewById<View>(R.id.loadOverlay).visibility = View.GONE
        render()
        ensureJob()
    }

    override fun onDestroy() {
        // Drops any pending tick so no refresh starts after the activity is gone.
        poller.removeCallbacks(pollTick)
        super.onDestroy()
    }

    private fun setBanner(msg: String) = ReadyCorner.applyTo(pageReady, msg)

    internal fun render() {
        // Every call clears and rebuilds all views from the current fields.
        contentRoot.removeAllViews()
        contentRoot.addView(SoftUi.uploadPlus(this, "添加文件") {
            pickFiles.launch(arrayOf(
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/vnd.ms-excel",
            ))
        })
        if (files.isNotEmpty()) {
            val box = SoftUi.resultBox(this)
            box.text = files.joinToString("\n\n") { f -> BillUploadCopy.fileLine(platform, f) }
            contentRoot.addView(box)
        }
        // A blank hint from the server falls back to the platform's default text.
        val body = if (hint.isNotBlank()) hint else spec.hint
        contentRoot.addView(SoftUi.resultBox(this).apply { text = body })
        contentRoot.addView(SoftUi.actionBtn(this, "历史记录", accent = false) {
            MadeFilesActivity.open(this, "历史记录", history ?: JSONArray())
        })
    }

    private fun ensureJob() {
        setBanner("加载中")
        lifecycleScope.launch {
            val res = ApiClient.billUploadCreate(this@BillUploadActivity, platform)
            // With no reply or ok false, jobId stays blank, so uploadAll refuses later picks.
            if (res == null || !res.optBoolean("ok")) {
                setBanner("电脑暂未连通")
                hint = "请确认助手已配对这台电脑。"
                render()
                return@launch
            }
            applyStatus(res)
            loadHistory()
            setBanner("已就绪")
            render()
            PullRefresh.stop(ptr)
        }
    }

    private suspend fun loadHistory() {
        // A null reply keeps the history loaded earlier.
        val h = ApiClient.billUploadHistory(this, platform) ?: return
        history = h.optJSONArray("items")
    }

    private fun applyStatus(data: JSONObject) {
        // Blank job_id or hint keeps the old value. matchedCount and files are always replaced: a
        // missing files array gives an empty list, and entries that are not objects are dropped.
        jobId = data.optString("job_id").ifBlank { jobId }
        hint = data.optString("hint").ifBlank { hint }
        matchedCount = data.optInt("matched_count")
        val arr = data.optJSONArray("files")
        files = if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    private fun uploadAll(uris: List<Uri>) {
        if (jobId.isBlank()) {
            Toast.makeText(this, "请先等电脑就绪", Toast.LENGTH_SHORT).show()
            return
        }
        setBanner("正在送到电脑识别…")
        lifecycleScope.launch {
            // Files are added in order, and each accepted reply overwrites the shown state.
            for (uri in uris) {
                val name = displayName(uri)
                if (!BillUploadCopy.isSpreadsheetName(name)) {
                    Toast.makeText(this@BillUploadActivity, "请选 xlsx：$name", Toast.LENGTH_SHORT).show()
                    continue
                }
                val res = ApiClient.billUploadAdd(this@BillUploadActivity, platform, jobId, uri)
                // Only no reply, or a rejected file without a sheet, counts as a failed add.
                if (res != null && (res.optBoolean("ok") || res.optString("error") != "no_sheet")) {
                    applyStatus(res)
                } else {
                    // The toast shows the server's hint, or "添加失败" when the hint is blank or there
                    // is no reply.
                    setBanner("添加失败")
                    Toast.makeText(
                        this@BillUploadActivity,
                        res?.optString("hint")?.ifBlank { null } ?: "添加失败",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
            loadHistory()
            // matchedCount comes from the last reply applied. For example, 3 gives "正在自动上传 3 张".
            setBanner(if (matchedCount > 0) "正在自动上传 $matchedCount 张" else "已识别，没有可传的")
            render()
            // Removing the pending tick first keeps a second upload from starting a second polling
            // chain.
            poller.removeCallbacks(pollTick)
            poller.postDelayed(pollTick, 1500L)
        }
    }

    private fun refreshStatus(thenPoll: Boolean) {
        // Without a job there is nothing to ask, so only the spinner is stopped.
        if (jobId.isBlank()) {
            PullRefresh.stop(ptr)
            return
        }
        lifecycleScope.launch {
            try {
                // A null reply returns here. The finally block still stops the spinner, but
                // polling ends.
                val res = ApiClient.billUploadStatus(this@BillUploadActivity, platform, jobId) ?: return@launch
                // A failed request leaves the state as it was, and a running job is asked again.
                if (!res.optBoolean("ok", true)) {
                    // A reply without an ok key counts as success.
                    if (thenPoll && runBusy) poller.postDelayed(pollTick, 2000L)
                    return@launch
                }
                applyStatus(res)
                val status = res.optString("status")
                runBusy = status == "running"
                // History is reloaded only once the job is no longer running.
                if (!runBusy) loadHistory()
                // Any other status, including an empty one, shows "已就绪".
                val banner = when (status) {
                    "running" -> "正在自动上传…"
                    "done" -> res.optString("hint").ifBlank { "已按清单处理完" }
                    "error" -> res.optString("hint").ifBlank { "上传失败" }
                    else -> "已就绪"
                }
                setBanner(banner)
                render()
                // Later ticks come every 2000 ms, after the first tick at 1500 ms from uploadAll.
                if (thenPoll && status == "running") poller.postDelayed(pollTick, 2000L)
            } finally {
                PullRefresh.stop(ptr)
            }
        }
    }

    /**
     * Uses the provider's display name when it is present. Otherwise it falls back to the last
     * path segment, then to "bill.xlsx".
     */
    private fun displayName(uri: Uri): String {
        contentResolver.query(uri, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (c.moveToFirst() && idx >= 0) c.getString(idx)?.let { return it }
        }
        return uri.lastPathSegment ?: "bill.xlsx"
    }

    companion object {
        const val EXTRA_PATH = "feature_path"
        const val EXTRA_PLATFORM = "bill_platform"
        const val EXTRA_TITLE = "feature_title"

        /**
         * A trimmed explicit value is kept only if it is "om", "auto" or "hyyw". For example, " om
         * " gives "om", while "x" with an unknown path gives "auto".
         */
        fun platformFromIntent(path: String?, explicit: String?): String {
            val e = explicit?.trim().orEmpty()
            if (e == "om" || e == "auto" || e == "hyyw") return e
            return BillUploadCopy.platformOf(path.orEmpty()) ?: "auto"
        }
    }
}
