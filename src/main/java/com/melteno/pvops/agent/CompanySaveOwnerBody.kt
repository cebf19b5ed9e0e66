/*
 * Posts one company and owner pair as JSON to the ownership owner endpoint and returns the
 * workspace result object to the caller.
 */
package com.melteno.pvops.agent

import android.content.Context

import org.json.JSONObject

internal suspend fun companySaveOwnerBody(context: Context, company: String, owner: String): JSONObject {
        return ApiClient.workspaceResult(
            context,
            "/api/agent/workspace/tools/company-ownership/owner",
            "POST",
            JSONObject().put("company", company).put("owner", owner)
        )
    }
