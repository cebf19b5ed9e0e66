package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * Forwards the message JSON to showMessageSheet on the receiver fragment.
 */
internal class PvAgentFragmentOnViewCreated7(private val receiver: Any) : (JSONObject) -> Unit { override fun invoke(p1: JSONObject) { (this.receiver as PvAgentFragment).showMessageSheet(p1) } }
