package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * Forwards the JSON unchanged to onSharePersonExcel; the receiver must be PvAgentFragment.
 */
internal class PvAgentFragmentOnViewCreated6(private val receiver: Any) : (JSONObject) -> Unit { override fun invoke(p1: JSONObject) { (this.receiver as PvAgentFragment).onSharePersonExcel(p1) } }
