package com.melteno.pvops.agent

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * Forwards the JSON unchanged to onExportPersonExcel; the receiver must be PvAgentFragment.
 */
private class PvAgentFragmentOnViewCreated5(receiver: Any) : FunctionReferenceImpl(1, receiver, PvAgentFragment::class.java, "onExportPersonExcel", "onExportPersonExcel(Lorg/json/JSONObject;)V", 0), (JSONObject) -> Unit { override fun invoke(p1: JSONObject) { (this.receiver as PvAgentFragment).onExportPersonExcel(p1) } }
