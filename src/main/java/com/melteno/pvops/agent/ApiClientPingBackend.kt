package com.melteno.pvops.agent

import android.content.Context

suspend fun pingBackend(backendOverride: String?, context: Context): ApiClient.Result {
    val bases = linkedSetOf<String>()
    when {
        !backendOverride.isNullOrBlank() ->
            bases += backendOverride.trim().trimEnd(*charArrayOf())
        else -> {
            bases += ApiClient.workspaceApiBases(context)
            for (base in PairingPolicy.healthBases(
                LanRoute.resolveLanBackend(context).ifBlank { Prefs.lanBackendUrl(context) },
                Prefs.publicBackendUrl(context).ifBlank { Prefs.backendUrl(context) },
                Prefs.frontendUrl(context),
            )) {
                bases += base
            }
        }
    }
    if (bases.isEmpty()) {
        Prefs.setOnline(context, false)
        return ApiClient.Result(false, "")
    }
    val fast = ApiClient.firstHeartbeatOnline(context, bases.toList())
    if (fast != null) {
        ApiClient.rememberWorkspaceBase(fast)
        Prefs.setOnline(context, true)
        return ApiClient.Result(true, "")
    }
    ApiClient.fetchOfficialStatus(context)
    if (WorkshopHealth.passwordChanged) {
        Prefs.setOnline(context, false)
        return ApiClient.Result(false, "")
    }
    if (WorkshopHealth.accountHoldError.isNotBlank()) {
        Prefs.setOnline(context, false)
        val hold = WorkshopHealth.accountHoldLabel.ifBlank { WorkshopHealth.accountHoldHint }
        return ApiClient.Result(false, hold)
    }

    var lastFail = ApiClient.Result(false, "")
    ApiClient.helloHub(context)
    if (WorkshopHealth.passwordChanged) {
        Prefs.setOnline(context, false)
        return ApiClient.Result(false, "")
    }

    // Set when a heartbeat answered with a code that calls for a fresh pin from the hub.
    var needPinRefresh = false
    // Set when a workshop reported open but the probes did not confirm it online.
    var workshopOpenButOffline = false
    for (base in bases) {
        val probe = ApiClient.inspectHealthUrl(base, context, allowProgramRepair = true)
        if (probe.relogin) {
            WorkshopHealth.passwordChanged = true
            Prefs.setOnline(context, false)
            return ApiClient.Result(false, "")
        }
        if (!probe.program) {
            lastFail = ApiClient.Result(false, "")
            continue
        }
        val directCode = ApiClient.heartbeatCode(context, base, allowProgramRepair = true)
        if (ConnectionTruth.heartbeatMeansOnline(directCode)) {
            ApiClient.rememberWorkspaceBase(base)
            Prefs.setOnline(context, true)
            ApiClient.restoreVaultCredentialsIfPcEmpty(context)
            return ApiClient.Result(true, "")
        }
        var target = base
        if (ConnectionTruth.mustRefreshPin(directCode)) {
            needPinRefresh = true
            if (ApiClient.refreshWorkshopFromHub(context, allowProgramRepair = true)) {
                // After a hub refresh, retry on the public backend if one is configured.
                target = Prefs.publicBackendUrl(context).trim().trimEnd(*charArrayOf()).ifBlank { base }
                val retryCode = ApiClient.heartbeatCode(context, target, allowProgramRepair = false)
                if (ConnectionTruth.heartbeatMeansOnline(retryCode)) {
                    ApiClient.rememberWorkspaceBase(target)
                    Prefs.setOnline(context, true)
                    ApiClient.restoreVaultCredentialsIfPcEmpty(context)
                    return ApiClient.Result(true, "")
                }
            }
        }
        if (WorkshopHealth.passwordChanged) {
            Prefs.setOnline(context, false)
            return ApiClient.Result(false, "")
        }
        if (WorkshopHealth.accountHoldError.isNotBlank()) {
            Prefs.setOnline(context, false)
            val hold = WorkshopHealth.accountHoldLabel.ifBlank { WorkshopHealth.accountHoldHint }
            return ApiClient.Result(false, hold)
        }
        val verify = ApiClient.inspectHealthUrl(target, context, allowProgramRepair = true)
        if (verify.relogin) {
            WorkshopHealth.passwordChanged = true
            Prefs.setOnline(context, false)
            return ApiClient.Result(false, "")
        }
        val health = if (verify.hasWorkshopOpen) verify else probe
        if (!health.workshopOpen) {
            lastFail = ApiClient.Result(false, "")
            continue
        }
        if (ConnectionTruth.probeOnline(probe, verify)) {
            ApiClient.rememberWorkspaceBase(target)
            Prefs.setOnline(context, true)
            ApiClient.restoreVaultCredentialsIfPcEmpty(context)
            return ApiClient.Result(true, "")
        }
        lastFail = ApiClient.Result(false, "")
        workshopOpenButOffline = true
    }

    if (ConnectionTruth.shouldForceHubRefresh(needPinRefresh, workshopOpenButOffline) &&
        ApiClient.refreshWorkshopFromHub(context, allowProgramRepair = true)
    ) {
        val pub = Prefs.publicBackendUrl(context).trim().trimEnd(*charArrayOf())
        if (pub.isNotBlank()) {
            val directCode = ApiClient.heartbeatCode(context, pub, allowProgramRepair = false)
            if (ConnectionTruth.heartbeatMeansOnline(directCode)) {
                ApiClient.rememberWorkspaceBase(pub)
                Prefs.setOnline(context, true)
                ApiClient.restoreVaultCredentialsIfPcEmpty(context)
                return ApiClient.Result(true, "")
            }
            val probe = ApiClient.inspectHealthUrl(pub, context, allowProgramRepair = false)
            if (probe.workshopOpen && probe.phoneOk) {
                ApiClient.rememberWorkspaceBase(pub)
                Prefs.setOnline(context, true)
                ApiClient.restoreVaultCredentialsIfPcEmpty(context)
                return ApiClient.Result(true, "")
            }
            if (probe.workshopOpen) {
                Prefs.setOnline(context, false)
                return ApiClient.Result(false, "")
            }
        }
    }
    if (WorkshopHealth.passwordChanged) {
        Prefs.setOnline(context, false)
        return ApiClient.Result(false, "")
    }
    if (WorkshopHealth.accountHoldError.isNotBlank()) {
        Prefs.setOnline(context, false)
        val hold = WorkshopHealth.accountHoldLabel.ifBlank { WorkshopHealth.accountHoldHint }
        return ApiClient.Result(false, hold)
    }
    Prefs.setOnline(context, false)
    return if (workshopOpenButOffline) ApiClient.Result(false, "") else lastFail
}
