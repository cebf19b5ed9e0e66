/*
 * Declares a shared lambda that takes a Boolean and does nothing.
 */
package com.melteno.pvops.agent

internal val DispatchPlatformNoop: (Boolean) -> Unit = {}
