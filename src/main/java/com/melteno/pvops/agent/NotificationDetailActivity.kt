/*
 * Shows one notification record, marks it read and lists the other stored records below it.
 * onCreate and onNewIntent both run resolveItem, then show, which marks the item read and hands
 * off to paint. resolveItem takes the record from NotificationInbox by the id extra, or else
 * rebuilds it from the other extras. paint fills the text views, sets up the jump button from dest
 * and rebuilds the list of other records. Each row in that list launches this activity again
 * through the companion intent builder, which writes the same extras that resolveItem reads.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.melteno.pvops.agent.databinding.ActivityNotificationDetailBinding

/**
 * 单条通知详情。
 *
 * 复用已有实例时走 onNewIntent：替换 intent 后重画。
 */
class NotificationDetailActivity : ScaledActivity() {

    private lateinit var binding: ActivityNotificationDetailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNotificationDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.ndToolbar.setNavigationOnClickListener { finish() }
        // 带 also_notify 时顺带发一条系统通知
        if (intent.getBooleanExtra("also_notify", false)) {
            // Relays the raw title and text extras before any resolving or sanitizing, so missing
            // extras are sent as empty strings.
            LinkKeepService.showRelayNotification(
                this,
                intent.getStringExtra(EXTRA_TITLE).orEmpty(),
                intent.getStringExtra(EXTRA_TEXT).orEmpty()
            )
        }
        show(resolveItem())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // resolveItem reads the activity's intent property, so the new intent must be set first or
        // the old item would be repainted.
        setIntent(intent)
        show(resolveItem())
    }

    private fun show(item: NotificationLogic.Item) {
        // 进了详情就算读过（带 inbox-/notice- 前缀的同源 id 一起标）
        NotificationInbox.markRead(this, listOf(item.id, "inbox-" + item.id, "notice-" + item.id))
        paint(item)
    }

    /**
     * A stored record with a matching id wins over the extras. If both title and text are blank,
     * the first stored record is used, or a placeholder with id "" and time 0. Otherwise the item
     * is built from the extras: for example, id "x" not stored with title "A" gives an item with
     * id "x", dest "none" and a time of 0 when no time extra is present.
     */
    private fun resolveItem(): NotificationLogic.Item {
        val id = intent.getStringExtra(EXTRA_ID).orEmpty()
        NotificationInbox.get(this, id)?.let { return it }
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val text = intent.getStringExtra(EXTRA_TEXT).orEmpty()
        if (title.isBlank() && text.isBlank()) {
            return NotificationInbox.list(this).firstOrNull() ?: NotificationLogic.Item(
                id = "", title = getString(R.string.notification_detail_title),
                text = getString(R.string.notification_empty), dest = "none", atMs = 0L
            )
        }
        return NotificationLogic.Item(
            id = id.ifBlank { "open" },
            title = NotificationLogic.sanitize(title, "通知"),
            text = NotificationLogic.sanitize(text, getString(R.string.notification_empty)),
            dest = intent.getStringExtra(EXTRA_DEST).orEmpty().ifBlank { "none" },
            atMs = intent.getLongExtra(EXTRA_AT, 0L)
        )
    }

    private fun paint(item: NotificationLogic.Item) {
        binding.ndTime.text = NotificationLogic.timeLabel(item.atMs)
        binding.ndTitle.text = item.title
        binding.ndBody.text = item.text
        val go = NotificationLogic.goLabel(item.dest)
        // A blank label from goLabel hides the button; otherwise the click listener captures this
        // item's dest.
        if (go.isBlank()) {
            binding.ndGo.visibility = View.GONE
        } else {
            binding.ndGo.visibility = View.VISIBLE
            binding.ndGo.text = go
            binding.ndGo.setOnClickListener { openDest(item.dest) }
        }

        // 其余本地记录：点了跳到对应详情
        val container = binding.ndRecent
        // Clears the rows first, so a repaint after onNewIntent does not stack old rows under new
        // ones.
        container.removeAllViews()
        // Only an exact id match is excluded, so entries stored under the inbox- or notice- forms
        // of the same id still appear.
        val others = NotificationInbox.list(this).filter { it.id != item.id }
        if (others.isEmpty()) {
            container.addView(TextView(this).apply {
                text = getString(R.string.notification_recent_empty)
                setTextColor(0xFF94A3B8.toInt())
                textSize = 13f
            })
            return
        }
        others.forEach { other ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp(10), 0, dp(10))
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    // The full item goes into the extras, so the next screen can rebuild it even
                    // if it has left the inbox by then.
                    startActivity(NotificationDetailActivity.intent(this@NotificationDetailActivity, other))
                }
            }
            row.addView(TextView(this).apply {
                text = other.title
                setTextColor(0xFF0F172A.toInt())
                textSize = 15f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            })
            row.addView(TextView(this).apply {
                // Drops blank parts before joining, so a blank time label leaves just the text
                // with no separator.
                text = listOf(NotificationLogic.timeLabel(other.atMs), other.text)
                    .filter { it.isNotBlank() }.joinToString(" · ")
                setTextColor(0xFF64748B.toInt())
                textSize = 12f
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, dp(2), 0, 0)
            })
            container.addView(row)
        }
    }

    private fun openDest(dest: String) {
        // Any dest not listed here, including "none", gives null, and the click then does nothing.
        val target = when (dest) {
            "notice" -> Intent(this, NoticeCenterActivity::class.java)
            "status" -> Intent(this, StatusMonitorActivity::class.java)
            "update" -> Intent(this, CheckUpdateActivity::class.java).putExtra("install_now", true)
            "main" -> Intent(this, MainActivity::class.java)
            "tools" -> Intent(this, MainActivity::class.java).putExtra("pv_tab", "tools")
            else -> null
        }
        target?.let { startActivity(it) }
    }

    /**
     * Converts dp to pixels and truncates the result, e.g. dp(10) at density 2.5 gives 25.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        const val EXTRA_ID = "notif_id"
        const val EXTRA_TITLE = "notif_title"
        const val EXTRA_TEXT = "notif_text"
        const val EXTRA_DEST = "notif_dest"
        const val EXTRA_AT = "notif_at"

        // FLAG_ACTIVITY_NEW_TASK lets callers that are not activities use this intent.
        fun intent(context: Context, item: NotificationLogic.Item): Intent =
            Intent(context, NotificationDetailActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_ID, item.id)
                .putExtra(EXTRA_TITLE, item.title)
                .putExtra(EXTRA_TEXT, item.text)
                .putExtra(EXTRA_DEST, item.dest)
                .putExtra(EXTRA_AT, item.atMs)
    }
}
