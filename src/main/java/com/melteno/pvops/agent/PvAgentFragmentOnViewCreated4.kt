package com.melteno.pvops.agent

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * Forwards the file JSON to onShareChatFile; the receiver must be PvAgentFragment.
 */
private class PvAgentFragmentOnViewCreated4(receiver: Any) : FunctionReferenceImpl(1, receiver, PvAgentFragment::class.java, "onShareChatFile", "onShareChatFile(Lorg/json/JSONObject;)V", 0), (JSONObject) -> Unit { override fun invoke(p1: JSONObject) { (this.receiver as PvAgentFragment).onShareChatFile(p1) } }
