/*
 * Runs background checks that decide whether to alert about platforms that are not logged in, or
 * about the daily login time, and posts notifications for both. kick starts one check at a time on
 * an IO coroutine. check reads the login clock from ApiClient, falling back to fixed defaults when
 * it is not ok. It gathers the logged-out platform names and passes everything, with the last
 * alert times kept in shared prefs, to LoginAlertLogic.decide. For each alert that is due, it
 * records the time and then notifies.
 */
package com.melteno.pvops.agent

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** 平台没登录时提醒；到了设定的登录时间也提醒。 */
object PlatformLoginAlerts {
    /**
     * One channel serves both alerts, so its sound is whichever tone was used last; notify
     * rebuilds the channel when the tone changes.
     */
    private const val CHANNEL = "pv_ops_login_alert_v2"
    private const val PREFS = "login_alert"
    private val zone = ZoneId.of("Asia/Shanghai")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val busy = AtomicBoolean(false)

    /** 同一时间只跑一次检查；检查出错时静默放过。 */
    fun kick(context: Context) {
        // If a check is still running, the call is dropped, not queued.
        if (!busy.compareAndSet(false, true)) return
        // The coroutine can outlive the caller, so it holds only the application context.
        val app = context.applicationContext
        scope.launch {
            // Any failure while fetching or deciding is swallowed, and finally still clears busy
            // so the next kick can run.
            try {
                check(app)
            } catch (e: Exception) {
            } finally {
                busy.set(false)
            }
        }
    }

    private suspend fun check(app: Context) {
        // When clock.ok is false, the reminder is on at 16:00, the offline alert is on, it repeats
        // every 15 minutes, and the sound is "ding".
        val clock = ApiClient.fetchLoginClock(app)
        val now = ZonedDateTime.now(zone)
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // ISO yyyy-MM-dd text, compared with the stored daily_on value to tell whether today's
        // reminder already went out.
        val today = now.toLocalDate().toString()
        val names = offlineNames(app)

        // nowMinutes for 09:30 is 570. The repeat interval is clamped to 1..180 minutes, so 0
        // gives 60_000 ms and 240 gives 10_800_000 ms.
        val decision = LoginAlertLogic.decide(
            nowMinutes = now.hour * 60 + now.minute,
            remindEnabled = if (clock.ok) clock.remindEnabled else true,
            remindMinutes = if (clock.ok) clock.remindHour * 60 + clock.remindMinute else 16 * 60,
            remindedToday = prefs.getString("daily_on", "") == today,
            offlineEnabled = if (clock.ok) clock.offlineAlert else true,
            offlineNames = names,
            lastOfflineAtMs = prefs.getLong("offline_at", 0L),
            nowMs = System.currentTimeMillis(),
            repeatMs = 60_000L * (if (clock.ok) clock.offlineRepeatMin else 15).coerceIn(1, 180),
        )

        if (decision.daily) {
            // The date is saved before notifying, so the next check passes remindedToday as true.
            prefs.edit().putString("daily_on", today).apply()
            val h = if (clock.ok) clock.remindHour else 16
            val m = if (clock.ok) clock.remindMinute else 0
            val keys = Prefs.openPlatformKeys(app)?.toList()
            // Both alerts read the "sound_login" pref, so a sound saved on this device overrides
            // the clock's sound.
            announce(app, 2202, "请登录平台", LoginRemindCopy.notice(h, m, keys), savedSound(prefs, "login", if (clock.ok) clock.sound else "ding"))
        }
        if (decision.offline) {
            // Becomes lastOfflineAtMs on later checks, which lets decide space out repeats.
            prefs.edit().putLong("offline_at", System.currentTimeMillis()).apply()
            val body = names.joinToString("、") + " 没有登录"
            announce(app, 2203, "平台不在登录", body, savedSound(prefs, "login", if (clock.ok) clock.sound else "ding"))
        }
    }

    /** 读本机存的铃声：每条提醒各存一份，各用各的。 */
    fun savedSound(context: Context, key: String, fallback: String): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val saved = prefs.getString("sound_$key", null)
        return if (saved.isNullOrBlank()) fallback else saved
    }

    /**
     * Same lookup as the public overload, reusing prefs that are already open.
     */
    private fun savedSound(prefs: SharedPreferences, key: String, fallback: String): String {
        val saved = prefs.getString("sound_$key", null)
        return if (saved.isNullOrBlank()) fallback else saved
    }

    /** 没登上的平台名字。 */
    private fun offlineNames(app: Context): List<String> {
        // A null response or a missing tabs array means no names, so no offline alert.
        val dock = ApiClient.getWorkspaceJsonPublic(app, "/api/external-login/platform-browser/dock") ?: return emptyList()
        val arr = dock.optJSONArray("tabs") ?: return emptyList()
        // These are parallel lists with one entry per tab object; non-object entries are skipped
        // in all three, so the indices stay aligned.
        val present = ArrayList<Boolean>()
        val logged = ArrayList<Boolean>()
        val names = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val tab = arr.optJSONObject(i) ?: continue
            present.add(tab.optBoolean("present"))
            logged.add(tab.optBoolean("logged_in"))
            // A blank name falls back to the system field.
            names.add(tab.optString("name").ifBlank { tab.optString("system") })
        }
        return LoginAlertLogic.loggedOutNames(dock.optBoolean("running"), present, logged, names)
    }

    /** sound 可以是内置铃声编码，也可以是 content 地址。 */
    fun soundUri(app: Context, sound: String): Uri {
        if (sound.startsWith("content://")) return Uri.parse(sound)
        val tone = LoginAlertTones.of(sound)
        return Uri.parse("android.resource://${app.packageName}/${tone.raw}")
    }

    /** 立刻试播一次铃声；content 地址的铃声只放 4 秒。 */
    fun play(app: Context, sound: String) {
        val run = Runnable {
            if (sound.startsWith("content://")) {
                val ringtone = RingtoneManager.getRingtone(app, Uri.parse(sound)) ?: return@Runnable
                ringtone.play()
                // A content ringtone may run long, so a main-thread handler stops it after 4000
                // ms.
                android.os.Handler(Looper.getMainLooper()).postDelayed({ ringtone.stop() }, 4000)
                return@Runnable
            }
            val player = MediaPlayer.create(app, LoginAlertTones.of(sound).raw) ?: return@Runnable
            // Releases the player once playback ends, so each preview frees its own MediaPlayer.
            player.setOnCompletionListener { it.release() }
            player.start()
        }
        // Playback is always started on the main thread: directly if already there, otherwise
        // posted.
        if (Looper.myLooper() == Looper.getMainLooper()) run.run() else android.os.Handler(Looper.getMainLooper()).post(run)
    }

    private fun announce(app: Context, id: Int, title: String, text: String, sound: String) {
        notify(app, id, title, text, sound)
    }

    private fun notify(app: Context, id: Int, title: String, text: String, sound: String) {
        val soundUri = soundUri(app, sound)
        val manager = app.getSystemService(NotificationManager::class.java)
        val existing = manager.getNotificationChannel(CHANNEL)
        // On Android a channel's sound cannot be changed once created, so a channel whose sound
        // differs from the requested URI is deleted.
        if (existing != null && existing.sound?.toString() != soundUri.toString()) {
            manager.deleteNotificationChannel(CHANNEL)
        }
        // Creates the channel on first use, or right after deleting it.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            val channel = NotificationChannel(CHANNEL, "平台登录提醒", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "平台没登录，或到了设定的登录时间"
                enableVibration(false)
                setSound(soundUri, AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
            }
            manager.createNotificationChannel(channel)
        }
        // Both alerts share request code 2201 and open StatusMonitorActivity.
        val intent = PendingIntent.getActivity(
            app,
            2201,
            Intent(app, StatusMonitorActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The ids 2202 and 2203 differ, so each alert replaces only its own earlier notification.
        app.getSystemService(NotificationManager::class.java).notify(id, AppNotifications.build(
            context = app,
            channelId = CHANNEL,
            title = title,
            text = text,
            contentIntent = intent,
            alertOnce = false,
            group = "login-alert",
            ongoing = false,
        ))
    }
}
