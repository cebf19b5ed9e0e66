/*
 * Builds one multipart form for a deduct export and posts it to each workspace base in turn until
 * one answers with success. The winning base is remembered through rememberWorkspaceBase and its
 * body is parsed as JSON; null means no base was configured or every base failed.
 */
package com.melteno.pvops.agent

import android.content.Context

import okhttp3.MultipartBody
import okhttp3.Request

import org.json.JSONObject

internal suspend fun deductExportBody(
        context: Context,
        kind: String,
        names: String,
        allowMissing: Boolean,
        answersJson: String,
    ): JSONObject? {
        val apiBases = ApiClient.workspaceApiBases(context)
        // With no bases there is nothing to try, so the caller gets null at once.
        if (apiBases.isEmpty()) return null
        // The form is built once before the loop and the same body is posted to every base;
        // allow_missing travels as the string 1 or 0.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("kind", kind)
            .addFormDataPart("names", names)
            .addFormDataPart("allow_missing", if (allowMissing) "1" else "0")
            .addFormDataPart("answers_json", answersJson)
            .build()
        // Any failure on one base falls through to the next one.
        apiBases.forEach { base ->
            val request = with(ApiClient) {
                Request.Builder().url("${base.trimEnd('/')}/api/agent/workspace/automation/deduct/export")
                    .relayAuth(context)
            }.post(body).build()
            try {
                ApiClient.workspaceHttp(base, ApiClient.client).newCall(request).execute().use {
                    val text = it.body?.string().orEmpty()
                    // A non-success status moves on to the next base, after the body has already
                    // been read and discarded.
                    if (!it.isSuccessful) return@forEach
                    ApiClient.rememberWorkspaceBase(base)
                    // A blank body becomes an empty object; text that is not JSON throws inside
                    // the try, so the next base is tried even though this one was already
                    // remembered.
                    return JSONObject(text.ifBlank { "{}" })
                }
            } catch (e: Exception) {
                return@forEach
            }
        }
        return null
    }
