/*
 * Shows a preview of one filled sheet that the workshop computer renders for a given job and file
 * name. The companion `intent` packs the job id, file name, label and source URL into extras, and
 * `onCreate` reads them back under the same keys. `onCreate` builds the page: a title bar, a
 * vertical `host` for the sheet, and an optional button that opens the original file, all inside a
 * pull-to-refresh container. `load` fetches the preview with `anweiFillPreview` and paints it into
 * `host`. It runs once at startup and again on every pull.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.launch

/** 调安规：预览一份填好的表（电脑按任务和文件名给出表格内容）。 */
class AnweiSheetPreviewActivity : ScaledActivity() {

    companion object {
        private const val EXTRA_JOB = "anwei_job_id"
        private const val EXTRA_NAME = "anwei_file_name"
        private const val EXTRA_LABEL = "anwei_file_label"
        private const val EXTRA_URL = "anwei_file_url"

        /**
         * Only builder of the four extras; `onCreate` and `load` read them back with the same
         * keys, so any new extra must be added in both places.
         */
        fun intent(context: Context, jobId: String, name: String, label: String, url: String): Intent =
            Intent(context, AnweiSheetPreviewActivity::class.java)
                .putExtra(EXTRA_JOB, jobId)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_LABEL, label)
                .putExtra(EXTRA_URL, url)
    }

    private lateinit var host: LinearLayout
    private lateinit var ptr: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        val name = intent.getStringExtra(EXTRA_NAME).orEmpty()
        // A blank label falls back to the file name, and the title bar falls back to "预览" when
        // both are blank.
        val label = intent.getStringExtra(EXTRA_LABEL).orEmpty().ifBlank { name }
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val chrome = ChromeFresh.bar(this, label.ifBlank { "预览" })
        host = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(SoftUi.dp(this@AnweiSheetPreviewActivity, 12), SoftUi.dp(this@AnweiSheetPreviewActivity, 8),
                SoftUi.dp(this@AnweiSheetPreviewActivity, 12), SoftUi.dp(this@AnweiSheetPreviewActivity, 16))
            addView(host)
            // The open-original button is added only when a URL was passed; it hands the URL and
            // file name to `openNativeSample`.
            if (url.isNotBlank()) addView(SoftUi.actionBtn(this@AnweiSheetPreviewActivity, "用手机打开原文件", false, true) {
                TemplateSheetUi.openNativeSample(this@AnweiSheetPreviewActivity, lifecycleScope, url, name)
            })
        }
        // The refresh callback reruns `load` with the same name and label, so a pull fetches the
        // same sheet again.
        ptr = PullRefresh.page(this, body) { load(name, label) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            SoftUi.applyPage(this)
            addView(chrome.root)
            addView(ptr, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // The placeholder banner goes into `host` before the first `load`, so the page shows
        // something while the preview is fetched.
        host.addView(SoftUi.banner(this).apply { text = "正在读取这份表…" })
        load(name, label)
    }

    private fun load(name: String, label: String) {
        // The job id is read from the intent on every load; a missing extra becomes an empty
        // string and is still sent.
        val jobId = intent.getStringExtra(EXTRA_JOB).orEmpty()
        // Runs in `lifecycleScope`, so a pending fetch is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            try {
                val res = anweiFillPreview(applicationContext, jobId, name)
                TemplateSheetUi.paint(this@AnweiSheetPreviewActivity, host, res, label) { u, n ->
                    TemplateSheetUi.openNativeSample(this@AnweiSheetPreviewActivity, lifecycleScope, u, n)
                }
            } finally {
                // The spinner stops in `finally`, so it also stops when the fetch or paint throws;
                // the exception itself still propagates.
                PullRefresh.stop(ptr)
            }
        }
    }
}
