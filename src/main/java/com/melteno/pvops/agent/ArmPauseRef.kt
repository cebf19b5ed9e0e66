package com.melteno.pvops.agent

/**
 * Bound reference: forwards one string to armPause on the receiver fragment.
 */
internal class ArmPauseRef(private val receiver: PvAgentFragment) : (String) -> Unit { override fun invoke(p1: String) { receiver.armPause(p1) } }
