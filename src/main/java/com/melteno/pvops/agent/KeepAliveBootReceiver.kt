/*
 * Acts only on boot-completed and on the watchdog tick, and on boot only when RelayWakePolicy
 * allows it. With a bound phone it tries to start LinkKeepService and logs a refusal instead of
 * throwing. In every case it handles, it then calls KeepAliveWatchdog.arm, which sets the alarm
 * again or cancels it.
 */
package com.melteno.pvops.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** 开机和看门狗闹钟到点时，绑定了手机号就拉起 LinkKeepService，并重新挂上看门狗。 */
class KeepAliveBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val boot = intent.action == Intent.ACTION_BOOT_COMPLETED
        if (!boot && intent.action != KeepAliveWatchdog.ACTION_TICK) return
        if (boot && !RelayWakePolicy.shouldStartOnBoot()) return
        val app = context.applicationContext
        if (Prefs.bindPhone(app).isNotBlank()) {
            // Starting from the background can be refused; the next tick tries again.
            try {
                LinkKeepService.start(app)
            } catch (e: Exception) {
                Log.w("KeepAliveBootReceiver", "LinkKeepService start: ${e.message}")
            }
        }
        KeepAliveWatchdog.arm(app)
    }
}
