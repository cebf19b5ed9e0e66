/*
 * Shared do-nothing callback for any place that needs a () -> Unit.
 */
package com.melteno.pvops.agent

/** 空操作回调。 */
internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
