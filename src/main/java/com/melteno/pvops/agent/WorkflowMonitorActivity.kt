/*
 * Lists workflows from ApiClient.listWorkflows, filtered by an actor chip, a kind chip and the
 * search box, and opens WorkflowDetailActivity for a tapped row. On create it paints both chip
 * rows, shows any cached page for the current filters, then starts a network load. Each load takes
 * a new loadSeq value, so only the newest response is rendered. A response can replace the kind
 * chip options. Results fetched with an empty search box are cached per actor and kind.
 */
package com.melteno.pvops.agent

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.melteno.pvops.agent.databinding.ActivityWorkflowMonitorBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject

/**
 * 工作流监控列表。
 */
class WorkflowMonitorActivity : ScaledActivity() {

    private lateinit var binding: ActivityWorkflowMonitorBinding
    /**
     * Holds the pending debounced reload so the next keystroke can cancel it.
     */
    private var searchJob: Job? = null
    /**
     * Counts load calls. A response is applied only if its captured value still matches.
     */
    private var loadSeq = 0
    private var actor = "all"
    /**
     * An empty string selects every kind. kindOpts starts with only that entry until a response
     * supplies its own list.
     */
    private var kind = ""
    private var kindOpts = listOf("" to "全部类型")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWorkflowMonitorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        val chromeBar = ChromeFresh.bar(this, "工作流监控")
        binding.wfChrome.addView(chromeBar.root)
        SoftUi.applyPage(binding.root)
        PullRefresh.attach(binding.wfRefresh) { load() }
        binding.wfSearch.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            ) {
                load()
                true
            } else false
        }
        binding.wfSearchGo.setOnClickListener { load() }
        binding.wfSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Debounce: reload shortly after the user stops typing
                searchJob?.cancel()
                searchJob = lifecycleScope.launch {
                    // Each keystroke within 280 ms cancels the previous job, so one load runs
                    // after typing pauses.
                    delay(280)
                    load()
                }
            }
        })
        paintActorChips()
        paintKindChips()
        // Runs before load() so cached rows appear while the request is in flight.
        paintWorkflowCache()
        load()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun paintActorChips() {
        FilterChips.paint(
            this,
            binding.wfActorChips,
            WorkflowCopy.ACTOR_OPTS.map { (id, label) -> FilterChips.Item(id, label, actor == id) },
        ) { id ->
            actor = id
            // Repaints so the checked chip follows the new actor before reloading.
            paintActorChips()
            load()
        }
    }

    private fun paintKindChips() {
        FilterChips.paint(
            this,
            binding.wfKindChips,
            kindOpts.map { (id, label) -> FilterChips.Item(id, label, kind == id) },
        ) { id ->
            kind = id
            paintKindChips()
            load()
        }
    }

    /**
     * For example, actor "all" with kind "" gives "workflow_all_". Each actor and kind pair has
     * its own cache entry.
     */
    private fun workflowCacheKey(): String = "workflow_${actor}_$kind"

    private fun paintWorkflowCache() {
        // Only unsearched results are ever cached, so a cache hit would not match a non-empty
        // query.
        if (binding.wfSearch.text?.isNotEmpty() == true) return
        val cached = PageCache.get(this, workflowCacheKey()) ?: return
        render(cached.optJSONArray("items") ?: JSONArray())
    }

    fun load() {
        // For example, two quick loads take seq 1 and 2. When the first response arrives, loadSeq
        // is 2, so it is dropped.
        val seq = ++loadSeq
        lifecycleScope.launch {
            try {
                val root = ApiClient.listWorkflows(
                    this@WorkflowMonitorActivity,
                    binding.wfSearch.text?.toString().orEmpty(),
                    kind,
                    actor,
                )
                // A newer request has started since this one; its response is dropped.
                if (seq != loadSeq) return@launch
                // Shows a toast and renders nothing. The finally block still stops the refresh
                // spinner.
                if (root == null) {
                    Toast.makeText(this@WorkflowMonitorActivity, R.string.wb_need_pc, Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // Only a non-empty kinds array replaces the options. Non-object entries are
                // skipped, and a blank label falls back to the id.
                root.optJSONObject("filters")?.optJSONArray("kinds")?.let { kinds ->
                    if (kinds.length() > 0) {
                        val parsed = buildList {
                            for (i in 0 until kinds.length()) {
                                val o = kinds.optJSONObject(i) ?: continue
                                add(
                                    o.optString("id") to o.optString("label").ifBlank { o.optString("id") },
                                )
                            }
                        }
                        // Pair lists compare by value, so the chips repaint only when an id, a
                        // label or the order changed.
                        if (parsed != kindOpts) {
                            kindOpts = parsed
                            paintKindChips()
                        }
                    }
                }
                render(root.optJSONArray("items") ?: JSONArray())
                // Mirrors the check in paintWorkflowCache, which keeps search results out of the
                // cache.
                if (binding.wfSearch.text.isNullOrEmpty()) {
                    PageCache.put(this@WorkflowMonitorActivity, workflowCacheKey(), root)
                }
            } finally {
                // Also runs after an early return or when the coroutine fails or is cancelled.
                PullRefresh.stop(binding.wfRefresh)
            }
        }
    }

    private fun render(arr: JSONArray) {
        binding.wfList.removeAllViews()
        // Counts rows whose status_label is either of the two in-progress/paused labels. Zero
        // selects the "none" string.
        var live = 0
        for (i in 0 until arr.length()) {
            val st = arr.optJSONObject(i)?.optString("status_label").orEmpty()
            if (st == "进行中" || st == "已暂停") live++
        }
        binding.wfLive.text = if (live > 0) {
            getString(R.string.wb_workflow_live_n, live)
        } else {
            getString(R.string.wb_workflow_live_none)
        }
        binding.wfEmpty.visibility = if (arr.length() == 0) View.VISIBLE else View.GONE
        for (i in 0 until arr.length()) {
            val it = arr.optJSONObject(i) ?: continue
            // Without a subtitle, non-blank parts are joined with spaces. For example, progress
            // "2/4", actor "" and kind "K" give "2/4 K".
            val sub = it.optString("subtitle").ifBlank {
                listOf(
                    it.optString("progress_label"),
                    it.optString("actor_label"),
                    it.optString("kind_label"),
                ).filter { s -> s.isNotBlank() }.joinToString(" ")
            }
            binding.wfList.addView(
                WoLine.card(
                    this,
                    WorkflowCopy.rowTitle(it),
                    sub,
                    it.optString("status_label").ifBlank { it.optString("time_label") },
                ) {
                    // A missing id is passed as an empty string, because optString returns "" for
                    // absent keys.
                    startActivity(
                        Intent(this, WorkflowDetailActivity::class.java)
                            .putExtra("workflow_id", it.optString("id")),
                    )
                },
            )
        }
    }
}
