/*
 * Drives the update-check screen: it shows the installed and remote versions, the download
 * progress and one action button that downloads or installs the new APK. runCheck paints cached
 * and on-disk state first, then asks AppUpdatePoller over the network and picks install, download,
 * prefetch, resume or idle. beginDownload runs the transfer in ProcessRelay.scope, and
 * progressWatch mirrors the poller's global progress while the page is started. The fields
 * remoteCode and remoteSize must be set before apkReady is called, because they choose the APK
 * file and its expected length; every UI path ends in finishCheck or showProgress, and both
 * repaint the button.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Update check page. Shows version state and download progress; the download runs in
 * [ProcessRelay.scope], so leaving the page does not stop it.
 */
class CheckUpdateActivity : ScaledActivity() {

    private lateinit var version: TextView
    private lateinit var progressText: TextView
    private lateinit var bar: android.widget.ProgressBar
    private lateinit var action: LinearLayout
    private lateinit var pull: SwipeRefreshLayout
    /**
     * Together with remoteSize, this selects and validates the APK file through apkFile and
     * apkReady; it stays 0 until a cached or fresh check fills it in.
     */
    private var remoteCode: Int = 0
    private var localCode: Int = 0
    private var updateAvailable: Boolean = false
    /**
     * Guards beginDownload against starting twice, and disables the action button through
     * paintAction.
     */
    internal var downloading: Boolean = false
    private var remoteSize: Long = 0L

    /** Live global poller updates while this page is open. */
    private val progressWatch = AppUpdatePoller.ProgressListener { pct, read, total ->
        runOnUiThread {
            // The callback is posted to the UI thread and can arrive after the page is gone, so a
            // destroyed page ignores it.
            if (isDestroyed) return@runOnUiThread
            when {
                // A negative percentage ends the run: the status line is hidden and the button is
                // repainted.
                pct < 0 -> {
                    downloading = false
                    finishCheck(null)
                }
                apkReady() -> {
                    downloading = false
                    finishCheck("下载完成，点击安装")
                }
                else -> {
                    // A value of 100 that arrives before apkReady passes leaves downloading false,
                    // so the button becomes enabled again.
                    downloading = pct in 0..99
                    showProgress(pct, read, total)
                    paintAction()
                }
            }
        }
    }

    companion object {
        const val EXTRA_INSTALL = "install_now"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inkFg = SoftUi.color(this, R.color.pv_text)

        fun row(title: String, checked: Boolean): LinearLayout {
            val r = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(0, SoftUi.dp(this@CheckUpdateActivity, 8), 0, SoftUi.dp(this@CheckUpdateActivity, 8))
            }
            r.addView(TextView(this@CheckUpdateActivity).apply {
                text = title; textSize = 15f; setTextColor(inkFg)
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            r.addView(Switch(this@CheckUpdateActivity).apply {
                SoftUi.greenSwitch(this)
                isChecked = checked
                // Each toggle is saved, and only switching it on has further effect: it wakes the
                // poller, and starts a silent download when an update is known, no finished APK is
                // on disk and nothing is running.
                setOnCheckedChangeListener { _, on ->
                    Prefs.setAutoDownloadApk(this@CheckUpdateActivity, on)
                    if (!on) return@setOnCheckedChangeListener
                    AppUpdatePoller.kick(this@CheckUpdateActivity.applicationContext)
                    if (updateAvailable && !apkReady() && !downloading) {
                        beginDownload(openWhenDone = false)
                    }
                }
            })
            return r
        }

        version = TextView(this).apply {
            textSize = 16f
            gravity = Gravity.CENTER
            setTextColor(inkFg)
            text = localCard()
        }
        progressText = TextView(this).apply {
            textSize = 20f
            gravity = Gravity.CENTER
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(inkFg)
            visibility = View.GONE
            setPadding(0, SoftUi.dp(this@CheckUpdateActivity, 16), 0, 0)
        }
        bar = android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
            isIndeterminate = false
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SoftUi.dp(this@CheckUpdateActivity, 10)).apply {
                topMargin = SoftUi.dp(this@CheckUpdateActivity, 16)
            }
        }

        action = SoftUi.filledCta(this, "下载更新", "", SoftUi.CtaKind.TEAL) {
            onAction()
        }.apply { visibility = View.GONE }

        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(28, 28, 28, 36)
            SoftUi.applyPage(this)
            addView(LinearLayout(this@CheckUpdateActivity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                addView(version)
                addView(bar)
                addView(progressText)
            })
            addView(row("自动下载新版本", Prefs.autoDownloadApk(this@CheckUpdateActivity)))
            addView(action)
        }
        pull = PullRefresh.page(this, box) { onChromeRefresh() }
        setContentView(pull)
        title = "检查更新"
        // The extra makes the check open the installer, or start a download that opens it, as soon
        // as the update is confirmed.
        runCheck(installWhenReady = intent?.getBooleanExtra(EXTRA_INSTALL, false) == true)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls see it; a re-check runs only when the
        // install extra is set.
        setIntent(intent)
        if (intent.getBooleanExtra(EXTRA_INSTALL, false)) {
            runCheck(installWhenReady = true)
        }
    }

    /** Top-chrome refresh = re-check unless a download is already running. */
    fun onChromeRefresh() {
        // A running download is never restarted by a pull; only the refresh spinner is stopped.
        if (downloading) {
            PullRefresh.stop(pull)
            return
        }
        runCheck(installWhenReady = false)
    }

    private fun apkFile(): java.io.File {
        return UpdateInstallGate.apkFile(this, remoteCode)
    }

    private fun apkReady(): Boolean {
        // The file counts as complete when it is over 100,000 bytes and, if the remote size is
        // known, matches it exactly; with remoteSize 0 any file over that bound passes.
        val f = apkFile()
        return f.isFile && f.length() > 100_000L &&
            (remoteSize <= 0L || f.length() == remoteSize)
    }

    /** Opens Android installer when the local APK is already complete. */
    private fun openSystemInstall(): Boolean {
        // Tries launchViewInstall first, then publishLocalApk; if both fail and the app cannot
        // install packages, it opens the unknown-sources settings and still returns false.
        if (!apkReady()) return false
        if (SilentUpdateInstaller.launchViewInstall(this, apkFile())) return true
        if (SilentUpdateInstaller.publishLocalApk(this, apkFile(), remoteCode)) return true
        if (!SilentUpdateInstaller.canInstallPackages(this)) {
            SilentUpdateInstaller.openUnknownSourcesSettings(this)
        }
        return false
    }

    private fun onAction() {
        // A finished APK for an available update goes to the installer; with no update the tap
        // does nothing; otherwise a download starts that opens the installer at the end only when
        // auto-download is off.
        if (apkReady() && updateAvailable) {
            finishCheck(if (openSystemInstall()) "请确认系统安装提示" else "没能打开系统安装页，请再点立即安装")
            return
        }
        if (!updateAvailable) return
        beginDownload(openWhenDone = !Prefs.autoDownloadApk(this))
    }

    private fun savedBytes(): Long {
        val apk = apkFile()
        // The finished APK's length wins; otherwise the sibling ".part" file's length shows how
        // far a partial download got, and 0 means nothing is on disk.
        if (apk.isFile && apk.length() > 0L) return apk.length()
        val part = java.io.File("${apk.absolutePath}.part")
        if (part.isFile) return part.length()
        return 0L
    }

    private fun beginDownload(openWhenDone: Boolean) {
        PullRefresh.stop(pull)
        if (downloading) return
        val info = AppUpdatePoller.lastAvailable
        if (info == null || !info.updateAvailable) return
        // These must be copied from the poller's result before savedBytes and apkReady run,
        // because both read the file chosen by remoteCode.
        remoteCode = info.versionCode
        remoteSize = info.sizeBytes
        // The flag is set before paintAction so the button is already disabled while the starting
        // progress is shown.
        downloading = true
        paintAction()
        val saved = savedBytes()
        if (apkReady()) {
            downloading = false
            finishCheck("下载完成，点击安装")
            return
        }
        // The multiply happens in Long before the divide: 3,000,000 saved of 12,000,000 gives
        // 300,000,000 / 12,000,000 = 25 instead of a truncated 0.
        showProgress(
            if (info.sizeBytes > 0L) (100L * saved / info.sizeBytes).toInt() else 0,
            saved,
            info.sizeBytes,
        )
        // ProcessRelay.scope outlives this page, so each UI update checks isDestroyed before it
        // touches views.
        ProcessRelay.scope.launch {
            val msg = try {
                AppUpdatePoller.applyUpdate(applicationContext, info, true) { pct, read, total ->
                    runOnUiThread {
                        if (isDestroyed) return@runOnUiThread
                        if (pct < 0) {
                            downloading = false
                            finishCheck(null)
                        } else {
                            showProgress(pct, read, total)
                        }
                    }
                }
            } catch (e: Exception) {
                // A failure becomes the status text: the exception's message, or a default when it
                // has none.
                e.message ?: "下载失败"
            }
            runOnUiThread {
                // The flag is cleared before the destroyed check; the file is checked on disk
                // again, because success is judged by apkReady and not by the returned message.
                downloading = false
                if (isDestroyed) return@runOnUiThread
                if (apkReady()) {
                    // Open the system installer when the file finished while the page is visible.
                    if (openWhenDone && openSystemInstall()) {
                        finishCheck("请确认系统安装提示")
                    } else if (openWhenDone) {
                        finishCheck("没能打开系统安装页，请再点立即安装")
                    } else {
                        finishCheck("下载完成，点击安装")
                    }
                }
                else finishCheck(msg.ifBlank { "下载失败" })
            }
        }
    }

    private fun paintAction() {
        // CheckUpdateCopy picks the label from the three states; null hides the button.
        val label = CheckUpdateCopy.actionLabel(updateAvailable, downloading, apkReady())
        if (label == null) {
            action.visibility = View.GONE
            return
        }
        action.visibility = View.VISIBLE
        (action.getChildAt(0) as? TextView)?.text = label
        action.contentDescription = label
        // Disabled while downloading, unless the APK is already complete.
        val enabled = apkReady() || !downloading
        action.isEnabled = enabled
        action.isClickable = enabled
    }

    override fun onStart() {
        super.onStart()
        // The listener is attached only between onStart and onStop, so a stopped page gets no
        // progress; the download itself keeps running.
        AppUpdatePoller.addProgressListener(progressWatch)
    }

    override fun onStop() {
        AppUpdatePoller.removeProgressListener(progressWatch)
        super.onStop()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun localCard(): String {
        val pi = packageManager.getPackageInfo(packageName, 0)
        // On API 28 and above the long version code is cut to Int; older releases read the int
        // field.
        val code = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else pi.versionCode
        return CheckUpdateCopy.versionCard(code, pi.versionName ?: "", 0, "", true, "", 0L)
    }

    internal fun finishCheck(line: String?) {
        bar.visibility = View.GONE
        // Null or blank text hides the status line, so finishCheck(null) leaves only the version
        // card and the button.
        if (line.isNullOrBlank()) {
            progressText.visibility = View.GONE
        } else {
            progressText.visibility = View.VISIBLE
            progressText.text = line
        }
        // Every check or download outcome comes through here, so this always ends the
        // pull-to-refresh spinner.
        PullRefresh.stop(pull)
        paintAction()
    }

    internal fun showProgress(pct: Int, read: Long, total: Long) {
        // A complete APK overrides any progress report, so late callbacks cannot bring the bar
        // back.
        if (apkReady()) {
            downloading = false
            finishCheck("下载完成，点击安装")
            return
        }
        val displayPct = CheckUpdateCopy.visiblePercent(pct, read, total, false)
        bar.visibility = View.VISIBLE
        // The value is clamped because visiblePercent may go outside 0 to 100, for example when
        // read exceeds total.
        bar.progress = displayPct.coerceIn(0, 100)
        progressText.visibility = View.VISIBLE
        progressText.text = CheckUpdateCopy.pageProgressText(false, displayPct, read, total)
    }

    private fun runCheck(installWhenReady: Boolean) {
        val cached = AppUpdatePoller.lastAvailable
        // A cached result that reports an update is shown at once, before the network call.
        if (cached != null && cached.updateAvailable) {
            remoteCode = cached.versionCode
            remoteSize = cached.sizeBytes
            updateAvailable = true
            version.text = CheckUpdateCopy.versionCard(
                cached.localVersionCode,
                "",
                cached.versionCode,
                cached.versionName,
                false,
                cached.notes,
                cached.sizeBytes,
            )
            if (apkReady()) finishCheck("下载完成，点击安装")
        }
        val saved = savedBytes()
        // Show download progress from disk or the running poller before the network check.
        val backdropBusy = AppUpdatePoller.downloading() || (saved > 0L && !apkReady())
        if (backdropBusy) {
            // With no known remote size the saved byte count is the denominator, so a partial file
            // alone shows 100%.
            val denom = if (remoteSize > 0L) remoteSize else saved
            showProgress(
                if (denom > 0L) (100L * saved / denom).toInt() else 0,
                saved,
                denom,
            )
        } else if (!downloading && !apkReady()) {
            bar.visibility = View.GONE
            bar.progress = 0
            progressText.visibility = View.VISIBLE
            progressText.text = "正在检查…"
        }
        // lifecycleScope ends this check when the page is destroyed, unlike the download.
        lifecycleScope.launch {
            val r = try {
                AppUpdatePoller.discoverAndNotify(applicationContext, false)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                val msg = NetErrorCopy.updateMessage(e.message, "检查失败")
                Toast.makeText(this@CheckUpdateActivity, msg, Toast.LENGTH_LONG).show()
                finishCheck(msg)
                return@launch
            }
            // A null or failed result marks no update and puts the error text into the version
            // card.
            if (r == null || !r.ok) {
                updateAvailable = false
                version.text = NetErrorCopy.updateMessage(r?.message, "检查失败")
                finishCheck(version.text.toString())
                return@launch
            }
            remoteCode = r.versionCode
            localCode = r.localVersionCode
            remoteSize = r.sizeBytes
            updateAvailable = r.updateAvailable
            version.text = CheckUpdateCopy.versionCard(
                r.localVersionCode,
                "",
                r.versionCode,
                r.versionName,
                !r.updateAvailable,
                r.notes,
                r.sizeBytes,
            )
            // Branches are tried in order: a ready APK first, then an explicit install request,
            // then prefetch, then resuming, then idle.
            when {
                r.updateAvailable && apkReady() -> {
                    downloading = false
                    if (installWhenReady) {
                        val ok = openSystemInstall()
                        finishCheck(if (ok) "请确认系统安装提示" else "没能打开系统安装页，请再点立即安装")
                    } else {
                        finishCheck("下载完成，点击安装")
                    }
                }
                installWhenReady && r.updateAvailable -> beginDownload(openWhenDone = true)
                // The install gate decides whether to prefetch in the background.
                run {
                    val auto = Prefs.autoDownloadApk(this@CheckUpdateActivity)
                    val ready = apkReady()
                    val bgBusy = AppUpdatePoller.downloading() || downloading
                    if (UpdateInstallGate.shouldPrefetch(auto, r.updateAvailable, ready, bgBusy)) {
                        AppUpdatePoller.kick(applicationContext)
                        beginDownload(openWhenDone = false)
                        return@run true
                    }
                    false
                } -> Unit
                // A download is running or partly on disk: resume it and show its progress.
                r.updateAvailable && (AppUpdatePoller.downloading() || savedBytes() > 0L) -> {
                    beginDownload(openWhenDone = false)
                }
                else -> {
                    // No update and nothing pending: the status line is cleared and the button is
                    // repainted.
                    downloading = false
                    finishCheck(null)
                }
            }
        }
    }
}
