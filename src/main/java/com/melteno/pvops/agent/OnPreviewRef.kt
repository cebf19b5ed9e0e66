package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * Passes the list and index unchanged to onPreview; the index is not range-checked here.
 */
internal class OnPreviewRef(private val receiver: PvAgentFragment) : (List<JSONObject>, Int) -> Unit { override fun invoke(p1: List<JSONObject>, p2: Int) { receiver.onPreview(p1, p2) } }
