/*
 * Shows the work orders the system has set aside for a person, merged from two backend queues: the
 * human-attention list and the pending-human list. Cards first come from PageCache so the screen
 * fills at once, then load() fetches both queues again; it also runs on every resume and on
 * pull-to-refresh. Both the cache path and the network path go through mergeAttention and then
 * render, which rebuilds the card list from scratch. Tapping a card packs the item into a JSON
 * string and hands it to PendingHumanDetailActivity under the "pending_item" extra.
 */
package com.melteno.pvops.agent

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.melteno.pvops.agent.databinding.ActivityPendingHumanBinding
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** 系统判"待人工"的工单列表 —— 点卡片进详情。 */
class PendingHumanActivity : ScaledActivity() {

    private lateinit var binding: ActivityPendingHumanBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPendingHumanBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.phToolbar.setNavigationOnClickListener { finish() }
        // A toolbar action that is always visible opens WorkflowApprovalsActivity; the handler
        // returns true to mark the click as consumed.
        binding.phToolbar.menu.add(R.string.home_review_row).setShowAsActionFlags(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS)
            .setOnMenuItemClickListener { startActivity(Intent(this, WorkflowApprovalsActivity::class.java)); true }
        // 下拉刷新 = 手动重拉人工队列
        PullRefresh.attach(binding.phRefresh) { load() }
        // 先用缓存秒出, 再后台拉最新
        paintPendingCache()
        load()
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    /** 系统原文是 snake_case 代码 (curve_hold/pending_human/...), 只把代码映射成中文业务名;
     *  已是中文原样返回。 */
    private fun humanKind(item: ApiClient.PendingHumanItem): String {
        // A label with an underscore is taken for a raw code, e.g. statusLabel "curve_hold" falls
        // through to the kind table; any kind not in the table also shows "待人工处理".
        val label = item.statusLabel
        if (label.isNotBlank() && !label.contains('_')) return label
        return when (item.kind) {
            "dispatch_fail" -> "派单失败"
            "curve_hold" -> "曲线待审"
            "table_fill_uncertain" -> "表格没填全"
            "pending_human" -> "待人工处理"
            "info_incomplete" -> "资料不全"
            else -> "待人工处理"
        }
    }

    private fun humanTitle(item: ApiClient.PendingHumanItem): String {
        val name = item.userInfo["name"].orEmpty()
        val station = item.userInfo["station_name"].orEmpty()
        val order = item.userInfo["order_no"].orEmpty()
        // title 有些是内部事件名 (table_fill_uncertain), 给人看时过滤掉
        val title = item.title.takeUnless { it.isNullOrBlank() || it == "—" || it.contains('_') }.orEmpty()
        // Priority is name+order, name, station+order, station, order, then the filtered title;
        // e.g. a blank name, station "X" and order "123" gives "X · 123".
        return when {
            name.isNotBlank() && order.isNotBlank() -> "$name · $order"
            name.isNotBlank() -> name
            station.isNotBlank() && order.isNotBlank() -> "$station · $order"
            station.isNotBlank() -> station
            order.isNotBlank() -> order
            title.isNotBlank() -> title
            else -> "未命名工单"
        }
    }

    /** 静默兜底显示上次缓存 (不弹错) */
    private fun paintPendingCache() {
        // When neither cache key yields any item, the method returns early and leaves the current
        // view and empty state untouched.
        val ha = PageCache.get(this, "human_attention")?.let {
            ApiClient.pendingHumanItems(it)
        }.orEmpty()
        val p = PageCache.get(this, "pending_human")?.let {
            ApiClient.pendingHumanItems(it)
        }.orEmpty()
        val items = mergeAttention(ha, p)
        if (items.isEmpty()) return
        render(items)
    }

    /** 按合并后的 id 顺序取工单 (同 id 先到先得), 没有 id 的工单排在最后。 */
    private fun mergeAttention(
        attention: List<ApiClient.PendingHumanItem>,
        pending: List<ApiClient.PendingHumanItem>
    ): List<ApiClient.PendingHumanItem> {
        // HumanReviewLogic decides the id order. byId keeps the first item seen per id, and
        // attention items are added before pending ones, so the attention copy wins a duplicate.
        // Ids with no matching item are dropped. Items with blank ids are appended at the end in
        // attention-then-pending order and are not deduplicated.
        val merged = HumanReviewLogic.mergeAttentionIds(attention.map { it.id }, pending.map { it.id })
        val byId = LinkedHashMap<String, ApiClient.PendingHumanItem>()
        (attention + pending).forEach { if (it.id.isNotBlank()) byId.putIfAbsent(it.id, it) }
        return merged.mapNotNull { byId[it] } + (attention + pending).filter { it.id.isBlank() }
    }

    private fun load() {
        lifecycleScope.launch {
            try {
                // The two fetches run one after the other. A null result counts as a failed fetch;
                // if only one fails, it is treated as an empty list and the other queue still
                // renders.
                val ha = ApiClient.listHumanAttention(this@PendingHumanActivity)
                val p = ApiClient.listPendingHuman(this@PendingHumanActivity)
                // 两个都拉失败 = 网络问题, 保留缓存卡片 (或空态), 不抹成"暂无项目"
                if (ha == null && p == null) {
                    // A child count of zero means no cached cards are on screen, so the offline
                    // hint replaces the empty text only then.
                    if (binding.phList.childCount == 0) {
                        binding.phEmpty.text = "电脑没连上，连上以后下拉刷新。"
                        binding.phEmpty.visibility = View.VISIBLE
                    }
                    return@launch
                }
                // Restores the normal empty text, because an earlier offline pass may have
                // overwritten it.
                binding.phEmpty.setText(R.string.pending_human_empty)
                render(mergeAttention(ha ?: emptyList(), p ?: emptyList()))
            } finally { PullRefresh.stop(binding.phRefresh) }
        }
    }

    private fun render(items: List<ApiClient.PendingHumanItem>) {
        // Clears the old cards first, so painting from cache and then from the network does not
        // stack duplicate cards.
        binding.phList.removeAllViews()
        if (items.isEmpty()) {
            binding.phEmpty.visibility = View.VISIBLE
            return
        }
        binding.phEmpty.visibility = View.GONE
        items.forEach { item ->
            val userName = item.userInfo["name"].orEmpty()
                .ifBlank { item.userInfo["station_name"].orEmpty() }
                .ifBlank { humanTitle(item).substringBefore(" · ") }
            // The note tries rejectReason, then hint, then the missing labels joined with "、",
            // then the first non-blank summary line without "工单号", and finally "需要人工处理".
            val note = item.rejectReason.ifBlank { item.hint }
                .ifBlank {
                    if (item.missingLabels.isNotEmpty()) item.missingLabels.joinToString("、")
                    else item.summary.lineSequence().firstOrNull { it.isNotBlank() && !it.contains("工单号") }.orEmpty()
                }
                .ifBlank { "需要人工处理" }
            binding.phList.addView(WoLine.card(this, userName, note, humanKind(item)) { openDetail(item, userName, note) })
        }
    }

    private fun openDetail(item: ApiClient.PendingHumanItem, userName: String, note: String) {
        // The detail screen reads these key names. status_label holds the translated kind rather
        // than the raw label, and platform_label comes from groupName.
        val o = JSONObject()
            .put("name", userName)
            .put("kind", item.kind)
            .put("guid", item.guid)
            .put("platform", item.platform)
            .put("platform_label", item.groupName)
            .put("status_label", humanKind(item))
            .put("hint", item.hint)
            .put("reject_reason", item.rejectReason)
            .put("wo_no", item.userInfo["wo_no"].orEmpty())
            .put("order_no", item.userInfo["order_no"].orEmpty())
            .put("phone", item.userInfo["phone"].orEmpty())
            .put("address", item.userInfo["address"].orEmpty())
            .put("note", note)
        val arr = JSONArray()
        item.missingLabels.forEach { if (it.isNotBlank()) arr.put(it) }
        o.put("missing", arr)
        // The extra key must equal PendingHumanDetailActivity.EXTRA_ITEM for the detail screen to
        // find the payload.
        startActivity(Intent(this, PendingHumanDetailActivity::class.java).putBig("pending_item", o.toString()))
    }
}
