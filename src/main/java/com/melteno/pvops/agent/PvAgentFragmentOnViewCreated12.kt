package com.melteno.pvops.agent

/**
 * Bound reference: forwards one string to armPause on the receiver fragment.
 */
internal class PvAgentFragmentOnViewCreated12(private val receiver: Any) : (String) -> Unit { override fun invoke(p1: String) { (this.receiver as PvAgentFragment).armPause(p1) } }
