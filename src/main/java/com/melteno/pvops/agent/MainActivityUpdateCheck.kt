/*
 * Runs the app update check and discards any exception it throws.
 */
package com.melteno.pvops.agent

internal class MainActivityUpdateCheck(private val activity: MainActivity) {
    suspend fun run() {
        try { AppUpdatePoller.discoverAndNotify(activity.applicationContext) } catch (_: Exception) {}
    }
}
