package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * Forwards the message JSON to showMessageSheet on the receiver fragment.
 */
internal class ShowMessageSheetRef(private val receiver: PvAgentFragment) : (JSONObject) -> Unit { override fun invoke(p1: JSONObject) { receiver.showMessageSheet(p1) } }
