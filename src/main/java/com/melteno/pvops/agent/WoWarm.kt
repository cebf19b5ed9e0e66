/*
 * Prefetches per-work-order data (detail, nearby orders and one day's curve) into the WoPrep cache
 * and skips anything already cached. fromItem turns list JSON into Row values, order builds the
 * prefetch list, and fillQueued feeds rows one at a time to a caller-supplied fill. Before each
 * dequeue it checks the single boosted slot, so a row passed to boost jumps ahead. ensureCurve
 * reads the cached detail item to fill in missing identifiers, so running ensureDetail first gives
 * it more fallbacks.
 */
package com.melteno.pvops.agent

import android.content.Context
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 工单预热：只负责把 WoPrep 文件补齐，以及被点中的行优先补。
 *
 * 三类文件
 * 1. detail  工单详情原包（含 item）。
 * 2. near    附近工单。
 * 3. curve   指定日期的采集曲线。
 *
 * 排队：fillQueued 每取一行前先读 boosted，用户点中即插队。
 */
object WoWarm {

    /**
     * A row's identity is platform plus id, and the other fields are optional identifiers that
     * stay blank when unknown.
     */
    data class Row(
        val platform: String,
        val id: String,
        val powerNo: String = "",
        val address: String = "",
        val psGuid: String = "",
        val orderGuid: String = "",
        val nbSn: String = "",
    )

    fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * This is a single slot, so a second boost before the next take replaces the first.
     */
    @Volatile private var boosted: Row? = null

    /** 把 list-items JSON 折成 Row；缺平台或 id 时返回 null。 */
    fun fromItem(item: JSONObject, platformFallback: String = ""): Row? {
        val platform = item.optString("platform").ifBlank { platformFallback }
        // The id comes from "id" or "wo_id". powerNo tries power_no, then station_no, then
        // order_no.
        val id = item.optString("id").ifBlank { item.optString("wo_id") }
        if (platform.isBlank() || id.isBlank()) return null
        return Row(
            platform = platform, id = id,
            powerNo = item.optString("power_no").ifBlank { item.optString("station_no") }
                .ifBlank { item.optString("order_no") },
            address = item.optString("address"),
            psGuid = item.optString("ps_guid").ifBlank { item.optString("station_guid") },
            orderGuid = item.optString("order_guid"),
            nbSn = item.optString("nb_sn").ifBlank { item.optString("inverter_sn") },
        )
    }

    /**
     * 预热顺序：pinned 首位，最多 [cap] 条；去重、丢空。
     */
    fun order(pinned: Row?, visible: List<Row>, cap: Int = 20): List<Row> {
        val seen = LinkedHashMap<String, Row>()
        fun put(r: Row?) {
            if (r == null || r.platform.isBlank() || r.id.isBlank()) return
            // The NUL separator keeps platform "a:b" with id "c" distinct from platform "a" with
            // id "b:c".
            val k = "${r.platform}\u0000${r.id}"
            // The cap counts only accepted unique rows, with pinned counted first: with cap 20
            // that is the pinned row plus 19 visible rows. A visible copy of pinned is dropped,
            // and cap 0 yields an empty list.
            if (k !in seen && seen.size < cap) seen[k] = r
        }
        put(pinned)
        visible.forEach { put(it) }
        return seen.values.toList()
    }

    /** detail、near 与 [day] 当日曲线都已缓存时为 true。 */
    fun ready(context: Context, row: Row, day: String): Boolean =
        WoPrep.detail(context, row.platform, row.id) != null &&
            WoPrep.near(context, row.platform, row.id) != null &&
            curveHasPoints(WoPrep.curve(context, row.platform, row.id, day))

    // -- 单项补齐：命中缓存即 no-op --

    suspend fun ensureDetail(context: Context, row: Row) {
        if (WoPrep.detail(context, row.platform, row.id) != null) return
        val env = ApiClient.getWorkspaceWorkOrderDetail(context, row.platform, row.id) ?: return
        // A missing "ok" counts as success, so only an explicit false skips saving. A null or
        // unsaved result leaves the cache empty, so a later call tries again.
        if (env.optBoolean("ok", true)) WoPrep.saveDetail(context, row.platform, row.id, env)
    }

    suspend fun ensureNear(context: Context, row: Row) {
        if (WoPrep.near(context, row.platform, row.id) != null) return
        val near = ApiClient.getTodoNearby(
            context, row.platform,
            powerNo = row.powerNo, woId = row.id, radiusKm = 10.0, address = row.address,
        ) ?: return
        if (near.optBoolean("ok", true)) WoPrep.saveNear(context, row.platform, row.id, near)
    }

    /**
     * 记下用户此刻点中的行，[fillQueued] 下次取行时优先处理；新值覆盖旧值。
     */
    fun boost(row: Row) { synchronized(this) { boosted = row } }

    /**
     * Reading and clearing under one lock means each boosted row is taken once.
     */
    private fun takeBoost(): Row? = synchronized(this) { boosted.also { boosted = null } }

    /** 当日桶须有 ≥1 点才算“画得出曲”；空桶当缺，避免误判 ready/承载空曲线。 */
    fun curveHasPoints(pack: JSONObject?): Boolean =
        pack?.optJSONObject("grains")?.optJSONObject("day")
            ?.optJSONArray("points")?.let { it.length() > 0 } == true

    /** 补 [day] 的曲线，缓存有点则不打；[refresh] 为 true 时强制重打。只保存有点的结果。 */
    suspend fun ensureCurve(context: Context, row: Row, day: String, refresh: Boolean = false) {
        // refresh skips this cache check and is also passed on as forceRefresh.
        if (!refresh && curveHasPoints(WoPrep.curve(context, row.platform, row.id, day))) return
        val item = WoPrep.detail(context, row.platform, row.id)?.optJSONObject("item")

        // 行内值优先；否则按顺序取 item 中第一个非空且不是占位符“—”的字段。
        fun pick(own: String, vararg keys: String): String {
            if (own.isNotBlank()) return own
            for (key in keys) {
                val v = item?.optString(key) ?: ""
                if (v.isNotBlank() && v != "\u2014") return v
            }
            return ""
        }

        suspend fun post() = ApiClient.postStationCurves(
            context = context, platform = row.platform,
            powerNo = pick(row.powerNo, "power_no", "station_no", "order_no"),
            psGuid = pick(row.psGuid, "ps_guid", "station_guid"),
            orderGuid = pick(row.orderGuid, "order_guid"),
            nbSn = pick(row.nbSn, "nb_sn", "inverter_sn"),
            date = day, forceRefresh = refresh,
        )
        val pack = post()
        // A result without points is not saved, so during a refresh the earlier cached curve
        // remains.
        if (pack == null || !curveHasPoints(pack)) return
        WoPrep.saveCurve(context, row.platform, row.id, day, pack)
    }

    /**
     * 下一只：优先 [boosted]（点中即插队），否则队列头。
     * 同一工单在一轮内只补一次；队列取空即返回。
     */
    suspend fun fillQueued(
        context: Context, rows: List<Row>,
        day: String, fill: suspend (Row) -> Unit,
    ) {
        val queue = ArrayDeque(rows)
        val done = HashSet<String>()
        while (true) {
            // The boost slot is checked before every dequeue, and a boosted row need not be in
            // rows. The loop ends only when both the slot and the queue are empty.
            val row = takeBoost() ?: queue.removeFirstOrNull() ?: return
            // If a boosted row was already filled, it is skipped here, as is its later copy in the
            // queue.
            if (!done.add("${row.platform}:${row.id}")) continue
            // An exception thrown by fill ends the whole loop.
            fill(row)
        }
    }
}
