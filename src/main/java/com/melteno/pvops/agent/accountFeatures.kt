package com.melteno.pvops.agent

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Returns the official feature status, falling back to the workspace account features
 * unless the password has been changed.
 */
internal suspend fun accountFeatures(context: Context): JSONObject? =
    withContext(Dispatchers.IO) {
        // A non-null official status wins, and the workspace endpoint is not called.
        ApiClient.fetchOfficialStatus(context)?.let { return@withContext it }
        // Once the password has changed, there is no workspace fallback and the result is null.
        if (WorkshopHealth.passwordChanged) return@withContext null
        val result = ApiClient.workspaceResult(
            context,
            "/api/agent/workspace/account-features",
            "GET",
            null,
        )
        // The workspace result is cached and persisted before it is returned.
        FeatureCatalog.remember(result)
        ApiClient.persistOfficialFeatures(context, result)
        result
    }
