/*
 * Lowers the view's current zoom by one, floored at 3, syncs the shared holder, and reloads.
 */
package com.melteno.pvops.agent

import kotlin.jvm.internal.Ref

private class ZoomOutAction(
    private val zoom: Ref.IntRef,
    private val mapView: TileMapView,
) : () -> Unit {
    override fun invoke() {
        zoom.element = (mapView.zoom - 1).coerceAtLeast(3)
        mapView.zoom = zoom.element; mapView.reload()
    }
}
