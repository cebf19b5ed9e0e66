/*
 * Builds immutable Spec values that describe each update-download notification: which earlier ids
 * to cancel, which id to post under, the text, and flags for ongoing, progress bar, install
 * intent, alert-once and remembering. The stage factories share PROGRESS_ID for the running card
 * and DONE_ID for the final card, so each stage replaces or cancels the other. readyNotice and
 * shouldPostProgress decide whether anything should be posted. installExtras turns the installNow
 * flag into intent extras. Nothing here posts a notification; the caller applies the Spec.
 */
package com.melteno.pvops.agent

/** 下载通知 */
object UpdateDownloadNotice {
    /**
     * Progress and final cards use separate ids, and each posting factory lists the other id in
     * cancelIds, so only one of the two stays visible.
     */
    const val PROGRESS_ID = 1002
    const val DONE_ID = 1003
    /** 点下载完成通知时带的安装意图 */
    const val INSTALL_EXTRA = "install_now"

    enum class Kind { PROGRESS, DONE, FAILED }

    /** 通知的完整内容（文案 + 样式 + 取消哪些旧通知） */
    data class Spec(
        val kind: Kind,
        val cancelIds: List<Int>,
        val notifyId: Int,
        val title: String,
        val text: String,
        val ongoing: Boolean,
        val autoCancel: Boolean,
        val progress: Int,          // 0..100；不显示进度时为 -1
        val indeterminate: Boolean,
        val installNow: Boolean,    // Intent 携带 INSTALL_EXTRA
        val alertOnce: Boolean,     // 只响/震一次
        val remember: Boolean,      // 记住本版本已发过通知
        val deliver: Boolean = true, // false=不发通知
    )

    /** 发现新版本时的通知：自动下载时提示正在下载，否则提示点开安装 */
    fun discovered(versionName: String, autoDownload: Boolean): Spec {
        /**
         * Blank or whitespace-only names fall back to a generic label, so the text never shows an
         * empty version.
         */
        val vn = versionName.trim().ifBlank { "新版本" }
        /**
         * The discovery notice is posted under PROGRESS_ID and Kind.PROGRESS, so a later
         * progress() call replaces it in place; remember is true, unlike progress().
         */
        return Spec(Kind.PROGRESS, listOf(DONE_ID), PROGRESS_ID,
            "助手有新版本",
            "有新版本 $vn" + if (autoDownload) "，正在下载" else "，点开即可安装",
            true, false, 0, false, false, false, true, deliver = true)
    }

    /** 进行中：通知栏进度条；总字节未知时为不定进度 */
    fun progress(percent: Int, bytesRead: Long, totalBytes: Long): Spec {
        val pct = CheckUpdateCopy.visiblePercent(percent, bytesRead, totalBytes, ready = false)
        // A non-positive total means the size is unknown; progress is then sent as -1 with
        // indeterminate set. For example, totalBytes 0 gives -1 whatever pct is.
        val indet = totalBytes <= 0L
        return Spec(Kind.PROGRESS, listOf(DONE_ID), PROGRESS_ID, "正在下载更新",
            CheckUpdateCopy.noticeLine(pct, bytesRead, totalBytes, ready = false),
            true, false, if (indet) -1 else pct, indet, false, alertOnce = true, remember = false,
            deliver = true)
    }

    /** APK 下载完成后的「点击安装」通知 */
    fun done(versionName: String, versionCode: Int): Spec = Spec(Kind.DONE,
        listOf(PROGRESS_ID), DONE_ID, "下载完成",
        "${versionLabel(versionName, versionCode)} 已下载完成，点击安装",
        false, true, -1, false, true, alertOnce = false, remember = true,
        deliver = true)

    /** 仅清掉进度卡，不发新通知 */
    fun dismissProgress(): Spec = Spec(Kind.FAILED, listOf(PROGRESS_ID), PROGRESS_ID,
        "", "", false, true, -1, false, false, alertOnce = true, remember = false,
        deliver = false)

    /** 失败：取消进度卡，出一条失败通知 */
    fun failed(detail: String): Spec = Spec(Kind.FAILED, listOf(PROGRESS_ID), DONE_ID,
        "下载未完成", detail.trim().ifBlank { "下载中断，请点开检查更新重试" },
        false, true, -1, false, false, alertOnce = false, remember = false,
        deliver = true)

    /**
     * 下载完成时是否发「下载完成」：已发过且进度卡已不在 → 不再发；否则发。
     */
    fun readyNotice(
        alreadyPosted: Boolean,
        progressStillShowing: Boolean,
        versionName: String,
        versionCode: Int,
    ): Spec? {
        // Only "already posted and no progress card" suppresses the notice; posted earlier but
        // with the card still showing returns done() again so it replaces the card.
        if (alreadyPosted && !progressStillShowing) {
            return null
        }
        return done(versionName, versionCode)
    }

    fun installExtras(spec: Spec): List<Pair<String, Boolean>> {
        if (!spec.installNow) return emptyList()
        return listOf(INSTALL_EXTRA to true)
    }

    fun versionLabel(versionName: String, versionCode: Int): String {
        val vn = versionName.trim()
        // An existing v/V prefix is kept: "1.2" becomes "v1.2" and "V1.2" stays unchanged; an
        // empty name with code 57 gives "v57".
        if (vn.isNotEmpty()) return if (vn[0] == 'v' || vn[0] == 'V') vn else "v$vn"
        if (versionCode > 0) return "v$versionCode"
        return "新版本"
    }

    /** 已下载完或进度未变 → 不发进度 */
    fun shouldPostProgress(lastPercent: Int, percent: Int, bytesRead: Long, totalBytes: Long): Boolean {
        // Once bytesRead reaches a known total, no more progress is posted; an unknown total (≤0)
        // never stops updates here.
        if (totalBytes > 0L && bytesRead >= totalBytes) return false
        // An unchanged percent is skipped, so the same value is not re-posted on every chunk.
        return percent != lastPercent
    }
}
