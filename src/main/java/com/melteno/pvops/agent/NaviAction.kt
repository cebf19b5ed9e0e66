/*
 * Callback that passes the context and the four navigation holders to StationMapUi.goNavi, so
 * goNavi reads whatever they hold when it runs.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlin.jvm.internal.Ref

private class NaviAction(
    private val ctx: Context,
    private val navLat: Ref.ObjectRef<Double>,
    private val navLng: Ref.ObjectRef<Double>,
    private val navWhere: Ref.ObjectRef<String>,
    private val navName: Ref.ObjectRef<String>,
) : () -> Unit {
    override fun invoke() {
        StationMapUi.goNavi(ctx, navLat, navLng, navWhere, navName)
    }
}
