package com.melteno.pvops.agent

import android.content.Context
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray

/**
 * 登录探针"先确认再动手"护栏。
 *
 * 采集类 shortcuts 条被点 → 若最后一轮登录探针结果有提示文案则弹框，用户点继续才放行。
 * 非采集 shortcuts 不过护栏。没有提示文案 → 直接放行。
 */
object LoginCollectGuard {

    /** 需要登录探针兜底的 shortcuts。 */
    private val collectIds = setOf(
        "dispatch", "curve", "templates",
        "table_write", "table_fill", "anwei_fill",
        "bill_upload", "bill_make", "invoice_annex",
    )

    /** 最后一轮登录探针结果拼好的提示文案；空串 = 无需提示。 */
    @Volatile
    private var prompt: String = ""

    /** 登录探针每轮结果后调用，记下提示文案。 */
    fun remember(items: JSONArray?) {
        // Each round overwrites the text, so an empty result from the latest round lifts the
        // guard.
        prompt = LoginStatusCopy.collectPrompt(items)
    }

    fun isCollect(id: String): Boolean = id in collectIds

    /**
     * 采集类 shortcuts 进页前调：有未登录提示则弹对话框（继续→[proceed]），否则直接 [proceed]。
     * @param context Activity（AlertDialog 需要）
     * @param proceed 放行回调
     */
    fun promptIfNeeded(context: Context, proceed: () -> Unit) {
        // With no prompt, proceed runs at once on the calling thread, with no dialog.
        if (prompt.isEmpty()) {
            proceed()
            return
        }
        // Only the continue button calls proceed; cancel passes no listener, so nothing runs.
        AlertDialog.Builder(context)
            .setMessage(prompt)
            .setPositiveButton("继续") { _, _ -> proceed() }
            .setNegativeButton("取消", null)
            .show()
    }
}
