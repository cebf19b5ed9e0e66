/*
 * Notes the health check of the last working workspace base, or else the first configured one,
 * against the local version code; does nothing when neither exists.
 */
package com.melteno.pvops.agent

import android.content.Context

internal suspend fun checkVersionGateBody(context: Context) {
        val base = ApiClient.lastGoodWorkspaceBase.ifBlank { ApiClient.workspaceApiBases(context).firstOrNull().orEmpty() }
        if (base.isBlank()) return
        VersionGate.note(ApiClient.inspectHealthUrl(base, context, false), ApiClient.localVersionCode(context))
    }
