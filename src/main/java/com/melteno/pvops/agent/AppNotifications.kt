/*
 * Builds one Notification, filling a blank title or text from string resources and choosing
 * between a progress bar and expandable big-text style.
 */
package com.melteno.pvops.agent

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/** 通知构建：标题/正文为空时用默认文案，可带进度条。 */
object AppNotifications {

    fun build(
        context: Context,
        channelId: String,
        title: CharSequence,
        text: CharSequence,
        contentIntent: PendingIntent? = null,
        ongoing: Boolean = false,
        autoCancel: Boolean = false,
        group: String? = null,
        progress: Int = -1,
        indeterminate: Boolean = false,
        alertOnce: Boolean = true,
    ): Notification {
        val safeTitle = title.toString().ifBlank { context.getString(R.string.app_name) }
        val safeText = text.toString().ifBlank { context.getString(R.string.notification_empty) }
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_pv)
            .setContentTitle(safeTitle)
            .setContentText(safeText)
            .let { b ->
                if (indeterminate || progress >= 0) {
                    // A bar shows when indeterminate is set or progress is non-negative, so the
                    // default -1 means no bar; determinate values are clamped (150 shows as 100)
                    // and the value is 0 when indeterminate.
                    b.setProgress(
                        100,
                        if (indeterminate) 0 else progress.coerceIn(0, 100),
                        indeterminate,
                    )
                } else {
                    // Big-text style is used only when there is no progress bar, so long text can
                    // expand.
                    b.setStyle(
                        NotificationCompat.BigTextStyle()
                            .setBigContentTitle(safeTitle)
                            .bigText(safeText)
                    )
                }
            }
            .setOngoing(ongoing)
            .setAutoCancel(autoCancel)
            .setColor(ContextCompat.getColor(context, R.color.pv_text))
            .setOnlyAlertOnce(alertOnce)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // A null or blank group leaves the notification ungrouped, and a null contentIntent leaves
        // it with no tap action.
        if (!group.isNullOrBlank()) builder.setGroup(group)
        contentIntent?.let { builder.setContentIntent(it) }
        return builder.build()
    }
}
