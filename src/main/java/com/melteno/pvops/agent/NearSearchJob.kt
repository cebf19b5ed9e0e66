/*
 * Runs one round of the nearby search and draws its result on the map. When the scope is "all" and
 * the query has both a platform and a wo_id, a cached result from WoPrep is drawn first. The
 * lookup then runs on the IO dispatcher, and a fresh result is saved back to the cache. The zoom
 * level is set from the radius, and the result is either drawn or the map is reloaded with a hint.
 * Before each UI step, the round checks its gen against the shared counter.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** “附近找找看”的搜索整段：先查缓存，命中就先画上；再到后台去搜附近，
 *  回来时已不是这一轮就丢弃，查不到或出错时提示并重新加载地图。 */
internal class NearSearchJob(
    private val query: JSONObject?, private val asked: String, private val ctx: Context,
    private val gen: Int, private val nearGen: Ref.IntRef, private val zoom: Ref.IntRef, private val askedKm: Double,
    private val onNear: ((StationMapUi.Near) -> Unit)?,
    private val mapView: TileMapView,
    private val load: Ref.ObjectRef<() -> Unit>, private val homeLat: Ref.ObjectRef<Double?>,
    private val homeLng: Ref.ObjectRef<Double?>,
    private val picked: Ref.ObjectRef<String?>, private val lastItems: Ref.ObjectRef<String?>,
    private val currentRow: Ref.ObjectRef<JSONObject?>,
    private val navLat: Ref.ObjectRef<Double?>, private val navLng: Ref.ObjectRef<Double?>,
    private val navName: Ref.ObjectRef<String?>,
    private val homeName: String, private val navWhere: Ref.ObjectRef<String?>,
    private val address: String, private val seeing: Ref.ObjectRef<TextView?>,
    private val onPick: ((JSONObject) -> Unit)?,
    private val nearby: (suspend (Double, String, String, String) -> JSONObject?)?,
    private val askedIssue: String, private val askedPriority: String
) {
    suspend fun search() {
        try {
            // A missing query gives empty strings, which turns off both the cache read and the
            // cache write below.
            val wo = query?.optString("wo_id") ?: ""; val plat = query?.optString("platform") ?: ""
            // 先查缓存：命中就先画上，之后照样再去搜一遍
            if (asked == "all" && plat.isNotBlank() && wo.isNotBlank()) {
                val hit = WoPrep.near(ctx, plat, wo)
                if (hit != null) {
                    // A newer round may have started by now; if so, this one stops before drawing
                    // anything.
                    if (gen != nearGen.element) return
                    StationMapUi.boxShow(homeLat, homeLng, picked, mapView, load, lastItems, currentRow,
                        navLat, navLng, navName, homeName, navWhere,
                        address, seeing, ctx, onPick, hit, false)
                }
            }
            val got = withContext(Dispatchers.IO) {
                NearLookup(nearby, askedKm, asked, askedIssue, askedPriority).lookup()
            }
            if (gen != nearGen.element) return   // 搜附近是重活，回来时已不是这轮 → 丢弃
            if (got != null && asked == "all" && plat.isNotBlank() && wo.isNotBlank())
                WoPrep.saveNear(ctx, plat, wo, got)
            // The radius sets the zoom: 12 km is past 5 but within 15, so the zoom is 12, and 50
            // km gives 8. The value goes into the shared zoom ref that ReloadMapAction also reads.
            zoom.element = when {            // 半径→字级：近了看真楼房，远了见大概
                askedKm <= 5 -> 13; askedKm <= 15 -> 12; askedKm <= 40 -> 10; else -> 8
            }
            if (got != null) {
                StationMapUi.boxShow(homeLat, homeLng, picked, mapView, load, lastItems, currentRow,
                    navLat, navLng, navName, homeName, navWhere, address, seeing, ctx, onPick, got, true)
                onNear?.invoke(StationMapUi.Near.GOT)
            } else {
                // A null result, from a missing nearby function or from a lookup that found
                // nothing, reloads the map with a hint instead of drawing.
                mapView.hint = "位置这一下没查到，稍后再点开看看"
                (load.element ?: throw UninitializedPropertyAccessException("lateinit property load has not been initialized"))()
                onNear?.invoke(StationMapUi.Near.MISSED)
            }
        } catch (e: Exception) {
            // 被取消时什么都不做
            if (e !is CancellationException && gen == nearGen.element) {
                // Any other exception, including one from boxShow, falls back exactly like a miss.
                // A round that is no longer current is dropped here too.
                mapView.hint = "位置这一下没查到，稍后再点开看看"
                (load.element ?: throw UninitializedPropertyAccessException("lateinit property load has not been initialized"))()
                onNear?.invoke(StationMapUi.Near.MISSED)
            }
        }
    }
}
