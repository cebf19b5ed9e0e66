/*
 * Stores prefetched detail, nearby and per-day curve JSON as files in filesDir, one file per kind,
 * sanitized platform and sanitized id. Reads try the new location first, then the cacheDir
 * location, and copy any hit found there forward. warmTiles takes the anchor point from a
 * nearby-info object, converts it to a zoom-12 tile and downloads that tile with its eight
 * neighbours.
 */
package com.melteno.pvops.agent

import android.content.Context
import org.json.JSONObject
import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.tan

/**
 * 工单预取缓存：详情、附近信息、曲线按 platform+id 存成 JSON 文件。
 *
 * 存 filesDir（不是 cacheDir）；旧版放在 cacheDir 的文件读到时会迁到 filesDir。
 */
object WoPrep {

    /**
     * mkdirs runs on every call, so saves never hit a missing folder; legacyRoot skips it because
     * it is only read.
     */
    private fun root(context: Context): File = File(context.filesDir, "wo_prep").also { it.mkdirs() }

    private fun legacyRoot(context: Context): File = File(context.cacheDir, "wo_prep")

    /**
     * Any character other than letters, digits, underscore or hyphen becomes "_" and the result is
     * cut to 80 characters, e.g. "a/b c" gives "a_b_c".
     */
    private fun safe(raw: String): String = raw.replace(Regex("[^A-Za-z0-9_-]"), "_").take(80)

    private fun file(context: Context, kind: String, platform: String, id: String): File =
        File(root(context), "${kind}_${safe(platform)}_${safe(id)}.json")

    private fun legacyFile(context: Context, kind: String, platform: String, id: String): File =
        File(legacyRoot(context), "${kind}_${safe(platform)}_${safe(id)}.json")

    /**
     * A missing file and unparsable content both return null, so a corrupt file looks like a cache
     * miss.
     */
    private fun read(file: File): JSONObject? {
        if (!file.isFile) return null
        return try {
            JSONObject(file.readText())
        } catch (_: Exception) {
            null
        }
    }

    // 先读新位置；没有再读旧位置，读到就尽量复制到新位置
    private fun readKind(context: Context, kind: String, platform: String, id: String): JSONObject? {
        read(file(context, kind, platform, id))?.let { return it }
        val legacy = read(legacyFile(context, kind, platform, id)) ?: return null
        // A failed copy is ignored and the legacy data is still returned.
        runCatching { file(context, kind, platform, id).writeText(legacy.toString()) }
        return legacy
    }

    fun detail(context: Context, platform: String, id: String): JSONObject? =
        readKind(context, "detail", platform, id)

    fun saveDetail(context: Context, platform: String, id: String, data: JSONObject) {
        // Unlike reads, saves let I/O exceptions reach the caller.
        file(context, "detail", platform, id).writeText(data.toString())
    }

    fun near(context: Context, platform: String, id: String): JSONObject? =
        readKind(context, "near", platform, id)

    fun saveNear(context: Context, platform: String, id: String, data: JSONObject) {
        file(context, "near", platform, id).writeText(data.toString())
    }

    fun curve(context: Context, platform: String, id: String, day: String): JSONObject? =
        readKind(context, "curve_${safe(day)}", platform, id)

    fun saveCurve(context: Context, platform: String, id: String, day: String, data: JSONObject) {
        file(context, "curve_${safe(day)}", platform, id).writeText(data.toString())
    }

    /**
     * 把 near 里锚点（map，没有则 origin）周围 3x3 的 Web Mercator 瓦片（12 级）预先下载。
     */
    suspend fun warmTiles(context: Context, near: JSONObject) {
        val center = near.optJSONObject("map") ?: near.optJSONObject("origin") ?: return
        // optDouble would give NaN for absent keys, hence the explicit null check.
        if (center.isNull("lat") || center.isNull("lng")) return
        val lat = center.optDouble("lat")
        val lng = center.optDouble("lng")
        if (!TileMapView.hasPoint(lat, lng)) return
        val zoom = 12
        val n = (1 shl zoom).toDouble()
        val x = ((lng + 180.0) / 360.0 * n).toInt()
        // Clamping keeps tan and cos finite near the poles.
        val latRad = lat.coerceIn(-85.0, 85.0) * PI / 180.0
        // At lat 0 the log term is ln(1)=0, so y = 0.5*4096 = 2048; likewise lng 0 gives x = 2048.
        val y = ((1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI) / 2.0 * n).toInt()
        for (dx in -1..1) {
            for (dy in -1..1) {
                // Nine downloads run one after another in this coroutine.
                ApiClient.downloadMapTile(context, zoom, x + dx, y + dy)
            }
        }
    }
}
