package com.melteno.pvops.agent

/**
 * Forwards the chosen string to sendChoice.
 */
internal class SendChoiceRef(private val receiver: PvAgentFragment) : (String) -> Unit { override fun invoke(p1: String) { receiver.sendChoice(p1) } }
