/*
 * Applies the shared zoom level to the map view, then reloads it.
 */
package com.melteno.pvops.agent

import kotlin.jvm.internal.Ref

/** 按当前字级重新加载地图。 */
internal class ReloadMapAction(private val mapView: TileMapView, private val zoom: Ref.IntRef) : () -> Unit {
    override fun invoke() { mapView.zoom = zoom.element; mapView.reload() }
}
