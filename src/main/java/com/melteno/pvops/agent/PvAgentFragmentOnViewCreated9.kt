package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * Passes the list and index unchanged to onPreview; the index is not range-checked here.
 */
internal class PvAgentFragmentOnViewCreated9(private val receiver: Any) : (List<JSONObject>, Int) -> Unit { override fun invoke(p1: List<JSONObject>, p2: Int) { (this.receiver as PvAgentFragment).onPreview(p1, p2) } }
