package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * Forwards the JSON unchanged to onSharePersonExcel.
 */
internal class OnSharePersonExcelRef(private val receiver: PvAgentFragment) : (JSONObject) -> Unit { override fun invoke(p1: JSONObject) { receiver.onSharePersonExcel(p1) } }
