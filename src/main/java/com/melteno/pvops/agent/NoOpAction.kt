package com.melteno.pvops.agent

/**
 * Placeholder action that holds no state, so one shared instance serves everywhere.
 */
private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
