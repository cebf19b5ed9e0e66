/*
 * Holds pure rules for map pins: which coordinates count, pin size and draw order, the fallback
 * for the focused key, per-row keys, and the home point.
 */
package com.melteno.pvops.agent

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/** 地图钉的纯规则。 */
object MapPins {
    /** 自身位置那一项的键。 */
    const val HERE = "here"
    /** 没有坐标时的提示文字。 */
    const val NO_POINT = "这一户还没有坐标"

    // 坐标有限且落在合理范围内才算有点
    fun hasPoint(lat: Double?, lng: Double?): Boolean =
        lat != null && lng != null && !lat.isInfinite() && !lng.isInfinite() && !lat.isNaN() && !lng.isNaN()
            && abs(lat) > 3 && abs(lng) > 50

    /** 聚焦与否决定钉的大小：聚焦的钉更大。 */
    fun sizeDp(active: Boolean): Pair<Int, Int> = if (active) 28 to 40 else 18 to 26

    /** 绘制序排定：聚焦的项排到最后画，自然压在最上。 */
    fun <T> drawOrder(spots: List<T>, isActive: (T) -> Boolean): List<T> =
        spots.filterNot(isActive) + spots.filter(isActive)

    /** 选中的键不在列表里时退回 HERE，没有 HERE 则为空。 */
    fun activeKey(picked: String, keys: List<String>): String =
        if (picked.isNotBlank() && keys.contains(picked)) picked else if (keys.contains(HERE)) HERE else ""

    /** 每行取第一个非空单号作键（trim 后比），重复或缺号时按序号给占位键，保证每项有 key。 */
    fun rowKeys(items: JSONArray): List<String> {
        val seen = HashSet<String>()
        return List(items.length()) { i ->
            val row = items.optJSONObject(i)
            // Keys set to JSON null are treated as absent rather than read as text.
            val raw = sequenceOf("order_no", "wo_id", "wo_no", "power_no")
                .map { k -> if (row != null && !row.isNull(k)) row.optString(k).trim() else "" }
                .firstOrNull { it.isNotBlank() }
            // The s: prefix keeps real keys apart from index placeholders, so rows with order_no
            // A, A and none get s:A, s1 and s2.
            if (raw != null && seen.add(raw)) "s:$raw" else "s$i"
        }
    }

    /** 家钉坐标：取 map（没有则 origin）里的 lat/lng。 */
    fun home(answer: JSONObject?): Pair<Double, Double>? {
        // origin is used only when there is no map object at all, even if map has no coordinates.
        val m = answer?.optJSONObject("map") ?: answer?.optJSONObject("origin") ?: return null
        // If either coordinate is null, both become NaN, so hasPoint rejects the pair.
        val lat = if (m.isNull("lat") || m.isNull("lng")) Double.NaN else m.optDouble("lat")
        val lng = if (m.isNull("lat") || m.isNull("lng")) Double.NaN else m.optDouble("lng")
        return if (hasPoint(lat, lng)) lat to lng else null
    }
}
