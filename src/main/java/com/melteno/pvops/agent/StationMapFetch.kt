/*
 * Fetches a server-rendered static map as a job: it builds the query, starts the job, waits for
 * it, then downloads the job's file bytes. A failure at any step yields null.
 */
package com.melteno.pvops.agent

import android.content.Context

import java.net.URLEncoder

import org.json.JSONObject

/** 服务器生成静态地图 */
internal suspend fun fetchStationMap(
    ctx: Context,
    square: Boolean,
    zoom: Int,
    lat: Double?,
    lng: Double?,
    address: String,
    markers: String,
): ByteArray? {
    val q = buildString {
        // Square maps are 800x800, otherwise a 960x280 strip; e.g. zoom 12 gives
        // width=960&height=280&zoom=12.
        if (square) append("width=800&height=800&zoom=$zoom") else append("width=960&height=280&zoom=$zoom")
        if (lat != null) append("&lat=$lat")
        if (lng != null) append("&lng=$lng")
        // Null coordinates and blank strings are left out; address and markers are URL-encoded.
        if (address.isNotBlank()) append("&address=${URLEncoder.encode(address, "UTF-8")}")
        if (markers.isNotBlank()) append("&markers=${URLEncoder.encode(markers, "UTF-8")}")
    }
    val start: JSONObject = ApiClient.getWorkspaceJson(ctx, "/api/agent/workspace/map/static?$q") ?: return null
    val jobId = start.optString("job_id").orEmpty()
    // Without a job id there is no job file to download.
    if (jobId.isBlank()) return null
    val body = ApiClient.waitWorkspaceJob(ctx, start)
    if (body == null || !body.optBoolean("") && body.has("error")) return null
    return ApiClient.downloadPvAgentFile(ctx, "/api/agent/workspace/jobs/$jobId/file")
}
