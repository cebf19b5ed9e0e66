/*
 * Shows two result texts passed in through intent extras, drops placeholder values, and offers
 * buttons to save or share them as a UTF-8 text file. Callers start it with open, which packs the
 * two strings into extras. onCreate reads them back through keep, builds headed sections in a
 * vertical layout, and hands the joined text to the share helper. When both strings come out
 * empty, only a single notice line is shown and no buttons are added.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * 填写结果页，带保存和分享按钮。
 * <p>
 * 只显示"写进去了"和"找不到"，不显示"填完后"等无意义占位。
 * </p>
 */
class FillPreviewActivity : ScaledActivity() {

    companion object {
        private const val EXTRA_FILLED = "filled"
        private const val EXTRA_MISSED = "missed"

        /**
         * The two strings travel under the private extra keys, so launching through this method is
         * what lets onCreate find them.
         */
        fun open(ctx: Context, filled: String, missed: String) {
            ctx.startActivity(
                Intent(ctx, FillPreviewActivity::class.java)
                    .putExtra(EXTRA_FILLED, filled)
                    .putExtra(EXTRA_MISSED, missed)
            )
        }

        /**
         * Trims the input, then turns null, blank or a value starting with either placeholder
         * prefix into an empty string. For example, "  填完后显示 " yields "" and " A1 " yields "A1".
         */
        fun keep(raw: String?): String {
            val s = raw.orEmpty().trim()
            if (s.isBlank()) return ""
            if (s.startsWith("填完后") || s.startsWith("填不了") || s == "填完后显示") return ""
            return s
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra arrives as null, which keep maps to "", so a bare launch simply shows
        // the empty notice.
        val filled = keep(intent.getStringExtra(EXTRA_FILLED))
        val missed = keep(intent.getStringExtra(EXTRA_MISSED))

        val bar = ChromeFresh.bar(this, "填写结果")
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            SoftUi.applyPage(this)
            addView(bar.root)
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                SoftUi.dp(this@FillPreviewActivity, 16),
                SoftUi.dp(this@FillPreviewActivity, 8),
                SoftUi.dp(this@FillPreviewActivity, 16),
                SoftUi.dp(this@FillPreviewActivity, 24)
            )
        }

        val hasContent = filled.isNotBlank() || missed.isNotBlank()
        if (!hasContent) {
            content.addView(line("还没有结果"))
        } else {
            if (filled.isNotBlank()) {
                content.addView(head("写进去了"))
                content.addView(line(filled))
            }
            if (missed.isNotBlank()) {
                content.addView(head("找不到"))
                content.addView(line(missed))
            }
        }

        if (hasContent) {
            // Only non-blank sections are joined, without their headings. With just a filled value
            // of "A1", the file holds "A1" alone with no trailing newline.
            val body = listOf(filled, missed)
                .filter { it.isNotBlank() }
                .joinToString("\n")

            content.addView(SoftUi.actionBtn(this, "保存", true, true) {
                val rel = "填写结果.txt"
                val bytes = body.toByteArray(Charsets.UTF_8)
                // A null uri from the share cache write is the only failure signal checked here.
                val uri = WeChatShare.writeShareCache(this@FillPreviewActivity, rel, bytes)
                Toast.makeText(
                    this@FillPreviewActivity,
                    if (uri == null) "保存失败" else "已保存",
                    Toast.LENGTH_SHORT
                ).show()
            })
            content.addView(SoftUi.actionBtn(this, "分享", false, true) {
                val rel = "填写结果.txt"
                val bytes = body.toByteArray(Charsets.UTF_8)
                WeChatShare.openShareSheet(this, rel, bytes)
            })
        }

        root.addView(content)
        // The toolbar sits inside root, so the ScrollView scrolls it together with long results.
        setContentView(ScrollView(this).apply { addView(root) })
    }

    private fun head(text: String) = TextView(this).apply {
        this.text = text
        textSize = 13f
        setTextColor(SoftUi.color(this@FillPreviewActivity, R.color.pv_muted))
        setPadding(0, SoftUi.dp(this@FillPreviewActivity, 12), 0, SoftUi.dp(this@FillPreviewActivity, 4))
    }

    private fun line(text: String) = TextView(this).apply {
        this.text = text
        textSize = 15f
        setTextColor(SoftUi.color(this@FillPreviewActivity, R.color.pv_text))
    }
}
