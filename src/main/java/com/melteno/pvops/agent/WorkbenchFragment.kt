/*
 * A home screen that shows a grid of cards, each opening its own activity, and paints their
 * subtitles and count badges from a home bundle fetched through ApiClient. On resume it first
 * paints whatever PageCache and AlarmCache hold, then launches a fetch, starts a PagePoll that
 * repeats pullHome(false), and posts a once-a-second tick that repaints the login row from cache;
 * onPause stops the poll and the tick. A successful pullHome stores the bundle and its related
 * sections in PageCache before repainting, so later paints from cache see the newest data. Every
 * painter checks uiAlive first, because fetches and polls can finish after the view is gone.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.melteno.pvops.agent.databinding.FragmentWorkbenchHomeBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class WorkbenchFragment : Fragment(R.layout.fragment_workbench_home) {

    /**
     * Holds a value only between onViewCreated and onDestroyView; `binding` throws outside that
     * window, so code that can run later reads _binding or checks uiAlive first.
     */
    private var _binding: FragmentWorkbenchHomeBinding? = null
    private val binding get() = _binding!!

    /**
     * Started in onResume on the view lifecycle scope and stopped in both onPause and
     * onDestroyView.
     */
    private val poll = PagePoll { pullHome(false) }
    private val clockTick = object : Runnable {
        override fun run() {
            // Ends the chain once the view is destroyed; otherwise the runnable re-posts itself on
            // the root view every 1000 ms until onPause removes it.
            if (_binding == null) return
            LoginStatusRow.paintFromCache(activity)
            _binding?.root?.postDelayed(this, 1000L)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentWorkbenchHomeBinding.bind(view)
        val act = requireActivity()
        LoginStatusRow.bindOpen(act)

        binding.cardStatus.setOnClickListener {
            startActivity(Intent(requireContext(), StatusMonitorActivity::class.java))
        }

        binding.cardTodos.setOnClickListener {
            // Data cards hand their launch to LoginCollectGuard.promptIfNeeded instead of starting
            // it directly, while the status and notice cards open at once.
            openData {
                startActivity(Intent(requireContext(), TodoRecommendActivity::class.java))
            }
        }
        binding.cardProgress.setOnClickListener {
            openData {
                startActivity(Intent(requireContext(), PlatformProgressActivity::class.java))
            }
        }
        binding.cardNotice.setOnClickListener {
            startActivity(Intent(requireContext(), NoticeCenterActivity::class.java))
        }
        binding.cardAuto.setOnClickListener {
            // The automation card is gated on the "platforms" feature; when it is hidden, a toast
            // shows the account hold hint, or a fixed message if the hint is blank, and nothing
            // opens.
            if (!FeatureCatalog.shown("platforms", FeatureCatalog.openFlags, FeatureCatalog.openPlatforms)) {
                Toast.makeText(
                    requireContext(),
                    WorkshopHealth.accountHoldHint.ifBlank { "这个功能没给你开通" },
                    Toast.LENGTH_SHORT,
                ).show()
                return@setOnClickListener
            }
            startActivity(Intent(requireContext(), AutomationCenterActivity::class.java))
        }
        binding.cardWorkflow.setOnClickListener {
            openData {
                startActivity(Intent(requireContext(), WorkflowMonitorActivity::class.java))
            }
        }
        binding.cardHuman.setOnClickListener {
            openData {
                startActivity(Intent(requireContext(), PendingHumanActivity::class.java))
            }
        }
        binding.cardAlarm.setOnClickListener {
            openData {
                startActivity(Intent(requireContext(), AlarmListActivity::class.java))
            }
        }

        // Either the IME search action or a hardware Enter key-down starts the search and consumes
        // the event; an Enter key-up returns false.
        binding.searchInput.setOnEditorActionListener { _, actionId, event ->
            val go = actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            if (go) {
                runSearch()
                true
            } else false
        }
        // Set once here because the TextWatcher fires only on later edits, so text already present
        // in the field would otherwise leave the button in the wrong state.
        binding.btnClearSearch.visibility =
            if (WorkbenchSearchCopy.showClear(binding.searchInput.text)) View.VISIBLE else View.GONE
        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                binding.btnClearSearch.visibility =
                    if (WorkbenchSearchCopy.showClear(s)) View.VISIBLE else View.GONE
            }
        })
        binding.btnClearSearch.setOnClickListener {
            // Clearing the field triggers afterTextChanged, which hides the clear button again.
            binding.searchInput.setText("")
            binding.searchInput.requestFocus()
        }
        binding.btnSearch.setOnClickListener { runSearch() }
        SoftUi.applyPage(binding.workbenchRefresh)
        // Pull-to-refresh forces a fetch; refresh stops the spinner in its finally block.
        PullRefresh.attach(binding.workbenchRefresh) { refresh(true) }
    }

    override fun onResume() {
        super.onResume()
        // The cached paint comes first so the cards show content at once, before the network
        // refresh replaces it.
        paintHomeCache()
        refresh()
        poll.start(viewLifecycleOwner.lifecycleScope)
        // Removing first keeps repeated resumes from stacking two ticking chains.
        binding.root.removeCallbacks(clockTick)
        binding.root.post(clockTick)
    }

    override fun onPause() {
        _binding?.root?.removeCallbacks(clockTick)
        poll.stop()
        super.onPause()
    }

    /**
     * Does nothing until the view exists.
     */
    fun reload() {
        if (_binding != null) refresh()
    }

    /** Repaints the cards from the cached home bundle, or the login row as empty when none is cached. */
    fun refreshPlatformsUi() {
        if (!uiAlive()) return
        val ctx = context ?: return
        val cached = PageCache.get(ctx, "home_bundle")
        if (cached != null) {
            applyHomeBundle(cached)
        } else {
            LoginStatusRow.paint(activity, null)
        }
    }

    private fun uiAlive(): Boolean =
        _binding != null && isAdded && view != null

    private fun paintHomeCache() {
        val ctx = context ?: return
        paintHumanAlarmFromCache(ctx)
        // The human and alarm cards are painted even when no home bundle is cached.
        val cached = PageCache.get(ctx, "home_bundle") ?: return
        if (!uiAlive()) return
        applyHomeBundle(cached)
    }

    private fun paintHumanAlarmFromCache(ctx: Context) {
        if (!uiAlive()) return
        PageCache.get(ctx, "human_attention")?.let { paintHumanCard(it) }
        AlarmCache.load(ctx)?.let { paintAlarmCard(it) }
    }

    private fun applyHomeBundle(bundle: JSONObject) {
        if (!uiAlive()) return
        val act = activity
        ChromeFresh.setMain(act, bundle)
        // The login row is painted from the bundle only while Prefs reports online; otherwise it
        // is shown as unknown.
        if (act != null && Prefs.isOnline(act)) {
            LoginStatusRow.paintFromBundle(act, bundle)
        } else {
            LoginStatusRow.paintUnknown(act)
        }
        val pending = WorkbenchFresh.isPending(bundle)
        val home = cachedTodos(bundle)
        binding.todosSub.text = WorkbenchCardLogic.todoShortSub(home, pending)
        paintRedBadge(binding.todosBadge, WorkbenchCardLogic.todoPendingCount(home), "单")

        val items = cachedLoginItems(bundle)
        val open = act?.let { Prefs.openPlatformKeys(it) }
        val fraction = LoginStatusRow.loggedFraction(items, open)
        binding.statusSub.text = WorkbenchCardLogic.statusShortSub(fraction)
        binding.statusFraction.apply {
            val ctx = context
            // Colour follows the "logged/total" text: blank is hidden and muted, "0/3" is danger,
            // "3/3" matches on both sides and is success, and "2/3" is warning.
            visibility = if (fraction.isNotBlank()) View.VISIBLE else View.GONE
            text = fraction
            setTextColor(
                when {
                    fraction.isBlank() ->
                        SoftUi.color(ctx, R.color.pv_muted)
                    fraction.startsWith("0/") ->
                        SoftUi.color(ctx, R.color.pv_danger)
                    fraction.substringBefore("/") == fraction.substringAfter("/") ->
                        SoftUi.color(ctx, R.color.pv_success)
                    else -> SoftUi.color(ctx, R.color.pv_warning)
                },
            )
        }

        binding.progressSub.text = "进行中工单总览"
        paintRedBadge(binding.progressBadge, WorkbenchCardLogic.progressPendingCount(bundle), "单")
        binding.autoSub.text = "自动派单 · 审核"
        paintRedBadge(binding.autoBadge, WorkbenchCardLogic.automationPendingCount(bundle), "单")
        val noticeDoc = act?.let { PageCache.get(it, "notice_center") }
        // Falls back to version 0 when the fragment has no activity.
        val version = act?.let { ApiClient.localVersionCode(it) } ?: 0
        // Server rows from the cached "notice_center" document are merged with the local
        // NotificationInbox; homeLine then returns the subtitle and the badge count, using the
        // inbox's read ids.
        val feed = NoticeCenterLogic.mergeFeed(
            NoticeCenterLogic.serverRows(NoticeCenterLogic.storedRows(noticeDoc), version),
            act?.let { NotificationInbox.list(it) } ?: emptyList(),
            version,
        )
        val (noticeLine, noticeCount) = NoticeCenterLogic.homeLine(
            feed,
            "系统通知与提醒",
            act?.let { NotificationInbox.readIds(it) } ?: emptySet(),
        )
        binding.noticeSub.text = noticeLine
        paintRedBadge(binding.noticeBadge, noticeCount, "条")
        val wfMonitor = bundle.optJSONObject("workflow_monitor")
        binding.workflowSub.text = WorkbenchCardLogic.workflowShortSub(wfMonitor, pending)
        paintRedBadge(binding.workflowBadge, WorkbenchCardLogic.workflowRunningCount(wfMonitor), "单")
    }

    /** 徽标文字为空时隐藏 */
    private fun paintRedBadge(view: TextView, count: Int, unit: String) {
        // An empty formatted badge hides the view, so a count that formats to nothing shows no
        // badge.
        val text = WorkbenchCardLogic.formatCountBadge(count, unit)
        view.visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
        view.text = text
    }

    private fun cachedLoginItems(bundle: JSONObject): JSONArray? = LoginStatusRow.itemsFrom(bundle)

    private fun cachedTodos(bundle: JSONObject): JSONObject? {
        val inline = bundle.optJSONObject("todos")
        val hint = inline?.optString("hint").orEmpty()
        // 提示为空或为零时改用 todo_hub 缓存
        if (hint.isBlank() || hint == "回访 · 时效" || hint.startsWith("回访 0")) {
            val ctx = context ?: return inline
            PageCache.get(ctx, "todo_hub")?.let { return it }
        }
        return inline
    }

    private fun refresh(force: Boolean = false) {
        if (!uiAlive()) return
        // Runs on the view lifecycle scope, so the job is cancelled with the view; the finally
        // block stops the spinner even on failure or cancellation, reading _binding because the
        // view may already be gone.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                pullHome(force)
            } finally {
                _binding?.let { PullRefresh.stop(it.workbenchRefresh) }
            }
        }
    }

    private suspend fun pullHome(force: Boolean): Boolean {
        val app = context?.applicationContext ?: return false
        val bundle = ApiClient.getWorkspaceHomeBundle(app, force, true)
        // Once the view is gone nothing is cached or painted; the return value only reports
        // whether a bundle arrived.
        if (!uiAlive()) return bundle != null
        if (bundle != null) {
            // The notice document is cached before applyHomeBundle runs, because that method reads
            // "notice_center" back from PageCache.
            PageCache.put(app, "notice_center", NoticeCenterLogic.cacheDocument(bundle.optJSONObject("notice_center")))
            PageCache.put(app, "home_bundle", bundle)
            // persistOfficialFeatures is called first with the bundle, then with the account
            // features after FeatureCatalog records them.
            ApiClient.persistOfficialFeatures(app, bundle)
            val features = ApiClient.accountFeatures(app)
            FeatureCatalog.remember(features)
            ApiClient.persistOfficialFeatures(app, features)
            applyHomeBundle(bundle)
            val human = bundle.optJSONObject("human_attention")
            val generation = bundle.optJSONObject("generation_alarms")
            // If the bundle carries either section, only those sections are cached and painted; if
            // it carries neither, they are loaded separately.
            if (human != null || generation != null) {
                if (human != null) {
                    PageCache.put(app, "human_attention", human)
                    paintHumanCard(human)
                }
                if (generation != null) {
                    AlarmCache.save(app, generation)
                    paintAlarmCard(generation)
                }
            } else {
                paintHumanAndAlarm(app)
            }
            return true
        }
        // On a failed fetch the official status is refreshed; a changed password or an account
        // hold is then reported to ConnectionMonitor as a failed live probe, and the cards fall
        // back to the cache.
        ApiClient.fetchOfficialStatus(app)
        if (WorkshopHealth.passwordChanged) {
            ConnectionMonitor.noteLiveProbe(
                app,
                false,
                "账号密码不对，请重新输入账号密码。",
            )
        } else if (WorkshopHealth.accountHoldError.isNotBlank()) {
            ConnectionMonitor.noteLiveProbe(app, false, WorkshopHealth.accountHoldLabel)
        }
        paintHomeCache()
        return false
    }

    private fun paintHumanCard(human: JSONObject) {
        if (!uiAlive()) return
        val pending = WorkbenchCardLogic.humanPendingCount(human)
        binding.humanSub.text = "派单异常 · 人工复核"
        paintRedBadge(binding.humanBadge, pending, "单")
    }

    private fun paintAlarmCard(alarms: JSONObject) {
        if (!uiAlive()) return
        val ctx = context ?: return
        val pending = WorkbenchCardLogic.alarmPendingCount(alarms, AlarmCache.doneIds(ctx))
        binding.alarmSub.text = "设备异常实时告警"
        paintRedBadge(binding.alarmBadge, pending, "条")
    }

    private fun paintHumanAndAlarm(app: Context) {
        // Cached values are painted first so the cards are not empty while both requests run.
        paintHumanAlarmFromCache(app)
        viewLifecycleOwner.lifecycleScope.launch {
            // The human-attention list is fetched on Dispatchers.IO with 40 as its argument, while
            // getGenerationAlarms is not wrapped and runs in the launching context.
            val human = withContext(Dispatchers.IO) {
                ApiClient.listHumanAttention(app, 40)
            }
            val generation = ApiClient.getGenerationAlarms(app)
            generation?.let { AlarmCache.save(app, it) }
            if (!uiAlive()) return@launch
            val cached = PageCache.get(app, "human_attention")
            // The fetched list only decides whether to repaint; the card is painted from the
            // "human_attention" cache entry.
            if (cached != null && human != null) paintHumanCard(cached)
            generation?.let { paintAlarmCard(it) }
        }
    }

    private fun openData(block: () -> Unit) {
        LoginCollectGuard.promptIfNeeded(requireContext(), block)
    }

    private fun runSearch() {
        // Search is gated on the "search_export" feature, with the same toast as the automation
        // card.
        if (!FeatureCatalog.shown("search_export", FeatureCatalog.openFlags, FeatureCatalog.openPlatforms)) {
            Toast.makeText(
                requireContext(),
                WorkshopHealth.accountHoldHint.ifBlank { "这个功能没给你开通" },
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        val query = binding.searchInput.text?.toString()?.trim().orEmpty()
        // The check runs on the trimmed text, so input made only of spaces reaches canSearch as an
        // empty string.
        if (!WorkbenchSearchCopy.canSearch(query)) {
            Toast.makeText(requireContext(), "请输入搜索词", Toast.LENGTH_SHORT).show()
            return
        }
        LoginCollectGuard.promptIfNeeded(requireContext()) {
            startActivity(
                Intent(requireContext(), SearchResultActivity::class.java).apply {
                    putExtra("query", query)
                },
            )
        }
    }

    override fun onDestroyView() {
        // The poll is stopped before the view is torn down, and _binding is cleared afterwards so
        // that uiAlive returns false for any late callback.
        poll.stop()
        super.onDestroyView()
        _binding = null
    }
}
