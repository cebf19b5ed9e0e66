package com.melteno.pvops.agent

/**
 * Zero-argument reference that calls pauseReply on the receiver fragment.
 */
internal class PauseReplyRef(private val receiver: PvAgentFragment) : () -> Unit { override fun invoke() { receiver.pauseReply() } }
