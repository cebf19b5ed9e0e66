/*
 * Polls a server for APK updates in a background loop, tells registered listeners about any newer
 * version, and can download, verify and hand the package to the system installer. Control runs
 * from the loop in start, or from kick, into discoverAndNotify, which records lastAvailable, posts
 * a discovered or ready notice, and may start a prefetch through launchFlight. checkAndApply and
 * applyUpdate join that same flight. flightLock keeps at most one download running, so concurrent
 * callers await one CompletableDeferred result. The counters postedPercent, lastNotifiedCode and
 * doneNotifiedCode throttle notices and remove duplicates across calls.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 定时发现 APK 更新，按设置自动下载、校验并提示安装。
 */
object AppUpdatePoller {
    /**
     * Callback for a newly seen update; it runs on the caller's thread, which is an IO thread when
     * the poll loop calls it.
     */
    interface Listener {
        fun onUpdateAvailable(info: ApiClient.AppUpdateInfo)
    }

    /** 下载/校验进度（百分比 0–100，-1 表示失败）。 */
    fun interface ProgressListener {
        /**
         * Percent is 100 when a reused or verified file is complete, and -1 with both byte counts
         * at 0 when failDownload reports an error.
         */
        fun onDownloadProgress(percent: Int, bytesRead: Long, totalBytes: Long)
    }

    private const val TAG = "AppUpdatePoller"
    private const val POLL_INTERVAL_MS = 60_000L
    /**
     * Wait before the first poll after start.
     */
    private const val BOOT_DELAY_MS = 2_000L

    /**
     * Copy-on-write lists let notifyListeners and notifyProgress iterate while other threads add
     * or remove listeners.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val progressListeners = CopyOnWriteArrayList<ProgressListener>()
    /**
     * A job that is still active makes start return without launching a second loop.
     */
    private var loopJob: Job? = null
    private val flightLock = Any()
    /**
     * The download currently running, read and written only under flightLock; null or a completed
     * deferred means none is running.
     */
    private var flight: CompletableDeferred<String>? = null
    // 进度通知节流：上次已发布的百分比
    private var postedPercent = -1
    /**
     * Holds the last info with an available update and is cleared once the server reports the app
     * is current; addListener replays it.
     */
    @Volatile var lastAvailable: ApiClient.AppUpdateInfo? = null
        private set
    /** 上次发布过发现通知的版本码。 */
    @Volatile private var lastNotifiedCode = 0
    /** 已发布过就绪通知的版本码，避免后续检查重复提示同一版本。 */
    private var doneNotifiedCode = 0

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
        // Replays a known pending update at once, so a listener registered after the poll still
        // hears of it; this also fires when the listener was already registered.
        lastAvailable?.takeIf { it.updateAvailable }?.let { listener.onUpdateAvailable(it) }
    }

    fun removeListener(listener: Listener) { listeners.remove(listener) }

    fun addProgressListener(listener: ProgressListener) { progressListeners.addIfAbsent(listener) }
    fun removeProgressListener(listener: ProgressListener) { progressListeners.remove(listener) }

    fun start(scope: CoroutineScope, context: Context) {
        // Does nothing while a loop is active; the application context is kept because the loop
        // outlives the caller.
        if (loopJob?.isActive == true) return
        val ctx = context.applicationContext
        loopJob = ProcessRelay.scope.launch(Dispatchers.IO) {
            delay(BOOT_DELAY_MS)
            Log.i(TAG, "update poller started deviceOwner=${SilentUpdateInstaller.isDeviceOwner(ctx)}")
            while (isActive) {
                var fast = false
                try {
                    // Exceptions are caught below, so one failed poll only delays the next one and
                    // never ends the loop.
                    val info = discoverAndNotify(ctx, autoDownload = Prefs.autoDownloadApk(ctx))
                    // Example: auto-download on, update v7 available, APK not yet matching size,
                    // so the next poll comes after 15 s rather than 60 s.
                    if (info != null && info.updateAvailable &&
                        Prefs.autoDownloadApk(ctx) && !apkReady(ctx, info)
                    ) fast = true
                } catch (e: Exception) {
                    Log.w(TAG, "poll error: ${e.message}")
                }
                // 自动下载开启且安装包尚未就绪时加快轮询
                delay(if (fast) 15_000L else POLL_INTERVAL_MS)
            }
        }
    }

    fun stop() { loopJob?.cancel(); loopJob = null }

    /** 拉取更新信息并发布新版通知。 */
    suspend fun discoverAndNotify(context: Context, autoDownload: Boolean = true): ApiClient.AppUpdateInfo? {
        // A null fetch returns null and leaves all state unchanged.
        val info = ApiClient.fetchAppUpdate(context) ?: return null
        if (info.ok && info.updateAvailable) {
            lastAvailable = info
            // 版本号首次发现时才发发现通知
            val codeChanged = lastNotifiedCode != info.versionCode
            // Stored before notifying, so later polls of the same code post no second discovered
            // notice.
            lastNotifiedCode = info.versionCode
            // Listeners hear of the update on every poll, not just when the code changes.
            notifyListeners(info)
            val willDownload = autoDownload && Prefs.autoDownloadApk(context)
            val alreadyReady = apkReady(context, info)
            // A ready APK takes precedence. Example: the first poll of v7 posts discovered, the
            // second poll with no file posts nothing, and once the file matches, settleReady
            // decides.
            when {
                alreadyReady -> settleReady(context, info, force = false)
                codeChanged -> deliverNotice(
                    context,
                    UpdateDownloadNotice.discovered(
                        info.versionName.ifBlank { info.versionCode.toString() },
                        willDownload,
                    ),
                )
            }
            if (UpdateInstallGate.shouldPrefetch(willDownload, true, alreadyReady, downloading())) {
                // The prefetch is download-only, so a background check never opens the installer.
                launchFlight(context, info, downloadOnly = true)
            }
        } else if (info.ok && !info.updateAvailable) {
            // 已是最新：清掉残留的进度通知，并重置就绪通知的防重复标记
            lastAvailable = null
            // Lets a later update with the same code post its ready notice again.
            doneNotifiedCode = 0
            deliverNotice(context, UpdateDownloadNotice.dismissProgress())
        }
        return info
    }

    /** 开启自动下载时立即在后台检查一次更新。 */
    fun kick(context: Context) {
        val ctx = context.applicationContext
        // Returns at once when auto-download is off; errors are only logged.
        if (!Prefs.autoDownloadApk(ctx)) return
        ProcessRelay.scope.launch {
            try {
                discoverAndNotify(ctx, autoDownload = true)
            } catch (e: Exception) {
                Log.w(TAG, "kick: ${e.message}")
            }
        }
    }

    private fun notifyListeners(info: ApiClient.AppUpdateInfo) {
        for (l in listeners) {
            // Each listener is guarded separately, so one that throws does not stop the rest.
            try { l.onUpdateAvailable(info) } catch (e: Exception) {
                Log.w(TAG, "listener error: ${e.message}")
            }
        }
    }

    /**
     * 检查更新并走用户一键升级流程（下载 → 校验 → 交系统安装确认）。
     * 有可用新版本时通知 [listeners]。
     */
    suspend fun checkAndApply(context: Context, forceCheck: Boolean = false): String {
        // Returns a user-facing message in every case; unlike discoverAndNotify, it leaves
        // lastNotifiedCode unchanged.
        val info = ApiClient.fetchAppUpdate(context) ?: return "检查失败"
        if (!info.ok) return NetErrorCopy.updateMessage(info.message, "检查失败")
        if (!info.updateAvailable) {
            lastAvailable = null
            return "已是最新 v${info.localVersionCode}"
        }
        lastAvailable = info
        notifyListeners(info)
        return applyUpdate(context, info)
    }

    /** 发布/清除升级通知；异常只记日志。 */
    private fun deliverNotice(context: Context, spec: UpdateDownloadNotice.Spec) {
        try {
            LinkKeepService.showUpdateNotice(context.applicationContext, spec)
        } catch (e: Exception) {
            Log.w(TAG, "notice: ${e.message}")
        }
    }

    /** 按节流规则发布下载进度通知。 */
    private fun postProgressNotice(context: Context, percent: Int, read: Long, total: Long) {
        // postedPercent changes only when a notice is actually posted, so throttling compares
        // against the last visible value.
        if (!UpdateDownloadNotice.shouldPostProgress(postedPercent, percent, read, total)) return
        postedPercent = percent
        deliverNotice(context, UpdateDownloadNotice.progress(percent, read, total))
    }

    /**
     * 发布安装包就绪通知。
     * - [force] = true：下载校验刚完成，总是交给 readyNotice 判定。
     * - [force] = false：该版本已通知过时，按进度通知是否仍在显示决定是否再发。
     */
    private fun settleReady(context: Context, info: ApiClient.AppUpdateInfo, force: Boolean) {
        // Only when this version already had its ready notice and the call is not forced does it
        // ask whether the progress notice is still showing; a failed query counts as showing.
        val rtKept = !force && doneNotifiedCode == info.versionCode
        var rtShown = true
        if (rtKept) {
            rtShown = try {
                LinkKeepService.updateProgressShowing(context)
            } catch (e: Exception) {
                Log.w(TAG, "notice: ${e.message}")
                true
            }
        }
        // A null spec posts nothing and leaves doneNotifiedCode unchanged, so a later call can
        // still post.
        val spec = UpdateDownloadNotice.readyNotice(
            rtKept,
            rtShown,
            info.versionName,
            info.versionCode,
        ) ?: return
        doneNotifiedCode = info.versionCode
        // Resets throttling so a later download starts posting progress from scratch.
        postedPercent = -1
        deliverNotice(context, spec)
    }

    /** 发布下载失败通知。 */
    private fun postFailedNotice(context: Context, message: String) {
        // 重置进度节流，下次下载的进度能重新发布
        postedPercent = -1
        deliverNotice(context, UpdateDownloadNotice.failed(message))
    }

    /** 下载失败的唯一出口：发失败通知 + 传播错码进度。 */
    private fun failDownload(context: Context, message: String): String {
        postFailedNotice(context, message)
        // Reports -1 to progress listeners so waiting UI can leave its progress state.
        notifyProgress(-1, 0L, 0L)
        return message
    }

    private fun notifyProgress(percent: Int, bytesRead: Long, totalBytes: Long) {
        for (l in progressListeners) {
            try { l.onDownloadProgress(percent, bytesRead, totalBytes) } catch (e: Exception) {
                Log.w(TAG, "progress: ${e.message}")
            }
        }
    }

    /** 下载任务进行中时返回 true。 */
    fun downloading(): Boolean = synchronized(flightLock) {
        // A null flight reads as not downloading.
        flight?.isCompleted == false
    }

    private fun apkReady(context: Context, info: ApiClient.AppUpdateInfo): Boolean {
        val file = UpdateInstallGate.apkFile(context, info.versionCode)
        // Only the file length is compared, not the hash; a missing file has length 0.
        return UpdateInstallGate.fileMatchesExpected(file.length(), info.sizeBytes)
    }

    private fun launchFlight(
        context: Context,
        info: ApiClient.AppUpdateInfo,
        downloadOnly: Boolean,
    ): CompletableDeferred<String> = synchronized(flightLock) {
        // A running flight is returned as it is, even if its info or downloadOnly differ; an
        // install request joining a prefetch gets the download-only result.
        flight?.let { if (!it.isCompleted) return it }
        val deferred = CompletableDeferred<String>()
        flight = deferred
        val ctx = context.applicationContext
        // An exception here only posts the failed notice; progress listeners get no -1.
        ProcessRelay.scope.launch {
            val result = try {
                downloadApk(ctx, info, downloadOnly)
            } catch (e: Exception) {
                val msg = "下载失败: ${e.message ?: "下载失败"}"
                postFailedNotice(ctx, msg)
                msg
            }
            // Completes before clearing flight, and clears only if no newer flight has replaced
            // this one.
            if (!deferred.isCompleted) deferred.complete(result)
            synchronized(flightLock) {
                if (flight === deferred) flight = null
            }
        }
        deferred
    }

    suspend fun applyUpdate(
        context: Context,
        info: ApiClient.AppUpdateInfo,
        downloadOnly: Boolean = false,
        onProgress: ((percent: Int, bytesRead: Long, totalBytes: Long) -> Unit)? = null,
    ): String {
        // Wraps the optional lambda in a listener that lasts only as long as this call.
        val listener = onProgress?.let { cb ->
            object : ProgressListener {
                override fun onDownloadProgress(percent: Int, bytesRead: Long, totalBytes: Long) {
                    cb(percent, bytesRead, totalBytes)
                }
            }
        }
        listener?.let { addProgressListener(it) }
        return try {
            launchFlight(context, info, downloadOnly).await()
        } finally {
            // Runs even on cancellation, so the temporary listener never leaks.
            listener?.let { removeProgressListener(it) }
        }
    }

    private suspend fun downloadApk(
        context: Context,
        info: ApiClient.AppUpdateInfo,
        downloadOnly: Boolean,
    ): String {
        // 不容许用旧包覆盖新版
        if (!UpdateInstallGate.mayInstall(info.versionCode, info.localVersionCode)) {
            return failDownload(context, "不能用旧版覆盖新版")
        }
        val target = UpdateInstallGate.apkFile(context, info.versionCode)
        // The file is hashed only when it exists and a hash is expected; otherwise an empty string
        // goes to the reuse check.
        val dl = if (UpdateInstallGate.canReuseDownloadedApk(
                target.length(),
                info.sizeBytes,
                if (target.isFile && info.sha256.isNotBlank()) sha256Hex(target) else "",
                info.sha256,
            )
        ) {
            // A reused file reports 100 at once without a network transfer.
            notifyProgress(100, target.length(), target.length())
            ApiClient.Result(true, "reuse ${target.length()}")
        } else {
            ApiClient.downloadAppApk(
                context, target,
                { p, read, total ->
                    notifyProgress(p, read, total)
                    postProgressNotice(context, p, read, total)
                },
                info.fastDownloadPath.ifBlank { "/download/PVagent-Mobile.apk" },
                info.sizeBytes,
                info.versionCode,
                info.officialApkUrls,
            )
        }
        // Transfer errors stop here, before any check runs on the file.
        if (!dl.ok) return failDownload(context, "下载失败: ${dl.message}")

        // A size of 0 or less skips this check; a file that fails is deleted so the next attempt
        // cannot reuse it.
        if (info.sizeBytes > 0 && target.length() != info.sizeBytes) {
            val got = target.length(); target.delete()
            return failDownload(context, "校验失败 大小($got≠${info.sizeBytes})")
        }
        if (info.sha256.isNotBlank()) {
            val digest = sha256Hex(target)
            // Compared case-insensitively because sha256Hex emits lowercase hex.
            if (!digest.equals(info.sha256, ignoreCase = true)) {
                target.delete()
                return failDownload(context, "校验失败 SHA256，请再试一次")
            }
        }

        // 确认下载包的版本号高于当前已安装版本
        val archive = context.packageManager.getPackageArchiveInfo(target.absolutePath, 0)
        // An unparsable archive gives 0, which skips the version check below.
        val archiveVersionCode = archive?.versionCode ?: 0
        // Falls back to the server-reported local code if the package lookup fails.
        val localVersionCode = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (_: Exception) { info.localVersionCode }
        if (archiveVersionCode > 0 &&
            !UpdateInstallGate.apkIsUpgrade(archiveVersionCode, localVersionCode)
        ) {
            target.delete()
            return failDownload(context, "不能用旧版覆盖新版")
        }
        notifyProgress(100, target.length(), target.length())
        // Forced, because a freshly verified file always goes to readyNotice.
        settleReady(context, info, force = true)

        if (downloadOnly) {
            // Prefetch stops here, leaving the verified file for a later install.
            return "已下载，打开检查更新即可安装"
        }

        // 先弹系统安装界面，不行再发布本地安装包
        if (SilentUpdateInstaller.launchViewInstall(context, target) ||
            SilentUpdateInstaller.publishLocalApk(context, target, info.versionCode)
        ) {
            return "请确认系统安装提示"
        }
        // When neither install path worked and install permission is missing, the settings screen
        // opens and the user is told how to continue.
        if (!SilentUpdateInstaller.canInstallPackages(context)) {
            SilentUpdateInstaller.openUnknownSourcesSettings(context)
            return "请允许本应用安装更新。返回助手后会自动打开安装页。"
        }
        return "提交安装失败（请允许安装未知应用，或打开官网下载页安装）"
    }

    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Streams in 64 KiB chunks, so large APKs are never held in memory whole.
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                digest.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, for example 0x0a gives "0a", giving 64
        // characters in all.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
