package com.melteno.pvops.agent

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * Passes the list and index unchanged to onPreview; the index is not range-checked here.
 */
private class PvAgentFragmentOnViewCreated9(receiver: Any) : FunctionReferenceImpl(2, receiver, PvAgentFragment::class.java, "onPreview", "onPreview(Ljava/util/List;I)V", 0), (List<JSONObject>, Int) -> Unit { override fun invoke(p1: List<JSONObject>, p2: Int) { (this.receiver as PvAgentFragment).onPreview(p1, p2) } }
