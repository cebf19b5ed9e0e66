/*
 * A (Boolean) -> Unit callback that ignores its argument and does nothing.
 */
package com.melteno.pvops.agent

internal object CurvePlatformNoOpListener : (Boolean) -> Unit { 
    override fun invoke(it: Boolean) {
        // Intentionally does nothing.
    }
}
