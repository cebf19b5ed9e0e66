package com.melteno.pvops.agent

/**
 * Forwards the string to sendFollowUp.
 */
internal class SendFollowUpRef(private val receiver: PvAgentFragment) : (String) -> Unit { override fun invoke(p1: String) { receiver.sendFollowUp(p1) } }
