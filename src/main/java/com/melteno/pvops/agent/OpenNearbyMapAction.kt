/*
 * Launches NearbyMapActivity with the current items, query, home position, selected item, radius
 * and scope, all read from the shared refs at the moment of the tap.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.content.Intent
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** “看大图”：把当前列表连同定位、选中项、半径和范围一并送到 NearbyMapActivity。 */
internal class OpenNearbyMapAction(
    private val ctx: Context, private val lastItems: Ref.ObjectRef<String?>, private val query: JSONObject?,
    private val homeLat: Ref.ObjectRef<Double?>, private val homeLng: Ref.ObjectRef<Double?>,
    private val homeName: String, private val picked: Ref.ObjectRef<String?>,
    private val kmNow: Ref.DoubleRef, private val nearScope: Ref.ObjectRef<String?>
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(ctx, NearbyMapActivity::class.java)
        // 列表可能很大，走 putBig 而不是直接放进 extras
        intent.putBig("items", lastItems.element.orEmpty())
        ctx.startActivity(intent
            .putExtra("query", query?.toString() ?: "")
            .putExtra("lat", homeLat.element ?: 0.0).putExtra("lng", homeLng.element ?: 0.0)
            .putExtra("name", homeName).putExtra("pick", picked.element)
            .putExtra("km", kmNow.element).putExtra("scope", nearScope.element))
    }
}
