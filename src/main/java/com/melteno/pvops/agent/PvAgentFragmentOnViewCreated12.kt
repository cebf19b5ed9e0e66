package com.melteno.pvops.agent

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference: forwards one string to armPause on the receiver fragment.
 */
private class PvAgentFragmentOnViewCreated12(receiver: Any) : FunctionReferenceImpl(1, receiver, PvAgentFragment::class.java, "armPause", "armPause(Ljava/lang/String;)V", 0), (String) -> Unit { override fun invoke(p1: String) { (this.receiver as PvAgentFragment).armPause(p1) } }
