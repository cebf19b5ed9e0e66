/*
 * Fills an open work-order dossier row in three ordered stages (detail, map, curve), reporting
 * stages 1, 2 and 3 through paintLoad. Between stages the code checks that openRow is still the
 * same row object and stops if another row was opened, so late results are not painted over it.
 * CPU-side preparation runs on Dispatchers.Default.
 */
package com.melteno.pvops.agent

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Ordered dossier fill: detail → map → curve. */
internal suspend fun PersonDossierActivity.loadWoRow(
    hadDetail: Boolean,
    warm: WoWarm.Row,
    row: JSONObject,
    hadMap: Boolean,
    woDay: String
) {
    try {
        if (!hadDetail) {
            WoWarm.ensureDetail(this, warm)
            // Checks object identity, not equality: after this await, a different open row ends
            // the load, and the finally block then skips stage 3.
            if (openRow !== row) return
            withContext(Dispatchers.Default) {
                WoPrep.detail(this@loadWoRow, warm.platform, warm.id)
            }?.let { detail = it }
            paintLoad(1)
            paint(false)
        }
        if (!hadMap) {
            WoWarm.ensureNear(this, warm)
            if (openRow !== row) return
            paintLoad(2)
            // Repaints the whole view only while no map is mounted yet.
            if (mountedMapKey.isBlank()) paint(false)
        }
        WoWarm.ensureCurve(this, warm, woDay, true)
        if (openRow === row && selectedDay == woDay) {
            curvePack = withContext(Dispatchers.Default) {
                WoPrep.curve(this@loadWoRow, warm.platform, warm.id, woDay)
            } ?: curvePack
            refreshCurveOnly()
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still cancels; any other failure is dropped,
        // and the stages already painted stay.
        if (e is CancellationException) throw e
    } finally {
        // Final load state only applies while the same row and day are still shown.
        if (openRow === row && selectedDay == woDay) paintLoad(3)
    }
}
