/*
 * Downloads a chat file off the main thread, then opens, shares or saves it and toasts the
 * resulting message; when both flags are set, viewing takes precedence over sharing.
 */
package com.melteno.pvops.agent

import android.content.Context
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PvAgentFragment.fetchChatFileBlock(
    share: Boolean,
    view: Boolean,
    host: FragmentActivity?,
    name: String,
    app: Context,
    path: String
) {
    if (!share && !view) toast("正在保存")
    if (view) toast("正在打开")
    val bs = withContext(Dispatchers.IO) { ApiClient.downloadPvAgentFile(app, path) }
    // If the fragment's UI went away during the download, nothing further is shown.
    if (!uiAlive()) return
    // A null or empty download counts as a failure in every mode.
    val msg = if (bs == null || bs.isEmpty()) {
        if (share) "分享失败" else if (view) "打开失败" else "保存失败"
    } else {
        if (view) {
            val act = host ?: activity
            if (act == null) "没有能打开这个文件的应用" else WeChatShare.openView(act, name, bs)
        } else if (share) {
            val act = host ?: activity
            if (act == null) "分享失败" else WeChatShare.openShareSheet(act, name, bs)
        } else {
            WeChatShare.saveToDownloads(app, name, bs)
        }
    }
    // 分享时这条选择提示不弹 toast
    if (share && msg == "请选择分享到的应用") return
    toast(msg)
}
