package com.melteno.pvops.agent

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * Forwards the JSON unchanged to onSharePersonExcel; the receiver must be PvAgentFragment.
 */
private class PvAgentFragmentOnViewCreated6(receiver: Any) : FunctionReferenceImpl(1, receiver, PvAgentFragment::class.java, "onSharePersonExcel", "onSharePersonExcel(Lorg/json/JSONObject;)V", 0), (JSONObject) -> Unit { override fun invoke(p1: JSONObject) { (this.receiver as PvAgentFragment).onSharePersonExcel(p1) } }
