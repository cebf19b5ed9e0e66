package com.melteno.pvops.agent

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards the string to sendFollowUp; the receiver must be PvAgentFragment.
 */
private class PvAgentFragmentOnViewCreated17(receiver: Any) : FunctionReferenceImpl(1, receiver, PvAgentFragment::class.java, "sendFollowUp", "sendFollowUp(Ljava/lang/String;)V", 0), (String) -> Unit { override fun invoke(p1: String) { (this.receiver as PvAgentFragment).sendFollowUp(p1) } }
