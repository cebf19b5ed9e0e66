package com.melteno.pvops.agent

/**
 * Forwards the chosen string to sendChoice; the receiver must be PvAgentFragment.
 */
internal class PvAgentFragmentOnViewCreated16(private val receiver: Any) : (String) -> Unit { override fun invoke(p1: String) { (this.receiver as PvAgentFragment).sendChoice(p1) } }
