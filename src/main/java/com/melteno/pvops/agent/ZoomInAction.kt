/*
 * Raises the view's current zoom by one, capped at 18, syncs the shared holder, and reloads.
 */
package com.melteno.pvops.agent

import kotlin.jvm.internal.Ref

private class ZoomInAction(
    private val zoom: Ref.IntRef,
    private val mapView: TileMapView,
) : () -> Unit {
    override fun invoke() {
        zoom.element = (mapView.zoom + 1).coerceAtMost(18)
        mapView.zoom = zoom.element; mapView.reload()
    }
}
