package com.melteno.pvops.agent

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * Forwards the file JSON to onOpenChatFile; the receiver must be PvAgentFragment.
 */
private class PvAgentFragmentOnViewCreated3(receiver: Any) : FunctionReferenceImpl(1, receiver, PvAgentFragment::class.java, "onOpenChatFile", "onOpenChatFile(Lorg/json/JSONObject;)V", 0), (JSONObject) -> Unit { override fun invoke(p1: JSONObject) { (this.receiver as PvAgentFragment).onOpenChatFile(p1) } }
