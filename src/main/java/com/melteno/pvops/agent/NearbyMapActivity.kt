/*
 * Shows a list of power stations and a home point on a tile map, lets the user pick a station,
 * fetch nearby stations again by a kilometre radius and scope, start navigation, or open a
 * station's record page. onCreate reads the query and item list from the intent, builds the views,
 * then calls paint. readItems turns raw JSON into keyed rows, and paint turns those rows plus the
 * home point into map spots, the centre and the address line. reloadNear fetches fresh items off
 * the main thread, then runs readItems and paint again. The map and addressLine must exist before
 * the first paint.
 */
package com.melteno.pvops.agent

import android.os.Bundle
import android.content.Context
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 附近电站地图：上方可设附近公里，查全部电站或异常电站。 */
class NearbyMapActivity : ScaledActivity() {

    /**
     * Stations that have both coordinates, each tagged with a "key" field; selected indexes into
     * this list.
     */
    val rows = ArrayList<JSONObject>()
    /**
     * Index into rows, or -1 when no station is picked.
     */
    var selected = -1
    /**
     * Defaults to 0.0; paint adds the home spot only when MapPins.hasPoint accepts these values.
     */
    var homeLat = 0.0
    var homeLng = 0.0
    private var homeName = ""
    private lateinit var map: TileMapView
    private lateinit var addressLine: TextView
    private lateinit var actions: LinearLayout   // 公里输入聚焦时收起底栏，腾给键盘

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        // A blank or malformed extra becomes an empty object, so the later optString calls return
        // empty strings.
        var query = try {
            JSONObject(intent.getStringExtra(EXTRA_QUERY).orEmpty().ifBlank { "{}" })
        } catch (e: Exception) { JSONObject() }
        readItems(intent.getBig(EXTRA_ITEMS))
        homeLat = intent.getDoubleExtra(EXTRA_LAT, 0.0)
        homeLng = intent.getDoubleExtra(EXTRA_LNG, 0.0)
        homeName = intent.getStringExtra(EXTRA_NAME).orEmpty()
        // Stays -1 when no row's key equals the pick extra.
        selected = rows.indexOfFirst { it.optString("key") == intent.getStringExtra(EXTRA_PICK).orEmpty() }

        // Held in a var that the button lambdas capture, so each click updates the radius used by
        // later clicks.
        var km = intent.getDoubleExtra(EXTRA_KM, 10.0)
        var scope = intent.getStringExtra(EXTRA_SCOPE).orEmpty().ifBlank { "all" }

        val bar = ChromeFresh.bar(this, "附近电站")
        map = TileMapView(this, lifecycleScope).apply {
            zoom = 13
            hint = "这一户还没有坐标"
            // Tapping a station selects it and opens its record page at once; tapping the home
            // spot clears the selection, and any other key is ignored.
            onSelect = { spot ->
                val index = rows.indexOfFirst { it.optString("key") == spot.key }
                if (index >= 0) { selected = index; paint(); showDetail() }
                else if (spot.key == "here") select(-1)
            }
        }
        addressLine = TextView(this).apply {
            textSize = 13f; setTextColor(SoftUi.blockInk(this@NearbyMapActivity))
            setBackgroundColor(SoftUi.blockFill(this@NearbyMapActivity))
            setPadding(SoftUi.dp(this@NearbyMapActivity, 10), SoftUi.dp(this@NearbyMapActivity, 6),
                SoftUi.dp(this@NearbyMapActivity, 10), SoftUi.dp(this@NearbyMapActivity, 6))
        }
        val kmEdit = EditText(this).apply {
            // Truncates for display, e.g. 7.5 km shows as "7".
            setText(km.toInt().toString())
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            gravity = Gravity.CENTER; textSize = 14f; imeOptions = EditorInfo.IME_ACTION_DONE
            // 正在输公里时收起下方按钮，把空间让给键盘
            setOnFocusChangeListener { _, has -> setKmEditing(has) }
        }
        val top = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(SoftUi.dp(this@NearbyMapActivity, 12), SoftUi.dp(this@NearbyMapActivity, 8),
                SoftUi.dp(this@NearbyMapActivity, 12), 0)
            addView(TextView(this@NearbyMapActivity).apply {
                text = "附近"; textSize = 14f; setTextColor(SoftUi.color(context, R.color.pv_text))
            })
            addView(kmEdit, LinearLayout.LayoutParams(SoftUi.dp(this@NearbyMapActivity, 52), SoftUi.dp(this@NearbyMapActivity, 40)))
            addView(TextView(this@NearbyMapActivity).apply {
                text = "公里"; textSize = 14f; setTextColor(SoftUi.color(context, R.color.pv_text))
            })
            // Empty or non-numeric input keeps the previous km, e.g. a blank field after starting
            // at 10 still queries 10.
            addView(wide("全部电站") { scope = "all"; km = kmEdit.text?.toString()?.toDoubleOrNull() ?: km; reloadNear(query, km, scope) })
            addView(wide("异常电站") { scope = "abnormal"; km = kmEdit.text?.toString()?.toDoubleOrNull() ?: km; reloadNear(query, km, scope) })
        }
        // 放大缩小按钮收进地图左下角
        val mapBox = FrameLayout(this).apply {
            addView(map, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(LinearLayout(this@NearbyMapActivity).apply {
                orientation = LinearLayout.VERTICAL
                // Zoom is clamped to 3..18, so pressing "+" at 18 keeps 18 but still reloads the
                // tiles.
                addView(zoomBtn("+") { map.zoom = (map.zoom + 1).coerceIn(3, 18); map.reload() })
                addView(zoomBtn("−") { map.zoom = (map.zoom - 1).coerceIn(3, 18); map.reload() })
            }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM or Gravity.START
                val m = SoftUi.dp(this@NearbyMapActivity, 8)
                setMargins(m, 0, 0, m)
            })
            addView(addressLine, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.TOP
                val m = SoftUi.dp(this@NearbyMapActivity, 8)
                setMargins(m, m, m, 0)
            })
        }
        // 底部一行：导航 / 详细信息
        val pad = SoftUi.dp(this, 8)
        actions = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(pad, pad, pad, pad)
            // Weight 1 with zero width on both buttons splits the row evenly.
            addView(bar("导航当前电站") { goNavi() }, LinearLayout.LayoutParams(0, SoftUi.dp(this@NearbyMapActivity, 44), 1f))
            addView(bar("该户详细信息") { showDetail() }, LinearLayout.LayoutParams(0, SoftUi.dp(this@NearbyMapActivity, 44), 1f).apply { setMarginStart(pad) })
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            SoftUi.applyPage(this)
            addView(bar.root)
            addView(top)
            // Zero height with weight 1 gives the map all the height left after the bars.
            addView(mapBox, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(actions)
        }
        setContentView(root)
        paint()
        // When lostBig reports the items extra, the list is fetched again with the starting radius
        // and scope.
        if (intent.lostBig(EXTRA_ITEMS)) reloadNear(query, km, scope)
    }

    /**
     * Runs the nearby query on the IO dispatcher and passes lat and lng only when the query
     * contains them. The UI is updated back on the lifecycle scope, so the work stops when the
     * activity is destroyed.
     */
    private fun reloadNear(query: JSONObject, km: Double, scope: String) {
        lifecycleScope.launch {
            val fresh = withContext(Dispatchers.IO) {
                ApiClient.getTodoNearby(this@NearbyMapActivity, query.optString("platform"), query.optString("power_no"),
                    query.optString("wo_id"), km, query.optString("address"), query.optDouble("lat").takeIf { query.has("lat") },
                    query.optDouble("lng").takeIf { query.has("lng") }, scope, elecAccount = query.optString("elec_account"))
            }
            // A null response or one without items leaves rows, selection and home unchanged.
            val items = fresh?.optJSONArray("items") ?: return@launch
            val home = MapPins.home(fresh)
            // A response without a home point resets it to 0,0, which paint may then leave off the
            // map.
            homeLat = home?.first ?: 0.0; homeLng = home?.second ?: 0.0
            // 刷新后 rows 是新对象，按站 key 把当前选中保留到新行上
            val keepKey = rows.getOrNull(selected)?.optString("key")
            readItems(items.toString())
            // Becomes -1 if the kept station is not in the new results.
            selected = rows.indexOfFirst { it.optString("key") == keepKey }
            paint()
        }
    }

    /**
     * Returns the view with a weighted, zero-width layout and an 8dp start margin, so the two
     * scope buttons share the row.
     */
    private fun wide(s: String, onClick: () -> Unit) = TextView(this).apply {
        text = s; gravity = Gravity.CENTER; setTextColor(SoftUi.blockInk(this@NearbyMapActivity))
        setBackgroundColor(SoftUi.blockFill(this@NearbyMapActivity)); setOnClickListener { onClick() }
    }.let { view -> view.layoutParams = LinearLayout.LayoutParams(0, SoftUi.dp(this, 40), 1f).apply { setMarginStart(SoftUi.dp(this@NearbyMapActivity, 8)) }; view }

    private fun zoomBtn(s: String, onClick: () -> Unit) = TextView(this).apply {
        text = s; gravity = Gravity.CENTER; textSize = 18f
        setBackgroundColor(SoftUi.blockFill(this@NearbyMapActivity))
        setTextColor(SoftUi.blockInk(this@NearbyMapActivity))
        layoutParams = LinearLayout.LayoutParams(SoftUi.dp(this@NearbyMapActivity, 44), SoftUi.dp(this@NearbyMapActivity, 40)).apply {
            // Only the minus button gets a top gap, which separates it from the plus button.
            topMargin = if (s == "−") SoftUi.dp(this@NearbyMapActivity, 6) else 0
        }
        setOnClickListener { onClick() }
    }

    /** 公里输入聚焦时收起底部按钮，失焦时收起键盘。 */
    private fun setKmEditing(editing: Boolean) {
        actions.visibility = if (editing) android.view.View.GONE else android.view.View.VISIBLE
        if (!editing) (getSystemService(InputMethodManager::class.java))
            ?.hideSoftInputFromWindow(addressLine.windowToken, 0)
    }

    private fun bar(s: String, onClick: () -> Unit) = TextView(this).apply {
        text = s; gravity = Gravity.CENTER; textSize = 16f; minHeight = SoftUi.dp(this@NearbyMapActivity, 44)
        setTextColor(SoftUi.blockInk(this@NearbyMapActivity)); setBackgroundColor(SoftUi.blockFill(this@NearbyMapActivity))
        setOnClickListener { onClick() }
    }

    /**
     * Always clears rows first; a blank or malformed string leaves rows empty. Keys are computed
     * over the whole array and looked up by original position, so skipped entries don't shift
     * other rows' keys. Each kept row object gets a "key" field written into it.
     */
    fun readItems(raw: String?) {
        rows.clear()
        val items = try { JSONArray(raw.orEmpty().ifBlank { "[]" }) } catch (e: Exception) { JSONArray() }
        val keys = MapPins.rowKeys(items)
        for (index in 0 until items.length()) {
            val row = items.optJSONObject(index) ?: continue
            // org.json isNull is true for both a missing field and JSON null, so such rows are
            // skipped.
            if (row.isNull("lat") || row.isNull("lng")) continue
            row.put("key", keys[index]); rows.add(row)
        }
    }

    /**
     * A spot is marked when issue_count is above 0, and the home spot is appended after the
     * stations. The centre is the active spot, else the first spot, else 0,0 when there are none.
     */
    fun paint() {
        val spots = rows.map {
            TileMapView.Spot(it.optString("key"), it.optString("name"),
                it.optDouble("lat"), it.optDouble("lng"), it.optInt("issue_count") > 0)
        }.toMutableList()
        if (MapPins.hasPoint(homeLat, homeLng)) spots.add(TileMapView.Spot("here", "这一户", homeLat, homeLng, false))
        map.spots = spots
        val current = rows.getOrNull(selected)
        map.activeKey = MapPins.activeKey(current?.optString("key").orEmpty(), spots.map { it.key })
        val active = spots.firstOrNull { it.key == map.activeKey } ?: spots.firstOrNull()
        map.centerLat = active?.lat ?: 0.0; map.centerLng = active?.lng ?: 0.0
        // Falls back from the station name to homeName, then to a fixed label.
        val name = current?.optString("name").orEmpty().ifBlank { homeName.ifBlank { "当前电站" } }
        // Blank parts are dropped and the rest joined by two spaces, e.g. name "A", blank address,
        // one issue gives "A" then the issue text.
        addressLine.text = listOf(name, current?.optString("address").orEmpty(), issueText(current))
            .filter { it.isNotBlank() }.joinToString("  ")
        map.reload()
    }

    private fun select(index: Int) {
        // Accepts -1 or a valid index; any other value is ignored without repainting.
        if (index != -1 && (index < 0 || index >= rows.size)) return
        selected = index; paint()
    }

    private fun goNavi() {
        val current = rows.getOrNull(selected)
        // With no selection it navigates to the home point; otherwise to the station's
        // coordinates, labelled by address, then name, then a fixed label.
        val opened = if (current == null) BaiduNavi.open(this, homeLat, homeLng, homeName) else
            BaiduNavi.open(this, current.optDouble("lat"), current.optDouble("lng"),
                current.optString("address").ifBlank { current.optString("name").ifBlank { "当前电站" } })
        // A false result from BaiduNavi.open shows a toast asking the user to install the map app.
        if (!opened) Toast.makeText(this, "请先安装百度地图", Toast.LENGTH_SHORT).show()
    }

    private fun issueText(row: JSONObject?): String {
        // Rows without an issues array yield an empty string. Unknown codes are dropped, so
        // ["complaint","x"] gives the prefix with one label, and all-unknown gives "".
        val issues = row?.optJSONArray("issues") ?: return ""
        val labels = buildList {
            for (i in 0 until issues.length()) issueLabel(issues.optString(i))?.let { add(it) }
        }
        return labels.takeIf { it.isNotEmpty() }?.joinToString("、")?.let { "异常：$it" }.orEmpty()
    }

    /**
     * Maps issue codes to display labels; unrecognised codes return null.
     */
    private fun issueLabel(key: String) = when (key) {
        "sys_offline" -> "系统离线"; "complaint" -> "客户投诉"; "preventive" -> "预防性维护"
        "revenue_recover" -> "收益追回"; "revenue_anomaly" -> "收益异常"; "low_eff" -> "低效电站（低效设备）"
        "station_stop" -> "电站停运（设备停运）"; "string_abnormal" -> "组串异常"; "transfer_fail" -> "转用户收益失败"
        "elec_collect" -> "电费收取"; "roof_leak" -> "房屋补漏"; else -> null
    }

    /** 详细信息走档案页；没有选中电站时直接关闭。 */
    private fun showDetail() {
        val current = rows.getOrNull(selected)
            ?: run { finish(); return }
        val s = current.optString("name").ifBlank { "当前电站" }
        val dossier = JSONObject()
        // optString returns "" for missing fields, so only non-blank values are copied into the
        // record.
        for (k in listOf("id", "wo_id", "wo_no", "order_no", "power_no", "platform", "platform_label", "phone", "mobile", "address", "station_no", "grid_account_no", "order_guid", "id_card", "inverter_sn", "capacity")) {
            val v = current.optString(k); if (v.isNotBlank()) dossier.put(k, v)
        }
        // Name is always set, using the same fallback as s.
        dossier.put("name", s)
        PersonListUi.openDossier(this, dossier)
    }

    /**
     * Intent extra keys that a caller must use when starting this screen.
     */
    companion object {
        const val EXTRA_QUERY = "query"
        const val EXTRA_ITEMS = "items"
        const val EXTRA_LAT = "lat"
        const val EXTRA_LNG = "lng"
        const val EXTRA_NAME = "name"
        const val EXTRA_PICK = "pick"
        const val EXTRA_KM = "km"
        const val EXTRA_SCOPE = "scope"
    }
}
