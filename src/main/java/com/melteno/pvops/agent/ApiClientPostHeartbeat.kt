package com.melteno.pvops.agent

import android.content.Context

suspend fun postHeartbeat(context: Context) {
    ApiClient.helloHub(context)
    var needRelogin = false
    for (base in ApiClient.workspaceApiBases(context)) {
        val code = ApiClient.heartbeatCode(context, base)
        if (code in 200..299) {
            ApiClient.rememberWorkspaceBase(base)
            return
        }
        if (code == 403) needRelogin = true
    }
    if (!needRelogin) return
    val refreshed = ApiClient.refreshWorkshopFromHub(context, allowProgramRepair = true)
    if (!refreshed) return
    val base = ApiClient.workspaceApiBases(context).firstOrNull { ApiClient.postHeartbeatTo(context, it) }
    if (base != null) ApiClient.rememberWorkspaceBase(base)
}
