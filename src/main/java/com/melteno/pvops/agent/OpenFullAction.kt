/*
 * Invokes whatever function openFull holds at call time, not at construction.
 */
package com.melteno.pvops.agent

import kotlin.jvm.internal.Ref

private class OpenFullAction(private val openFull: Ref.ObjectRef<() -> Unit>) : () -> Unit {
    override fun invoke() = openFull.element()
}
