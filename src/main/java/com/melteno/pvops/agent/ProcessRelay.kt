/*
 * Holds one process-wide IO scope under a SupervisorJob, so one failing child does not cancel the
 * others; ensure starts update polling and connection monitoring in it.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** 进程级协程作用域：在这里启动更新轮询和连接监视。 */
object ProcessRelay {
    private val job: CompletableJob = SupervisorJob()
    val scope: CoroutineScope = CoroutineScope(job + Dispatchers.IO)

    fun ensure(context: Context) {
        val app = context.applicationContext
        AppUpdatePoller.start(scope, app)
        AppUpdatePoller.kick(app)
        ConnectionMonitor.start(scope, app, null)
    }
}
