package com.melteno.pvops.agent

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards the chosen string to sendChoice; the receiver must be PvAgentFragment.
 */
private class PvAgentFragmentOnViewCreated16(receiver: Any) : FunctionReferenceImpl(1, receiver, PvAgentFragment::class.java, "sendChoice", "sendChoice(Ljava/lang/String;)V", 0), (String) -> Unit { override fun invoke(p1: String) { (this.receiver as PvAgentFragment).sendChoice(p1) } }
