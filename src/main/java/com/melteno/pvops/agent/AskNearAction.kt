/*
 * Starts one round of the nearby search. Each tap copies the shared radius, scope, issue and
 * priority refs, raises the shared generation counter and reports ASKING. It then launches a
 * NearSearchJob on the given scope. The job keeps its own generation number and also a reference
 * to the shared counter, so a later tap makes any round still running discard its results.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** “附近找找看”分支：递增 gen（作废上一轮未回的附近用）→ 通知调用方在找 → 开协程去做 NearSearchJob。 */
internal class AskNearAction(
    private val nearGen: Ref.IntRef, private val nearScope: Ref.ObjectRef<String>, private val kmNow: Ref.DoubleRef,
    private val nearIssue: Ref.ObjectRef<String>, private val priority: Ref.ObjectRef<String>,
    private val onNear: ((StationMapUi.Near) -> Unit)?,
    private val scope: CoroutineScope,
    private val query: JSONObject?, private val ctx: Context,
    private val zoom: Ref.IntRef, private val mapView: TileMapView, private val load: Ref.ObjectRef<() -> Unit>,
    private val homeLat: Ref.ObjectRef<Double?>, private val homeLng: Ref.ObjectRef<Double?>,
    private val picked: Ref.ObjectRef<String?>,
    private val lastItems: Ref.ObjectRef<String?>, private val currentRow: Ref.ObjectRef<JSONObject?>,
    private val navLat: Ref.ObjectRef<Double?>, private val navLng: Ref.ObjectRef<Double?>,
    private val navName: Ref.ObjectRef<String?>,
    private val homeName: String, private val navWhere: Ref.ObjectRef<String?>,
    private val address: String, private val seeing: Ref.ObjectRef<TextView?>,
    private val onPick: ((JSONObject) -> Unit)?,
    private val nearby: (suspend (Double, String, String, String) -> JSONObject?)?
) : () -> Unit {
    override fun invoke() {
        // The pre-increment makes this round's gen equal the new counter: a counter of 3 becomes
        // 4, and this round holds 4. The other values are copied now, so later edits to the refs
        // do not change this round.
        val gen = ++nearGen.element; val asked = nearScope.element; val km = kmNow.element
        val issue = nearIssue.element; val prio = priority.element
        onNear?.invoke(StationMapUi.Near.ASKING)
        scope.launch {
            NearSearchJob(query, asked, ctx, gen, nearGen, zoom, km, onNear, mapView, load,
                homeLat, homeLng, picked, lastItems, currentRow,
                navLat, navLng, navName, homeName, navWhere,
                address, seeing, onPick, nearby, issue, prio).search()
        }
    }
}
