package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * Forwards the file JSON to onShareChatFile.
 */
internal class OnShareChatFileRef(private val receiver: PvAgentFragment) : (JSONObject) -> Unit { override fun invoke(p1: JSONObject) { receiver.onShareChatFile(p1) } }
