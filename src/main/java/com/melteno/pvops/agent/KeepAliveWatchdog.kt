/*
 * arm rebuilds the same PendingIntent on every call (request code 0, the tick action, aimed at
 * KeepAliveBootReceiver), so cancel and setInexactRepeating both address one alarm. The first tick
 * comes one interval after arming. Because alarms do not survive a reboot, the receiver calls arm
 * again on boot and on each tick.
 */
package com.melteno.pvops.agent

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * 链路保活的看门狗：绑定了手机号就挂一个约 15 分钟一次的闹钟（不精确、可唤醒），
 * 到点由 [KeepAliveBootReceiver] 把 LinkKeepService 拉起来；进程被系统杀掉后，闹钟也会把它带回来。
 * 没有绑定手机号时撤掉闹钟。
 */
object KeepAliveWatchdog {
    const val ACTION_TICK = "com.melteno.pvops.agent.action.KEEP_ALIVE_TICK"
    private const val INTERVAL_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES

    fun arm(context: Context) {
        val app = context.applicationContext
        val alarms = app.getSystemService(AlarmManager::class.java) ?: return
        val tick = PendingIntent.getBroadcast(
            app,
            0,
            Intent(app, KeepAliveBootReceiver::class.java).setAction(ACTION_TICK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Checked after the PendingIntent is built, because cancelling needs that same intent.
        if (Prefs.bindPhone(app).isBlank()) {
            alarms.cancel(tick)
            return
        }
        // 同一个 PendingIntent 再挂会替换旧的，重复 arm 不会叠出多个闹钟。
        alarms.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + INTERVAL_MS,
            INTERVAL_MS,
            tick,
        )
    }
}
