package com.melteno.pvops.agent

import android.content.Context

import org.json.JSONObject

/** Top-level helper: run one attachment through the upload pipeline. */
internal suspend fun uploadPendingAttachment(
    app: Context,
    item: PvAgentFragment.PendingAtt,
): JSONObject? = ApiClient.uploadPvAgentFile(
    app,
    item.uri,
    null,
    null,
    if (item.image) "image" else null,
    null,
)
