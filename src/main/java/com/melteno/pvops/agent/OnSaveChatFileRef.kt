package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * Forwards the file JSON to onSaveChatFile.
 */
internal class OnSaveChatFileRef(private val receiver: PvAgentFragment) : (JSONObject) -> Unit { override fun invoke(p1: JSONObject) { receiver.onSaveChatFile(p1) } }
