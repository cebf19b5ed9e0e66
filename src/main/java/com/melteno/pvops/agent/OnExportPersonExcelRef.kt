package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * Forwards the JSON unchanged to onExportPersonExcel.
 */
internal class OnExportPersonExcelRef(private val receiver: PvAgentFragment) : (JSONObject) -> Unit { override fun invoke(p1: JSONObject) { receiver.onExportPersonExcel(p1) } }
