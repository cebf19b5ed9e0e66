/*
 * Builds the Chinese text for the check-update page and its download notification from plain state
 * values: version codes, byte counts, a percent and a ready flag. Progress text goes through
 * visiblePercent and then downloadLine, which formats sizes with formatSize, so the page and the
 * notification show the same numbers. versionCard and statusLine compare local and remote version
 * codes to decide between the up-to-date and needs-update text. actionLabel picks the main button,
 * and shouldOpenInstaller decides whether the installer opens. Nothing is stored, and every call
 * works only from its arguments.
 */
package com.melteno.pvops.agent

/** 检查更新页与通知共用文案。 */
object CheckUpdateCopy {
    const val TITLE = "检查更新"
    const val CHECKING = "正在检查…"
    const val LATEST = "已是最新版本"
    const val NEED = "需要更新"
    const val DOWNLOAD = "下载更新"
    const val DOWNLOADING = "正在下载…"
    const val PAGE_DONE = "下载完成，点击安装"
    /** 下载中按钮文案。 */
    const val DOWNLOADING_ACTION = "下载中"
    const val INSTALL = "立即安装"
    const val REFRESH = "刷新"
    const val INSTALLING = "正在安装…"

    /**
     * True only when the APK is ready and the trimmed message contains none of the three failure
     * phrases. A ready file is therefore not installed after a reported download, checksum or
     * old-version failure.
     */
    fun shouldOpenInstaller(apkReady: Boolean, message: String): Boolean =
        apkReady && !message.trim().let { it.contains("下载失败") || it.contains("校验失败") || it.contains("不能用旧版") }

    /** 通知栏下载进度文案。 */
    fun noticeLine(
        percent: Int,
        bytesRead: Long,
        totalBytes: Long,
        ready: Boolean,
    ): String =
        if (ready) {
            PAGE_DONE
        } else {
            "$DOWNLOADING_ACTION ${downloadLine(
                visiblePercent(percent, bytesRead, totalBytes, false),
                bytesRead,
                totalBytes,
            )}，点开检查更新"
        }

    /** 检查更新页下载进度文案。 */
    fun pageProgressText(
        ready: Boolean,
        percent: Int,
        bytesRead: Long,
        totalBytes: Long,
    ): String = if (ready) {
        PAGE_DONE
    } else {
        downloadLine(visiblePercent(percent, bytesRead, totalBytes, false), bytesRead, totalBytes)
    }

    /** 页面与通知共用的进度百分比；已知总大小且未下完时最多 99。 */
    fun visiblePercent(
        percent: Int,
        bytesRead: Long,
        totalBytes: Long,
        ready: Boolean,
    ): Int {
        // A finished byte count wins over the caller's percent. With a total of 1000 and 1000
        // bytes read, this returns 100 even if percent is 97.
        if (ready || (totalBytes > 0L && bytesRead >= totalBytes)) return 100
        // With a known total, the percent is held at 99 until the bytes are complete: percent 100
        // with 900 of 1000 bytes gives 99. With an unknown total (0 or less), it may reach 100.
        return if (totalBytes > 0L) percent.coerceIn(0, 99) else percent.coerceIn(0, 100)
    }

    /** 通知进度条数值；已完成或总大小未知时为 -1。 */
    fun noticeProgress(percent: Int, ready: Boolean, totalBytes: Long): Int =
        if (ready || totalBytes <= 0L) -1 else percent.coerceIn(0, 100)

    /**
     * The percent is clamped again here so that direct callers also stay within 0 to 100.
     */
    fun downloadLine(percent: Int, bytesRead: Long, totalBytes: Long): String =
        "${percent.coerceIn(0, 100)}%  ${formatSize(bytesRead)} / ${formatSize(totalBytes)}"

    private fun formatSize(bytes: Long): String {
        // Zero or negative sizes, such as an unknown total, print as an ellipsis instead of 0B.
        if (bytes <= 0L) return "…"
        return when {
            bytes < 1024L -> "${bytes}B"
            // Uses binary units, so 1536 bytes gives 1.5KB and 1048576 gives 1.0MB. String.format
            // uses the default locale, so the decimal mark can differ.
            bytes < 1024L * 1024L -> String.format("%.1fKB", bytes / 1024.0)
            else -> String.format("%.1fMB", bytes / (1024.0 * 1024.0))
        }
    }

    /** 刷新检查更新后不立即安装。 */
    fun refreshShouldInstall(remoteCode: Int, localCode: Int, apkReady: Boolean): Boolean =
        false

    /**
     * A blank or whitespace-only result falls back to the installing text.
     */
    fun afterRefresh(result: String): String = result.trim().ifEmpty { INSTALLING }

    /** 当前 / 最新 / 状态。 */
    fun statusLine(local: Int, remote: Int, latest: Boolean): String {
        // When both codes are positive and local is not behind, the local code is shown as newest.
        // Otherwise the remote code is shown, or a dash if it is not positive.
        val newest = if (local > 0 && remote > 0 && local >= remote) {
            if (local > 0) "v$local" else "—"
        } else if (remote > 0) "v$remote" else "—"
        val useAhead = local > 0 && remote > 0 && local >= remote
        // A local version that is ahead of or equal to remote always reads as latest. Otherwise
        // the caller's latest flag decides, so local 5, remote 7 and latest false show the
        // needs-update text.
        val needsUpdate = !useAhead && !latest
        return "当前 v$local · 最新 $newest · ${if (needsUpdate) NEED else LATEST}"
    }

    /** 检查更新页版本卡片。 */
    fun versionCard(
        localCode: Int,
        localName: String,
        remoteCode: Int,
        remoteName: String,
        latest: Boolean,
        notes: String,
        sizeBytes: Long,
    ): String {
        val cur = if (localName.isBlank()) "v$localCode" else localName
        val ahead = localCode > 0 && remoteCode > 0 && localCode >= remoteCode
        val currentLine = "当前 $cur（$localCode）"
        return when {
            // A local code strictly above a positive remote code shows latest without release
            // notes, for example local 13 and remote 12.
            localCode > remoteCode && remoteCode > 0 ->
                "$currentLine\n$LATEST"
            // Equal positive codes, or a remote code not above local with the latest flag set,
            // show latest plus the trimmed notes when there are any.
            ahead || (remoteCode <= localCode && latest) ->
                "$currentLine\n$LATEST" + if (notes.trim().isNotEmpty()) "\n${notes.trim()}" else ""
            else -> {
                // A blank remote name falls back to v plus the code, or to a dash when the code is
                // not positive.
                val rn = if (remoteName.isBlank()) if (remoteCode > 0) "v$remoteCode" else "—" else remoteName
                // The size uses the same binary units as formatSize and is left out when it is not
                // positive.
                val sizeMb = when {
                    sizeBytes <= 0L -> ""
                    sizeBytes < 1024L * 1024L ->
                        String.format(" · %.1fKB", sizeBytes / 1024.0)
                    else -> String.format(" · %.1fMB", sizeBytes / (1024.0 * 1024.0))
                }
                val tag = notes.trim().takeIf { it.isNotEmpty() }
                "$currentLine\n最新 $rn$sizeMb\n$NEED" + (if (tag != null) "\n$tag" else "")
            }
        }
    }

    /** 检查更新页主按钮文案。 */
    fun actionLabel(updateAvailable: Boolean, downloading: Boolean, apkReady: Boolean): String? = when {
        // Install wins only when an update is available. Downloading then outranks plain download,
        // and null means there is no action label.
        apkReady && updateAvailable -> INSTALL
        downloading -> DOWNLOADING_ACTION
        updateAvailable -> DOWNLOAD
        else -> null
    }
}
