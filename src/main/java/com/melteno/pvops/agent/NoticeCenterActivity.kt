package com.melteno.pvops.agent

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.launch

/** 通知中心：电脑下发的通知（首页数据里的 notice_center）和本机收到的通知合在一起，带已读状态。 */
class NoticeCenterActivity : ScaledActivity() {

    private lateinit var chrome: ChromeFresh.Bar
    private lateinit var chips: LinearLayout
    private lateinit var list: LinearLayout
    private lateinit var ptr: SwipeRefreshLayout
    private var onlyUnread = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        chrome = ChromeFresh.bar(this, getString(R.string.wb_notice_center))
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(SoftUi.dp(this@NoticeCenterActivity, 12), SoftUi.dp(this@NoticeCenterActivity, 8),
                SoftUi.dp(this@NoticeCenterActivity, 12), SoftUi.dp(this@NoticeCenterActivity, 16))
        }
        chips = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        list = SoftUi.edgeGroup(this)
        body.addView(chips)
        body.addView(list)
        body.addView(SoftUi.actionBtn(this, "全部标为已读", false, true) {
            NotificationInbox.markRead(this, feed().map { it.id })
            paint()
        })
        ptr = PullRefresh.page(this, body) { pull() }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            SoftUi.applyPage(this)
            addView(chrome.root)
            addView(ptr, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        pull()
    }

    override fun onResume() {
        super.onResume()
        // Rows read on the detail page come back painted as read.
        paint()
    }

    /** The feed the workbench notice card counts: cached server rows plus the local inbox. */
    private fun feed(): List<NoticeCenterLogic.FeedRow> {
        val version = ApiClient.localVersionCode(this)
        return NoticeCenterLogic.mergeFeed(
            NoticeCenterLogic.serverRows(NoticeCenterLogic.storedRows(PageCache.get(this, NoticeCenterLogic.CACHE_KEY)), version),
            NotificationInbox.list(this),
            version,
        )
    }

    /** Pulls the home bundle again and keeps its notice_center the way the workbench does. */
    private fun pull() {
        lifecycleScope.launch {
            try {
                val bundle = ApiClient.getWorkspaceHomeBundle(applicationContext, true, true)
                if (bundle != null) {
                    PageCache.put(applicationContext, NoticeCenterLogic.CACHE_KEY,
                        NoticeCenterLogic.cacheDocument(bundle.optJSONObject("notice_center")))
                    ChromeFresh.apply(chrome.fresh, bundle)
                }
                paint()
            } finally {
                PullRefresh.stop(ptr)
            }
        }
    }

    private fun paint() {
        if (!::list.isInitialized) return
        val rows = feed()
        val read = NotificationInbox.readIds(this)
        val unread = rows.filter { it.unread && it.id !in read }
        FilterChips.paint(this, chips, listOf(
            FilterChips.Item("all", "全部 ${rows.size}", !onlyUnread),
            FilterChips.Item("unread", "未读 ${unread.size}", onlyUnread),
        )) { key ->
            onlyUnread = key == "unread"
            paint()
        }
        list.removeAllViews()
        val shown = if (onlyUnread) unread else rows
        if (shown.isEmpty()) {
            list.addView(TextView(this).apply {
                text = if (onlyUnread) "没有未读通知" else getString(R.string.notification_empty)
                setTextColor(SoftUi.color(this@NoticeCenterActivity, R.color.pv_muted))
                setPadding(SoftUi.dp(this@NoticeCenterActivity, 16), SoftUi.dp(this@NoticeCenterActivity, 14), 0,
                    SoftUi.dp(this@NoticeCenterActivity, 14))
            })
            return
        }
        shown.forEachIndexed { i, row ->
            if (i > 0) list.addView(SoftUi.edgeDivider(this))
            list.addView(rowView(row, row in unread))
        }
    }

    private fun rowView(row: NoticeCenterLogic.FeedRow, isUnread: Boolean): View {
        val rest = SoftUi.color(this, R.color.pv_surface)
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(SoftUi.dp(this@NoticeCenterActivity, 16), SoftUi.dp(this@NoticeCenterActivity, 12),
                SoftUi.dp(this@NoticeCenterActivity, 16), SoftUi.dp(this@NoticeCenterActivity, 12))
            setBackgroundColor(rest)
            isClickable = true
            isFocusable = true
            setOnTouchListener { v, ev ->
                when (ev.action) {
                    MotionEvent.ACTION_DOWN -> v.setBackgroundColor(NoticeRowPress.deepened(rest))
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.setBackgroundColor(NoticeRowPress.afterClick(rest))
                }
                false
            }
            setOnClickListener { open(row) }
            addView(TextView(this@NoticeCenterActivity).apply {
                text = if (isUnread) "● ${row.title}" else row.title
                textSize = 15f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                if (isUnread) setTypeface(typeface, Typeface.BOLD)
                setTextColor(SoftUi.color(this@NoticeCenterActivity, if (isUnread) R.color.pv_text else R.color.pv_muted))
            })
            addView(TextView(this@NoticeCenterActivity).apply {
                text = listOf(row.timeFrom.ifBlank { NotificationLogic.timeLabel(row.atMs) }, row.groupName, row.summary)
                    .filter { it.isNotBlank() }.joinToString(" · ")
                textSize = 12f
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setTextColor(SoftUi.color(this@NoticeCenterActivity, R.color.pv_muted))
                setPadding(0, SoftUi.dp(this@NoticeCenterActivity, 2), 0, 0)
            })
        }
    }

    private fun open(row: NoticeCenterLogic.FeedRow) {
        NotificationInbox.markRead(this, listOf(row.id))
        paint()
        val how = NoticeCenterLogic.open(row.kind, row.path, row.eventId, row.title, row.summary)
        when {
            how.kind == NoticeCenterLogic.OPEN_EVENT ->
                startActivity(Intent(this, WorkflowDetailActivity::class.java).putExtra(WorkflowDetailActivity.EXTRA_ID, how.eventId))
            how.kind == "update" ->
                startActivity(Intent(this, CheckUpdateActivity::class.java).putExtra("install_now", true))
            how.path.isNotBlank() -> NativeFeatureRouter.open(this, how.path, row.title)
            else -> NotificationInbox.get(this, row.id.removePrefix("inbox-"))
                ?.let { startActivity(NotificationDetailActivity.intent(this, it)) }
                ?: AlertDialog.Builder(this).setTitle(row.title).setMessage(row.summary)
                    .setPositiveButton("知道了", null).show()
        }
    }
}
