package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * Forwards the JSON object and both strings, in order, to onOpenListed on the receiver fragment.
 */
internal class PvAgentFragmentOnViewCreated15(private val receiver: Any) : (JSONObject, String, String) -> Unit { override fun invoke(p1: JSONObject, p2: String, p3: String) { (this.receiver as PvAgentFragment).onOpenListed(p1, p2, p3) } }
