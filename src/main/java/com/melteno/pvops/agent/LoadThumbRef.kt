/*
 * Adapts the fragment's loadThumb into a plain (ImageView, JSONObject) function, forwarding both
 * arguments unchanged.
 */
package com.melteno.pvops.agent

import android.widget.ImageView
import org.json.JSONObject

internal class LoadThumbRef(private val receiver: PvAgentFragment) : (ImageView, JSONObject) -> Unit {
    override fun invoke(p0: ImageView, p1: JSONObject) = receiver.loadThumb(p0, p1)
}
