package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 手动问一次下载站有没有新版本；和后台轮询走同一条路（AppUpdatePoller）。 */
object UpdateChecker {

    /** 结果里 ok 为 false 时 message 是给人看的原因；发现新版时照常发通知、按设置预下载。 */
    suspend fun checkNow(app: Context): ApiClient.AppUpdateInfo = withContext(Dispatchers.IO) {
        try {
            AppUpdatePoller.discoverAndNotify(app) ?: ApiClient.AppUpdateInfo(false, "检查失败")
        } catch (e: Exception) {
            ApiClient.AppUpdateInfo(false, NetErrorCopy.updateMessage(e.message, "检查失败"))
        }
    }
}
