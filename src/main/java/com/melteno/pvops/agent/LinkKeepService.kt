/*
 * Foreground service that runs only while a phone is bound (Prefs.bindPhone is not blank), plus
 * companion helpers that own the app's three notification channels and post its notifications.
 * start and onStartCommand both check the binding. When started, the service enters the
 * foreground, ensures ProcessRelay, arms KeepAliveWatchdog and returns START_STICKY. The ongoing
 * status notification is reposted under one id by updateWaiting and updateLink. Relay and update
 * notifications use their own channels and per-item ids.
 */
package com.melteno.pvops.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class LinkKeepService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Prefs.bindPhone(this).isBlank()) {
            // A service launched with startForegroundService must call startForeground even when
            // it is about to stop, or Android raises an error. Failure here is ignored because the
            // service stops anyway.
            try { startForeground(NOTIFICATION_ID, buildServiceNotification(this)) } catch (_: Exception) {}
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            startForeground(NOTIFICATION_ID, buildServiceNotification(this))
        } catch (e: Exception) {
            Log.w("LinkKeepService", "startForeground: ${e.message}")
            stopSelf()
            return START_NOT_STICKY
        }
        ProcessRelay.ensure(applicationContext)
        KeepAliveWatchdog.arm(applicationContext)
        // START_STICKY asks the system to recreate the service after it is killed. The intent,
        // which may then be null, is not read here.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_SERVICE = ""
        const val CHANNEL_RELAY = ""
        private const val CHANNEL_UPDATE = ""
        /**
         * startForeground, updateWaiting and updateLink share this id, so each update replaces the
         * same ongoing notification.
         */
        private const val NOTIFICATION_ID = 1001

        /**
         * When no phone is bound, this stops any running instance instead of starting one.
         */
        fun start(context: Context) {
            if (Prefs.bindPhone(context).isBlank()) {
                context.stopService(Intent(context, LinkKeepService::class.java))
                return
            }
            context.startForegroundService(Intent(context, LinkKeepService::class.java))
        }

        /** 注册前台服务、中继与更新三个通知渠道。 */
        fun ensureChannels(context: Context) {
            // Creating a channel that already exists is allowed, so this runs before every post.
            // Android keeps the importance and sound the user has already set on an existing
            // channel.
            val nm = context.getSystemService(NotificationManager::class.java)
            val accent = ContextCompat.getColor(context, R.color.pv_primary)

            // Low importance keeps the always-on status notification silent.
            val service = NotificationChannel(
                CHANNEL_SERVICE,
                "",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "\u4fdd\u6301\u548c\u7535\u8111\u7684\u8fde\u63a5"
                lightColor = accent
            }
            nm.createNotificationChannel(service)

            val relay = NotificationChannel(
                CHANNEL_RELAY,
                "",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                lightColor = accent
            }
            nm.createNotificationChannel(relay)

            // High importance with vibration and the default notification sound lets update alerts
            // interrupt the user.
            val update = NotificationChannel(
                CHANNEL_UPDATE,
                "",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "\u5b98\u7f51\u6709\u65b0\u7248\u672c\u65f6\u63d0\u9192\uff0c\u5e76\u663e\u793a\u4e0b\u8f7d\u8fdb\u5ea6"
                lightColor = accent
                enableVibration(true)
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
            }
            nm.createNotificationChannel(update)
        }

        /**
         * The title is always the app name. A blank waiting falls back to the running text.
         */
        private fun buildServiceNotification(context: Context, waiting: String = ""): Notification {
            ensureChannels(context)
            // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across every
            // rebuild of the status notification.
            val openApp = PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val title = waiting.trim().ifBlank { context.getString(R.string.service_running) }
            return AppNotifications.build(
                context = context,
                channelId = CHANNEL_SERVICE,
                title = context.getString(R.string.app_name),
                text = title,
                contentIntent = openApp,
                ongoing = true,
                group = "",
            )
        }

        /** 刷新前台服务通知：列出正在等待的名称；离线时改为显示连接状态。 */
        fun updateWaiting(context: Context, names: List<String>) {
            val ctx = context.applicationContext
            // When offline, this hands off to updateLink so the connection status replaces the
            // waiting list.
            if (!Prefs.isOnline(ctx)) {
                updateLink(ctx, false, "")
                return
            }
            // Blank names are dropped. If none remain, the plain running text is shown instead of
            // the waiting format.
            val line = names.filter { it.isNotBlank() }.joinToString("")
            val text = if (line.isBlank()) ctx.getString(R.string.service_running)
            else ctx.getString(R.string.service_waiting_fmt, line)
            ctx.getSystemService(NotificationManager::class.java)
                .notify(NOTIFICATION_ID, buildServiceNotification(ctx, text))
        }

        /**
         * 前台状态通知始终常驻：离线时也刷新提示文字。
         */
        fun updateLink(context: Context, online: Boolean, message: String) {
            val ctx = context.applicationContext
            // When online, a blank message falls back to the running text.
            val text = if (online) {
                message.trim().ifBlank { ctx.getString(R.string.service_running) }
            } else {
                message.trim().ifBlank { "" }
            }
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.notify(NOTIFICATION_ID, buildServiceNotification(ctx, text))
        }

        /**
         * 显示中继通知：由 NotificationLogic 判断是否需要提醒，需要时写入收件箱并弹出。
         */
        fun showRelayNotification(context: Context, title: String, text: String, path: String = "") {
            ensureChannels(context)
            val appContext = context.applicationContext
            // The notification is shown only if NotificationLogic approves it against the current
            // inbox, and it is then stored in the inbox before posting.
            val pending = NotificationLogic.make(title, text, path)
            if (!NotificationLogic.shouldAnnounce(NotificationInbox.list(appContext), pending)) return
            NotificationInbox.remember(appContext, pending)

            // Masking the sign bit keeps the id non-negative. The same pending.id always maps to
            // the same id, so a repeat replaces the earlier notification. It also serves as the
            // request code, so under FLAG_UPDATE_CURRENT each notification keeps its own intent
            // extras.
            val notificationId = (pending.id.hashCode() and Int.MAX_VALUE)
            // A dest of "update" opens the update screen; every other value opens the detail view
            // for this notification.
            val openIntent = if (pending.dest == "update") {
                Intent(appContext, CheckUpdateActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } else {
                NotificationDetailActivity.intent(appContext, pending)
            }
            val pendingIntent = PendingIntent.getActivity(
                appContext,
                notificationId,
                openIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val nm = appContext.getSystemService(NotificationManager::class.java)
            nm.notify(
                notificationId,
                AppNotifications.build(
                    context = appContext,
                    channelId = CHANNEL_RELAY,
                    title = pending.title,
                    text = pending.text,
                    contentIntent = pendingIntent,
                    autoCancel = true,
                    group = pending.id,
                ),
            )
        }

        /** 检查更新下载进度通知是否仍在通知栏。 */
        fun updateProgressShowing(context: Context): Boolean {
            val nm = context.applicationContext.getSystemService(NotificationManager::class.java)
            // Looks only at this app's active notifications, matching the progress id.
            return nm.activeNotifications.any { it.id == UpdateDownloadNotice.PROGRESS_ID }
        }

        /** 版本更新下载通知走独立高重要度渠道。 */
        fun showUpdateNotice(context: Context, spec: UpdateDownloadNotice.Spec) {
            ensureChannels(context)
            val appContext = context.applicationContext
            val nm = appContext.getSystemService(NotificationManager::class.java)
            // Every listed id is cancelled except the one about to be posted, so a notification
            // being delivered again is replaced in place rather than removed first.
            spec.cancelIds.forEach {
                if (!(spec.deliver && it == spec.notifyId)) nm.cancel(it)
            }
            if (!spec.deliver) return
            val intent = Intent(appContext, CheckUpdateActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // The install_now extra is added only when the spec asks for immediate install.
                if (spec.installNow) putExtra("install_now", true)
            }
            val pendingIntent = PendingIntent.getActivity(
                appContext,
                spec.notifyId,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            if (spec.remember) {
                // An inbox failure is only logged, and the notification is still posted.
                try { NotificationInbox.rememberUpdate(appContext, spec.title, spec.text) } catch (e: Exception) {
                    Log.w("LinkKeepService", "inbox: ${e.message}")
                }
            }
            nm.notify(
                spec.notifyId,
                AppNotifications.build(
                    context = appContext,
                    channelId = CHANNEL_UPDATE,
                    title = spec.title,
                    text = spec.text,
                    contentIntent = pendingIntent,
                    ongoing = spec.ongoing,
                    autoCancel = spec.autoCancel,
                    group = if (spec.kind == UpdateDownloadNotice.Kind.PROGRESS) "app-update" else null,
                    progress = spec.progress,
                    indeterminate = spec.indeterminate,
                    alertOnce = spec.alertOnce,
                ),
            )
        }
    }
}
