/*
 * Downloads the app APK into dest by trying the candidate URLs from apkDownloadCandidates in
 * order, each with or without the agent token header. A dest file that already has the expected
 * size is reused with no network call. Each plan is probed first: a failed probe skips it, a size
 * mismatch gives a failed result, and otherwise streamApkToFile writes the file. Success needs an
 * ok result and a final size check on dest; otherwise the latest error message is returned.
 */
package com.melteno.pvops.agent

import android.content.Context

import java.io.File

import okhttp3.Request

internal suspend fun downloadAppApkBody(
        context: Context,
        preferFastPath: String,
        versionCode: Int,
        officialUrls: List<String>,
        expectedSizeBytes: Long,
        dest: File,
        onProgress: ((Int, Long, Long) -> Unit)?,
    ): ApiClient.Result {
        val token = Prefs.agentToken(context)
        val plans = ApiClient.apkDownloadCandidates(
            context, preferFastPath, versionCode, officialUrls,
        )
        // This is only checked when an expected size is given, and progress then reports 100 with
        // dest's length as both done and total.
        if (expectedSizeBytes > 0 && UpdateInstallGate.fileMatchesExpected(dest.length(), expectedSizeBytes)) {
            onProgress?.invoke(100, dest.length(), dest.length())
            return ApiClient.Result(true, "reuse ${dest.length()}")
        }
        // Returns null to pass silently to the next plan, or a Result whose message becomes
        // lastError unless it counts as a success.
        suspend fun tryPlan(url: String, appToken: Boolean): ApiClient.Result? {
            val probe = ApiClient.probeApkUrl(url, appToken, token) ?: return null
            if (!probe.ok) return null
            if (!UpdateInstallGate.probeMatchesExpected(probe.sizeBytes, expectedSizeBytes)) {
                return ApiClient.Result(
                    false,
                    "size ${probe.sizeBytes}\u2260$expectedSizeBytes",
                )
            }
            // The expected size wins over the probed one; with expected 0 and a probe of 5000000,
            // remoteSize is 5000000.
            val remoteSize = if (expectedSizeBytes > 0) expectedSizeBytes else probe.sizeBytes
            // A leftover ".part" file lets the download resume.
            val partFile = File("${dest.absolutePath}.part")
            // Bytes already on disk set the starting progress: a matching dest counts in full,
            // else the partial file's length, else zero.
            val alreadyDone = when {
                dest.isFile && UpdateInstallGate.fileMatchesExpected(dest.length(), expectedSizeBytes) -> dest.length()
                partFile.isFile -> partFile.length()
                else -> 0L
            }
            // Integer percent, so 2500000 of 5000000 gives 50; a remote size of zero or less gives
            // 0 and avoids dividing by zero.
            val startPercent = if (remoteSize > 0L) {
                ((alreadyDone * 100L) / remoteSize).toInt()
            } else 0
            val visible = CheckUpdateCopy.visiblePercent(
                startPercent,
                alreadyDone,
                remoteSize,
                false,
            )
            // A negative remote size is reported as a total of 0.
            onProgress?.invoke(visible, alreadyDone, remoteSize.coerceAtLeast(0L))
            val builder = Request.Builder().url(url).header("Connection", "close").get()
            if (appToken && token.isNotBlank()) builder.header("X-Agent-Token", token)
            return ApiClient.streamApkToFile(
                builder.build(),
                dest,
                remoteSize,
                onProgress,
            )
        }

        // Keeps the message of the latest plan that returned a result; this default survives only
        // if every probe gave null or was not ok.
        var lastError = "服务器上的安装包没下完，请再试一次"
        for ((url, appToken) in plans) {
            val result = tryPlan(url, appToken) ?: continue
            // An ok result still counts as a failure here when dest fails fileMatchesExpected, and
            // the loop goes on to the next plan.
            if (result.ok && UpdateInstallGate.fileMatchesExpected(dest.length(), expectedSizeBytes)) {
                onProgress?.invoke(100, dest.length(), dest.length())
                return ApiClient.Result(true, result.message)
            }
            lastError = result.message
        }
        return ApiClient.Result(false, lastError)
    }
