/*
 * Fetches the company-ownership owners list with a bodiless GET and returns whatever the workspace
 * call yields.
 */
package com.melteno.pvops.agent

import android.content.Context

import org.json.JSONObject

internal suspend fun companyOwnersBody(context: Context): JSONObject {
        return ApiClient.workspaceResult(
            context,
            "/api/agent/workspace/tools/company-ownership/owners",
            "GET",
            null
        )
    }
