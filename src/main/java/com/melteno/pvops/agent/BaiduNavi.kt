/*
 * Builds a baidumap navigation URI and launches it as a view intent, returning whether any
 * activity accepted it. The URI uses the coordinates when they pass a bounds check, and otherwise
 * a URL-encoded place query.
 */
package com.melteno.pvops.agent

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URLEncoder
import kotlin.math.abs

object BaiduNavi {

    fun open(context: Context, lat: Double?, lng: Double?, name: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri(lat, lng, name))).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Returns false instead of throwing when no activity can resolve the intent.
        return try { context.startActivity(intent); true } catch (e: ActivityNotFoundException) { false }
    }

    fun uri(lat: Double?, lng: Double?, name: String): String {
        // Coordinates are only trusted when both are present and plausibly non-zero
        val hasGcj = lat != null && lng != null && (abs(lat) > 3.0) && (abs(lng) > 50.0)
        val src = "&src=andr.melteno.pvagent"
        return if (hasGcj) {
            "baidumap://map/navi?location=$lat,$lng&coord_type=gcj02&type=BLK$src"
        } else {
            // A blank name becomes the fixed default destination before it is encoded.
            val n = name.trim().ifBlank { "目的地" }
            "baidumap://map/navi?query=${URLEncoder.encode(n, "UTF-8")}$src"
        }
    }
}
