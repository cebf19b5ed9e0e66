package com.melteno.pvops.agent

import android.app.Activity
import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * 页内地图框：这一户的位置钉和附近电站钉，可缩放、看大图、导航；带附近查询时，
 * 可设公里数、查全部或异常电站，点钉看那一站，再点「档案」打开它。导航交给百度地图。
 */
object StationMapUi {

    /** 附近查询的进度：开始查 / 查到 / 没查到。 */
    enum class Near { ASKING, GOT, MISSED }

    /**
     * A map of the point [lat], [lng] (its pin is 这一户) with the extra points of [markers], given
     * as "lng,lat" joined by "|". Navigation goes to the point, or to [address] without one.
     */
    fun box(ctx: Context, scope: CoroutineScope, lat: Double?, lng: Double?, address: String, markers: String = ""): View =
        mount(ctx, scope, lat, lng, address, markers, "这一户", null, null).first

    /**
     * The map of a dossier card (platform, wo_id, order_no, address, grid_account_no and the
     * keys in "extra": power_no, lat, lng). Null when the card gives nothing to place: no point,
     * no address, no station number and no platform. With [near], the nearby search is offered:
     * [onMap] gets true and the search to run; otherwise it gets false. [onNear] hears how each
     * nearby search goes.
     */
    fun fromCard(
        ctx: Context, scope: CoroutineScope, card: JSONObject, near: Boolean,
        onMap: (Boolean, () -> Unit) -> Unit, onNear: ((Near) -> Unit)? = null,
    ): View? {
        val extra = card.optJSONObject("extra") ?: JSONObject()
        val platform = card.optString("platform")
        val woId = card.optString("wo_id")
        val powerNo = extra.optString("power_no")
        val address = card.optString("address").ifBlank { extra.optString("address") }
        val account = card.optString("grid_account_no").ifBlank { extra.optString("grid_account_no") }
        val lat = coord(extra, "lat")
        val lng = coord(extra, "lng")
        if (!MapPins.hasPoint(lat, lng) && platform.isBlank() && powerNo.isBlank() && address.isBlank()) {
            onMap(false) {}
            return null
        }
        val query = JSONObject().put("platform", platform).put("wo_id", woId).put("power_no", powerNo)
            .put("address", address).put("elec_account", account)
        if (lat != null) query.put("lat", lat)
        if (lng != null) query.put("lng", lng)
        val nearby: (suspend (Double, String, String, String) -> JSONObject?)? = if (!near) null else { km, asked, issue, prio ->
            nearbyFromCard(platform, powerNo, address, ctx, woId, lat, lng, asked, issue, prio, account, km)
        }
        val (view, search) = mount(ctx, scope, lat, lng, address, "", "这一户", query, nearby, onNear)
        if (search != null) onMap(true, search) else onMap(false) {}
        return view
    }

    /**
     * Draws a nearby answer: its "map" (or "origin") point becomes the home pin, and its "items"
     * with coordinates become station pins, red when they carry issues. The list is kept for the
     * big map. A picked station that is no longer listed falls back to the home pin. [fresh] is
     * false for an answer read from the cache, which the line under the map says.
     */
    fun boxShow(
        homeLat: Ref.ObjectRef<Double?>, homeLng: Ref.ObjectRef<Double?>, picked: Ref.ObjectRef<String?>,
        mapView: TileMapView, load: Ref.ObjectRef<() -> Unit>, lastItems: Ref.ObjectRef<String?>,
        currentRow: Ref.ObjectRef<JSONObject?>,
        navLat: Ref.ObjectRef<Double?>, navLng: Ref.ObjectRef<Double?>, navName: Ref.ObjectRef<String?>,
        homeName: String, navWhere: Ref.ObjectRef<String?>, address: String, seeing: Ref.ObjectRef<TextView?>,
        ctx: Context, onPick: ((JSONObject) -> Unit)?, answer: JSONObject, fresh: Boolean,
    ) {
        MapPins.home(answer)?.let { (la, ln) -> homeLat.element = la; homeLng.element = ln }
        val items = answer.optJSONArray("items") ?: JSONArray()
        lastItems.element = items.toString()
        val keys = MapPins.rowKeys(items)
        val rows = ArrayList<JSONObject>()
        for (i in 0 until items.length()) {
            val row = items.optJSONObject(i) ?: continue
            if (row.isNull("lat") || row.isNull("lng")) continue
            rows.add(JSONObject(row.toString()).put("key", keys[i]))
        }
        val spots = rows.map {
            TileMapView.Spot(it.optString("key"), it.optString("name"), it.optDouble("lat"), it.optDouble("lng"),
                it.optInt("issue_count") > 0)
        }.toMutableList()
        val hLat = homeLat.element
        val hLng = homeLng.element
        if (hLat != null && hLng != null && MapPins.hasPoint(hLat, hLng)) {
            spots.add(TileMapView.Spot(MapPins.HERE, homeName, hLat, hLng, false))
        }
        mapView.spots = spots
        val tail = if (fresh) "" else "（上次的结果）"
        fun focus(key: String) {
            val row = rows.firstOrNull { it.optString("key") == key }
            picked.element = row?.optString("key")
            currentRow.element = row
            if (row != null) {
                navLat.element = row.optDouble("lat"); navLng.element = row.optDouble("lng")
                navName.element = row.optString("name").ifBlank { "当前电站" }
                navWhere.element = row.optString("address")
            } else {
                navLat.element = homeLat.element; navLng.element = homeLng.element
                navName.element = homeName; navWhere.element = address
            }
            mapView.activeKey = MapPins.activeKey(row?.optString("key").orEmpty(), spots.map { it.key })
            // Without a home point the map centres on the first station.
            (spots.firstOrNull { it.key == mapView.activeKey } ?: spots.firstOrNull())
                ?.let { mapView.centerLat = it.lat; mapView.centerLng = it.lng }
            seeing.element?.text = if (row != null) {
                listOf(row.optString("name").ifBlank { "当前电站" }, row.optString("address"),
                    row.optString("distance_km").takeIf { it.isNotBlank() && !row.isNull("distance_km") }?.let { "$it km" }.orEmpty())
                    .filter { it.isNotBlank() }.joinToString("  ") + tail
            } else if (rows.isEmpty()) "附近没有查到电站$tail" else "附近 ${rows.size} 个电站，点钉看是哪一站$tail"
            (load.element ?: return)()
        }
        mapView.onSelect = { spot ->
            focus(spot.key)
            currentRow.element?.let { onPick?.invoke(it) }
        }
        focus(picked.element.orEmpty())
    }

    /**
     * Takes the radius typed in: a number above 0 becomes the radius, kept within 0.5–200 km (so
     * 500 gives 200), the issue and priority filters are cleared and the nearby search runs again.
     * Text that is not such a number changes nothing.
     */
    fun applyKm(
        kmNow: Ref.DoubleRef, nearIssue: Ref.ObjectRef<String>, priority: Ref.ObjectRef<String>,
        loadNear: Ref.ObjectRef<() -> Unit>, text: String,
    ) {
        val km = text.trim().toDoubleOrNull()?.takeIf { it > 0 && !it.isInfinite() } ?: return
        kmNow.element = km.coerceIn(0.5, 200.0)
        nearIssue.element = ""
        priority.element = ""
        (loadNear.element ?: return)()
    }

    /** 百度地图导航：有坐标按坐标，否则按地址（再不行按名称）搜。 */
    fun goNavi(
        ctx: Context, lat: Ref.ObjectRef<out Double?>, lng: Ref.ObjectRef<out Double?>,
        where: Ref.ObjectRef<out String?>, name: Ref.ObjectRef<out String?>,
    ) {
        val target = where.element.orEmpty().ifBlank { name.element.orEmpty() }
        if (!BaiduNavi.open(ctx, lat.element, lng.element, target)) {
            Toast.makeText(ctx, "请先安装百度地图", Toast.LENGTH_SHORT).show()
        }
    }

    private fun coord(o: JSONObject, key: String): Double? =
        if (!o.has(key) || o.isNull(key)) null else o.optDouble(key).takeIf { !it.isNaN() }

    /** Builds the box; the second value is the nearby search, null without [nearby]. */
    private fun mount(
        ctx: Context, scope: CoroutineScope, lat: Double?, lng: Double?, address: String, markers: String,
        homeName: String, query: JSONObject?, nearby: (suspend (Double, String, String, String) -> JSONObject?)?,
        onNear: ((Near) -> Unit)? = null,
    ): Pair<View, (() -> Unit)?> {
        val zoom = Ref.IntRef().apply { element = 13 }
        val homeLat = Ref.ObjectRef<Double?>().apply { element = lat }
        val homeLng = Ref.ObjectRef<Double?>().apply { element = lng }
        val picked = Ref.ObjectRef<String?>()
        val lastItems = Ref.ObjectRef<String?>()
        val currentRow = Ref.ObjectRef<JSONObject?>()
        val navLat = Ref.ObjectRef<Double?>()
        val navLng = Ref.ObjectRef<Double?>()
        val navName = Ref.ObjectRef<String?>()
        val navWhere = Ref.ObjectRef<String?>()
        val seeing = Ref.ObjectRef<TextView?>()
        val load = Ref.ObjectRef<() -> Unit>()
        val kmNow = Ref.DoubleRef().apply { element = 10.0 }
        val nearScope = Ref.ObjectRef<String?>().apply { element = "all" }
        val nearIssue = Ref.ObjectRef<String>().apply { element = "" }
        val priority = Ref.ObjectRef<String>().apply { element = "" }
        val nearGen = Ref.IntRef()
        val loadNear = Ref.ObjectRef<() -> Unit>()

        val mapView = TileMapView(ctx, scope).apply { this.zoom = zoom.element; hint = MapPins.NO_POINT }
        load.element = ReloadMapAction(mapView, zoom)
        val line = TextView(ctx).apply {
            textSize = 13f
            setTextColor(SoftUi.color(ctx, R.color.pv_text))
            setPadding(0, SoftUi.dp(ctx, 6), 0, SoftUi.dp(ctx, 4))
        }
        seeing.element = line
        val frame = FrameLayout(ctx).apply {
            addView(mapView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(mapBtn(ctx, "+") { zoom.element = (mapView.zoom + 1).coerceAtMost(18); load.element() })
                addView(mapBtn(ctx, "−") { zoom.element = (mapView.zoom - 1).coerceAtLeast(3); load.element() },
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = SoftUi.dp(ctx, 6) })
            }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM or Gravity.START
                val m = SoftUi.dp(ctx, 8); setMargins(m, 0, 0, m)
            })
            if (nearby != null) addView(mapBtn(ctx, "看大图",
                OpenNearbyMapAction(ctx, lastItems, query, homeLat, homeLng, homeName, picked, kmNow, nearScope)),
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.TOP or Gravity.END
                    val m = SoftUi.dp(ctx, 8); setMargins(0, m, m, 0)
                })
        }
        // The big map reads the scope as nullable and the search as plain text: one ref serves both.
        @Suppress("UNCHECKED_CAST")
        val scopeRef = nearScope as Ref.ObjectRef<String>
        val progress: (Near) -> Unit = { n ->
            if (n == Near.ASKING) line.text = "正在找附近电站…"
            if (n == Near.MISSED) line.text = "附近电站这一下没查到"
            onNear?.invoke(n)
        }
        if (nearby != null) loadNear.element = AskNearAction(nearGen, scopeRef, kmNow, nearIssue, priority, progress, scope,
            query, ctx, zoom, mapView, load, homeLat, homeLng, picked, lastItems, currentRow,
            navLat, navLng, navName, homeName, navWhere, address, seeing, null, nearby)
        val root = SoftUi.insetPanel(ctx).apply {
            addView(frame, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SoftUi.dp(ctx, 220)))
            addView(line)
        }
        if (nearby != null) root.addView(nearControls(ctx, kmNow, nearScope, nearIssue, priority, loadNear))
        root.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(SoftUi.smallBtn(ctx, "导航", true) { goNavi(ctx, navLat, navLng, navWhere, navName) },
                SoftUi.weight(ctx, 0, if (nearby != null) 6 else 0))
            if (nearby != null && ctx is Activity) addView(SoftUi.smallBtn(ctx, "档案") {
                OpenDossierAction(currentRow, ctx).invoke()
            }, SoftUi.weight(ctx, 6, 0))
        })

        // The starting answer: the point and the markers, or the cached nearby answer of this order.
        val start = JSONObject().put("items", markerRows(markers))
        val plat = query?.optString("platform").orEmpty()
        val wo = query?.optString("wo_id").orEmpty()
        val cached = if (nearby != null && plat.isNotBlank() && wo.isNotBlank()) WoPrep.near(ctx, plat, wo) else null
        boxShow(homeLat, homeLng, picked, mapView, load, lastItems, currentRow, navLat, navLng, navName, homeName,
            navWhere, address, seeing, ctx, null, cached ?: start, cached == null)
        // Before any nearby answer the line names the place itself.
        if (cached == null && markers.isBlank()) {
            line.text = address.ifBlank { if (MapPins.hasPoint(lat, lng)) homeName else MapPins.NO_POINT }
        }
        return root to loadNear.element
    }

    /** 附近 [公里] 公里 [确定]，下面 [全部电站] [异常电站]。 */
    private fun nearControls(
        ctx: Context, kmNow: Ref.DoubleRef, nearScope: Ref.ObjectRef<String?>, nearIssue: Ref.ObjectRef<String>,
        priority: Ref.ObjectRef<String>, loadNear: Ref.ObjectRef<() -> Unit>,
    ): LinearLayout {
        val kmEdit = EditText(ctx).apply {
            setText(kmNow.element.toInt().toString())
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            gravity = Gravity.CENTER
            textSize = 14f
            imeOptions = EditorInfo.IME_ACTION_DONE
        }
        val apply = {
            applyKm(kmNow, nearIssue, priority, loadNear, kmEdit.text?.toString().orEmpty())
            kmEdit.clearFocus()
            ctx.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(kmEdit.windowToken, 0)
        }
        kmEdit.setOnEditorActionListener { _, id, _ -> if (id == EditorInfo.IME_ACTION_DONE) { apply(); true } else false }
        fun ask(kind: String) { nearScope.element = kind; (loadNear.element ?: return)() }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(ctx).apply { text = "附近"; textSize = 14f; setTextColor(SoftUi.color(ctx, R.color.pv_text)) })
                addView(kmEdit, LinearLayout.LayoutParams(SoftUi.dp(ctx, 64), SoftUi.dp(ctx, 44)))
                addView(TextView(ctx).apply { text = "公里"; textSize = 14f; setTextColor(SoftUi.color(ctx, R.color.pv_text)) },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(SoftUi.smallBtn(ctx, "确定") { apply() })
            })
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(SoftUi.smallBtn(ctx, "全部电站") { ask("all") }, SoftUi.weight(ctx, 0, 6))
                addView(SoftUi.smallBtn(ctx, "异常电站") { ask("abnormal") }, SoftUi.weight(ctx, 6, 0))
            })
        }
    }

    /** "120.1,30.2|120.3,30.4" → [{"lng":120.1,"lat":30.2}, …]；坏的一段跳过。 */
    private fun markerRows(markers: String): JSONArray = JSONArray().apply {
        for (part in markers.split('|')) {
            val xy = part.split(',').map { it.trim().toDoubleOrNull() }
            val x = xy.getOrNull(0) ?: continue
            val y = xy.getOrNull(1) ?: continue
            put(JSONObject().put("lng", x).put("lat", y).put("name", ""))
        }
    }

    private fun mapBtn(ctx: Context, s: String, onClick: () -> Unit) = TextView(ctx).apply {
        text = s
        gravity = Gravity.CENTER
        textSize = if (s.length == 1) 18f else 13f
        setTextColor(SoftUi.blockInk(ctx))
        setBackgroundColor(SoftUi.blockFill(ctx))
        minWidth = SoftUi.dp(ctx, 44)
        minHeight = SoftUi.dp(ctx, 40)
        setPadding(SoftUi.dp(ctx, 8), 0, SoftUi.dp(ctx, 8), 0)
        setOnClickListener { onClick() }
    }
}
