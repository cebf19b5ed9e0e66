package com.melteno.pvops.agent

/**
 * One relay attempt, with time in the store's "yyyy-MM-dd HH:mm:ss" format.
 */
data class RelayLogEntry(val time: String, val body: String, val result: String, val success: Boolean)
