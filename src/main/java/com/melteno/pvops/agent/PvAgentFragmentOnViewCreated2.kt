package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * Forwards the file JSON to onSaveChatFile; the receiver must be PvAgentFragment.
 */
internal class PvAgentFragmentOnViewCreated2(private val receiver: Any) : (JSONObject) -> Unit { override fun invoke(p1: JSONObject) { (this.receiver as PvAgentFragment).onSaveChatFile(p1) } }
