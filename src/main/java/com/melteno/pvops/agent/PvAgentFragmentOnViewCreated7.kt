package com.melteno.pvops.agent

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * Forwards the message JSON to showMessageSheet on the receiver fragment.
 */
private class PvAgentFragmentOnViewCreated7(receiver: Any) : FunctionReferenceImpl(1, receiver, PvAgentFragment::class.java, "showMessageSheet", "showMessageSheet(Lorg/json/JSONObject;)V", 0), (JSONObject) -> Unit { override fun invoke(p1: JSONObject) { (this.receiver as PvAgentFragment).showMessageSheet(p1) } }
