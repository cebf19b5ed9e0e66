/*
 * Sends the keyword as a JSON body in a POST to the company-ownership tool and returns the
 * workspace result.
 */
package com.melteno.pvops.agent

import android.content.Context

import org.json.JSONObject

internal suspend fun companyLookupBody(context: Context, keyword: String): JSONObject {
        return ApiClient.workspaceResult(
            context,
            "/api/agent/workspace/tools/company-ownership",
            "POST",
            JSONObject().put("keyword", keyword)
        )
    }
