/*
 * An edit callback that does nothing when invoked.
 */
package com.melteno.pvops.agent

internal object EditMessageNoop : () -> Unit {
    override fun invoke() {}
}
