/*
 * Gathers pure decision helpers for the in-app update flow: size and SHA-256 checks on downloaded
 * APKs, version comparisons, permission and return-from-settings gating, rate limiting of
 * installer launches, and URL cache busting. It also decides where the APK lives on disk. Most
 * members are stateless predicates that callers combine; isNewer, countsAsUpdate and apkIsUpgrade
 * reduce to mayInstall, and resumeShouldOpenInstaller builds on resumeInstallOnReturn. apkFile is
 * the one method with side effects, copying leftovers from cache/ into files/. The result-message
 * predicates at the end classify strings by substring, so rewording a message can change its
 * classification.
 */
package com.melteno.pvops.agent

import android.content.Context
import java.io.File

/**
 * 更新安装前的判定与相关文案。
 */
object UpdateInstallGate {

    /**
     * isBusy and isNeedInstallPermission match substrings of BUSY and NEED_INSTALL_PERMISSION, so
     * edits to these texts must keep those substrings.
     */
    const val BUSY = "正在安装中"
    const val NEED_INSTALL_PERMISSION = "请允许本应用安装更新。返回助手后会自动打开安装页。"
    const val OPEN_BROWSER = "打开浏览器安装"
    const val SYSTEM_DOWNLOAD_HINT = "已在程序内下载。请确认系统安装提示。"

    /** 小于它的文件不当作完整 APK */
    private const val MIN_PLAUSIBLE_APK_BYTES = 100_000L

    /** 文件字节数合理、且与远端 size 对得上（远端未给 size 时只看下限）。 */
    fun fileMatchesExpected(fileBytes: Long, expectedBytes: Long): Boolean {
        // The size floor is checked first, so a tiny file fails even when the expected size is
        // unknown: 50_000 bytes gives false, 5_000_000 with expected 0 gives true, and with
        // expected 5_000_001 gives false.
        if (fileBytes < MIN_PLAUSIBLE_APK_BYTES) return false
        if (expectedBytes <= 0L) return true
        return fileBytes == expectedBytes
    }

    /** 远端版本号有效且高于本地。 */
    fun mayInstall(remoteCode: Int, localCode: Int): Boolean =
        remoteCode > 0 && remoteCode > localCode

    fun mustHandInstallToSystem(declaresInstallPermission: Boolean): Boolean = !declaresInstallPermission

    fun shouldPreferViewInstall(deviceOwner: Boolean): Boolean = !deviceOwner

    fun shouldLaunchAutoInstall(updateAvailable: Boolean, force: Boolean = false): Boolean =
        updateAvailable && force

    /**
     * Auto-install needs a forced poll, no listening UI and device-owner status; the two-argument
     * overload passes deviceOwner false and so always returns false.
     */
    fun shouldPollerAutoInstall(
        force: Boolean,
        uiListening: Boolean,
        deviceOwner: Boolean,
    ): Boolean = force && !uiListening && deviceOwner

    fun shouldPollerAutoInstall(force: Boolean, uiListening: Boolean): Boolean =
        shouldPollerAutoInstall(force, uiListening, deviceOwner = false)

    /** 距上次打开安装确认未满 gapMs 时不再打开。 */
    fun confirmLaunchAllowed(nowMs: Long, lastLaunchMs: Long, gapMs: Long = 8000L): Boolean {
        // A non-positive last launch counts as never launched. With now 20_000, last 15_000 and
        // the default gap 8000, the difference 5000 is below 8000, so the result is false.
        if (lastLaunchMs <= 0L) return true
        return nowMs - lastLaunchMs >= gapMs
    }

    /**
     * 安装器未打开且尚无安装权限时，才打开「未知来源」设置页。
     */
    fun shouldOpenUnknownSources(installerOpened: Boolean, canRequestInstalls: Boolean): Boolean =
        !installerOpened && !canRequestInstalls

    /** 尚无安装权限时先不用 ACTION_VIEW 打开安装器。 */
    fun shouldSkipViewUntilAllowed(canRequestInstalls: Boolean): Boolean = !canRequestInstalls

    /** 开关打开、有更新、APK 未就绪且未在下载时才后台预下载。 */
    fun shouldPrefetch(
        switchOn: Boolean,
        updateAvailable: Boolean,
        apkReady: Boolean,
        downloading: Boolean,
    ): Boolean = switchOn && updateAvailable && !apkReady && !downloading

    /** 有更新时就显示浏览器下载入口（与是否声明安装权限无关）。 */
    fun showBrowserEntry(updateAvailable: Boolean, declaresInstallPermission: Boolean): Boolean = updateAvailable

    /** 任一途径显示已允许安装未知来源即视为就绪。 */
    fun unknownSourcesReady(canRequestInstalls: Boolean, appOpsAllowed: Boolean): Boolean =
        canRequestInstalls || appOpsAllowed

    /**
     * 期望大小或探测大小未知时放行；都已知时须相等。
     */
    fun probeMatchesExpected(probeBytes: Long, expectedBytes: Long): Boolean {
        // Unlike fileMatchesExpected, there is no size floor here, and an unknown probe size also
        // passes.
        if (expectedBytes <= 0L) return true
        if (probeBytes <= 0L) return true
        return probeBytes == expectedBytes
    }

    /** 从「未知来源」设置返回后：在等授权且 APK 已就绪 → 应发起安装。 */
    fun resumeInstallOnReturn(waitingForPermission: Boolean, apkReady: Boolean): Boolean =
        waitingForPermission && apkReady

    /** 返回后且已获安装权限，才直接打开安装器。 */
    fun resumeShouldOpenInstaller(
        waitingForPermission: Boolean,
        apkReady: Boolean,
        canRequestInstalls: Boolean,
    ): Boolean = resumeInstallOnReturn(waitingForPermission, apkReady) && canRequestInstalls

    /** `.part` 比远端小才可断点续传；否则从 0 来。 */
    fun resumeOffset(partBytes: Long, expectedBytes: Long): Long {
        // A part of 40_000 out of 100_000 resumes at 40_000; a part equal to or larger than the
        // expected size, or an unknown expected size, restarts at 0.
        if (expectedBytes <= 0L) return 0L
        if (partBytes <= 0L || partBytes >= expectedBytes) return 0L
        return partBytes
    }

    /** 远端已标记且版本号更高。 */
    fun isNewer(flagged: Boolean, remoteCode: Int, localCode: Int): Boolean =
        flagged && mayInstall(remoteCode, localCode)

    /** 版本号更高；远端带标记时还须已标记。 */
    fun countsAsUpdate(
        hasFlag: Boolean,
        flagged: Boolean,
        remoteCode: Int,
        localCode: Int,
    ): Boolean = mayInstall(remoteCode, localCode) && (!hasFlag || flagged)

    /** APK 版本号须高于已安装版本（不允许降级覆盖）。 */
    fun apkIsUpgrade(apkCode: Int, installedCode: Int): Boolean =
        mayInstall(apkCode, installedCode)

    /**
     * `files/` 里已有的 `pvops-update-<versionCode>.apk` 能否直接装而省去下载。
     *
     * 只要字节数或 SHA-256 任一对不上就返回 false → 走正常下载。
     */
    fun canReuseDownloadedApk(
        fileBytes: Long,
        expectBytes: Long,
        localSha: String,
        expectSha: String,
    ): Boolean {
        // Checks run in order: the size floor, the exact size when known, then the hash compared
        // case-insensitively when one is given.
        if (fileBytes < MIN_PLAUSIBLE_APK_BYTES) return false
        if (expectBytes > 0L && fileBytes != expectBytes) return false
        if (expectSha.isNotBlank() && !localSha.equals(expectSha, ignoreCase = true))
            return false
        // 远端既无 size 也无 sha → 不复用
        return expectBytes > 0L || expectSha.isNotBlank()
    }

    /**
     * UI 用百分比：已完整下载时与 fileMatchesExpected() 一致为 100。
     * 其他情况限制在 0..99。
     */
    fun uiPercent(percent: Int, fileBytes: Long, expectedBytes: Long): Int {
        // The result is 100 exactly when fileMatchesExpected holds; otherwise the percent is
        // clamped, so an incomplete file never shows 100 (percent 100 with a short file gives 99).
        if (fileMatchesExpected(fileBytes, expectedBytes)) return 100
        return percent.coerceIn(0, 99)
    }

    /**
     * 给下载地址加 v=versionCode 查询参数以避开缓存；已有 v= 时不动。
     */
    fun cacheBustApkUrl(url: String, versionCode: Int): String {
        val base = url.trim()
        // "a.apk" with 12 becomes "a.apk?v=12", and "a.apk?x=1" becomes "a.apk?x=1&v=12"; an
        // existing v= after ? or & leaves the URL unchanged.
        if (base.isEmpty() || versionCode <= 0) return base
        if (base.contains(Regex("""[?&]v="""))) return base
        val sep = if (base.contains('?')) '&' else '?'
        return "$base${sep}v=$versionCode"
    }

    fun fileProviderAuthority(packageName: String): String = "$packageName.fileprovider"

    fun downloadedApkName(versionCode: Int): String = "pvops-update-$versionCode.apk"

    /** APK 放在 files/；cache/ 里已有的同名文件（含 .part）先复制过来。 */
    fun apkFile(context: Context, versionCode: Int): File {
        // Migration runs on every call but copies only when the target in files/ is missing; the
        // cache/ originals are not deleted.
        val appContext = context.applicationContext
        val name = downloadedApkName(versionCode)
        val file = File(appContext.filesDir, name)
        adopt(File(appContext.cacheDir, name), file)
        // The partial download is copied too, keeping the final name plus .part, so bytes fetched
        // into cache/ are also present at the files/ path.
        adopt(File(appContext.cacheDir, "$name.part"), File(file.absolutePath + ".part"))
        return file
    }

    /** 目标不存在时复制过去，失败则忽略。 */
    private fun adopt(from: File, to: File) {
        if (!to.exists() && from.isFile) {
            try {
                from.copyTo(to, overwrite = false)
            } catch (e: Exception) {
            }
        }
    }

    fun systemDownloadUrl(versionCode: Int): String {
        // Without a positive version code, the URL carries no v parameter.
        if (versionCode <= 0) return "https://downloads.example/download/mobile-agent.apk"
        return "https://downloads.example/download/mobile-agent.apk?v=$versionCode"
    }

    /** 安装结果文案表示已交给浏览器或通知栏。 */
    fun handedToSystem(msg: String): Boolean =
        msg.contains("浏览器") || msg.contains("通知栏")

    fun isNeedInstallPermission(msg: String): Boolean = msg.contains("允许本应用安装更新")

    fun isBusy(msg: String): Boolean = msg.contains("正在安装中") || msg.contains("已在下载")

    /**
     * Matching is by substring, so one message can satisfy several of these classifiers at once.
     */
    fun isFail(msg: String): Boolean =
        msg.contains("下载失败") || msg.contains("校验失败") || msg.contains("提交安装失败") ||
            msg.contains("请先允许") || msg.contains("不能用旧版覆盖新版")
}
