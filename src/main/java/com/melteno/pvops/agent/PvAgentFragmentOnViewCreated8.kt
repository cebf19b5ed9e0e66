package com.melteno.pvops.agent

/**
 * Zero-argument reference that calls pauseReply on the receiver fragment.
 */
internal class PvAgentFragmentOnViewCreated8(private val receiver: Any) : () -> Unit { override fun invoke() { (this.receiver as PvAgentFragment).pauseReply() } }
