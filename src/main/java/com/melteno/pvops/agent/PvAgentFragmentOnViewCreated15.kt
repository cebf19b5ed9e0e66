package com.melteno.pvops.agent

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * Forwards the JSON object and both strings, in order, to onOpenListed on the receiver fragment.
 */
private class PvAgentFragmentOnViewCreated15(receiver: Any) : FunctionReferenceImpl(3, receiver, PvAgentFragment::class.java, "onOpenListed", "onOpenListed(Lorg/json/JSONObject;Ljava/lang/String;Ljava/lang/String;)V", 0), (JSONObject, String, String) -> Unit { override fun invoke(p1: JSONObject, p2: String, p3: String) { (this.receiver as PvAgentFragment).onOpenListed(p1, p2, p3) } }
