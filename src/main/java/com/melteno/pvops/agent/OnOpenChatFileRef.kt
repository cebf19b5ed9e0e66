package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * Forwards the file JSON to onOpenChatFile.
 */
internal class OnOpenChatFileRef(private val receiver: PvAgentFragment) : (JSONObject) -> Unit { override fun invoke(p1: JSONObject) { receiver.onOpenChatFile(p1) } }
