/*
 * Adapts the fragment's onPlayVoice into a plain (JSONObject) function object.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

internal class OnPlayVoiceRef(private val receiver: PvAgentFragment) : (JSONObject) -> Unit {
    override fun invoke(p0: JSONObject) = receiver.onPlayVoice(p0)
}
