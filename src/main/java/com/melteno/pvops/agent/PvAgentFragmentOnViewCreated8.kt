package com.melteno.pvops.agent

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference that calls pauseReply on the receiver fragment.
 */
private class PvAgentFragmentOnViewCreated8(receiver: Any) : FunctionReferenceImpl(0, receiver, PvAgentFragment::class.java, "pauseReply", "pauseReply()V", 0), () -> Unit { override fun invoke() { (this.receiver as PvAgentFragment).pauseReply() } }
