package com.melteno.pvops.agent

/**
 * Forwards the string to sendFollowUp; the receiver must be PvAgentFragment.
 */
internal class PvAgentFragmentOnViewCreated17(private val receiver: Any) : (String) -> Unit { override fun invoke(p1: String) { (this.receiver as PvAgentFragment).sendFollowUp(p1) } }
