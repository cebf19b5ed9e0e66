/*
 * Hands a downloaded update APK to the system installer, or hands a version's download URL to a
 * browser. One path copies the APK into cache/share and exposes it through a FileProvider content
 * URI. The other path writes it into the public Downloads collection through MediaStore. Both
 * paths build an ACTION_VIEW intent with the APK MIME type and a read grant, then startView grants
 * read access to every resolving activity and launches it. Failures are logged and come back as
 * false or null rather than being thrown.
 */
package com.melteno.pvops.agent

import android.Manifest
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

object SilentUpdateInstaller {
    private const val TAG = "SilentUpdateInstaller"
    private const val APK_MIME = "application/vnd.android.package-archive"

    fun isDeviceOwner(context: Context): Boolean = false

    /**
     * Reflects the user's per-app "install unknown apps" toggle; any exception is reported as
     * false.
     */
    fun canInstallPackages(context: Context): Boolean {
        return try {
            context.packageManager.canRequestPackageInstalls()
        } catch (_: Exception) {
            false
        }
    }

    fun declaresRequestInstallPackages(context: Context): Boolean {
        return try {
            val info = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_PERMISSIONS,
            )
            // requestedPermissions is null when the manifest declares none, hence the comparison
            // with true.
            info.requestedPermissions?.any { it == Manifest.permission.REQUEST_INSTALL_PACKAGES } == true
        } catch (_: Exception) {
            false
        }
    }

    fun openUnknownSourcesSettings(context: Context) {
        // Without the declared permission this app has no toggle on that settings page, so the
        // method returns without opening it.
        if (!declaresRequestInstallPackages(context)) return
        try {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${context.packageName}")
                // NEW_TASK lets a non-Activity context start the screen.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "open unknown sources failed: ${e.message}")
        }
    }

    fun viewInstallIntent(context: Context, apkFile: File): Intent? {
        if (!apkFile.isFile) return null
        // The intent is built from the copy, so the URI always points into cache/share.
        val shareDir = File(context.cacheDir, "share").apply { mkdirs() }
        val copy = File(shareDir, apkFile.name)
        // Skips the copy when the source already is the share file, because copyTo with overwrite
        // deletes the target first and would destroy the source.
        if (copy.absolutePath != apkFile.absolutePath) {
            apkFile.copyTo(copy, overwrite = true)
        }
        val uri = try {
            val authority = UpdateInstallGate.fileProviderAuthority(context.packageName)
            // getUriForFile throws when the file is outside the provider's configured paths; that
            // case returns null.
            FileProvider.getUriForFile(context, authority, copy)
        } catch (e: Exception) {
            Log.e(TAG, "fileprovider failed: ${e.message}")
            return null
        }
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME)
            // The raw-URI ClipData lets the read-grant flag cover the URI when the intent is
            // forwarded.
            clipData = ClipData.newRawUri("apk", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /** 把安装包复制到系统下载目录并交给安装器。 */
    fun publishLocalApk(context: Context, apk: File, versionCode: Int): Boolean {
        // Rejects missing or zero-length files before any Downloads entry is created.
        if (!apk.isFile || apk.length() <= 0L) return false
        // For example, versionCode 42 yields a name ending "-42.apk", while 0 or below yields the
        // unversioned name.
        val name = if (versionCode > 0) {
            "PVagent-Mobile-$versionCode.apk"
        } else {
            "PVagent-Mobile.apk"
        }
        val uri = copyApkToDownloads(context, apk, name) ?: return false
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME)
            clipData = ClipData.newRawUri("apk", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return startView(context, intent)
    }

    /** 用浏览器打开该版本的下载地址。 */
    fun handToSystemDownload(context: Context, versionCode: Int): Boolean =
        openHttps(context, UpdateInstallGate.systemDownloadUrl(versionCode))

    fun launchConfirm(context: Context, sessionIntent: Intent, apkFile: File?): Boolean {
        if (apkFile != null) return launchViewInstall(context, apkFile)
        return false
    }

    fun launchViewInstall(context: Context, apkFile: File): Boolean {
        val intent = viewInstallIntent(context, apkFile) ?: return false
        return startView(context, intent)
    }

    @Suppress("UNUSED_PARAMETER")
    fun installApk(context: Context, apkFile: File): Boolean = false

    @Suppress("UNUSED_PARAMETER")
    fun confirmIntent(source: Intent): Intent? = null

    private fun startView(context: Context, intent: Intent): Boolean {
        return try {
            // Grants read access on the data URI to each package that resolves the intent, in
            // addition to the intent flag; an intent with no data skips this step.
            intent.data?.let { uri ->
                context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    .forEach { info ->
                        context.grantUriPermission(
                            info.activityInfo.packageName,
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION,
                        )
                    }
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.e(TAG, "open installer failed: ${e.message}")
            false
        }
    }

    private fun copyApkToDownloads(context: Context, apk: File, name: String): Uri? {
        return try {
            // MediaStore.Downloads exists only from API 29, so older devices get null and
            // publishLocalApk returns false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, APK_MIME)
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                // A pending entry stays hidden from other apps while its bytes are being written.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
            resolver.openOutputStream(uri)?.use { out ->
                apk.inputStream().use { input -> input.copyTo(out) }
            } ?: return null
            values.clear()
            // Clearing the pending flag publishes the finished file under Downloads.
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            uri
        } catch (e: Exception) {
            Log.e(TAG, "copy apk to downloads failed: ${e.message}")
            null
        }
    }

    private fun openHttps(context: Context, url: String): Boolean {
        return try {
            // Any app that handles the URL may open it; when none exists, the resulting exception
            // becomes false.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            true
        } catch (e: Exception) {
            Log.e(TAG, "open download page failed: ${e.message}")
            false
        }
    }
}
