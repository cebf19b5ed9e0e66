/*
 * Groups reply actions: copying to the clipboard, launching the system share chooser, opening the
 * in-app share sheet on its share tab, and building small icon buttons. Copy and share return
 * false at once on empty text and turn any thrown exception into false.
 */
package com.melteno.pvops.agent

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat

/** 回复上的动作：复制、系统分享、打开分享页，以及分享页顶上的小图标按钮。 */
object ReplyActions {

    /** 把一段回复文字放进分享页；[extra] 是多出的一个按钮，[question] 画在图片上。 */
    fun shareReply(ctx: Context, text: String, extra: Pair<String, () -> Unit>?, question: String = "") {
        // The card title is fixed; only the text, extra button and question come from the caller.
        ReplySheet.show(
            ctx,
            ReplySheet.Card.Words("PV agent 的回复", text, extra, question),
            ReplySheet.Tab.SHARE,
        )
    }

    /** 复制到剪贴板；文字为空或系统拒绝（如内容过大）时返回 false。 */
    fun copy(ctx: Context, text: String): Boolean {
        if (text.isEmpty()) return false
        return try {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("reply", text))
            true
        } catch (_: Exception) {
            false
        }
    }

    /** 以纯文字拉起系统分享面板；拉不起来时返回 false。 */
    fun share(ctx: Context, text: String): Boolean {
        if (text.isEmpty()) return false
        return try {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            val chooser = Intent.createChooser(send, "分享到")
            // A non-activity context, such as the application context, needs the new-task flag or
            // startActivity throws.
            if (ctx !is android.app.Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(chooser)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** 40dp 见方的图标按钮，带无障碍说明和水波纹。 */
    fun icon(ctx: Context, res: Int, description: String, onClick: () -> Unit): View {
        val d = ctx.resources.displayMetrics.density
        // Density turns dp into pixels: at density 2.5 the side is 100 px and the padding 25 px,
        // leaving a 50 px image area.
        val side = (40 * d).toInt()
        val pad = (10 * d).toInt()
        return ImageView(ctx).apply {
            setImageResource(res)
            setColorFilter(ContextCompat.getColor(ctx, R.color.pv_muted))
            contentDescription = description
            setPadding(pad, pad, pad, pad)
            layoutParams = android.widget.LinearLayout.LayoutParams(side, side)
            val ripple = TypedValue()
            // The borderless ripple is set only when the theme resolves it; otherwise no
            // background is set.
            if (ctx.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true)) {
                setBackgroundResource(ripple.resourceId)
            }
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }
    }
}
