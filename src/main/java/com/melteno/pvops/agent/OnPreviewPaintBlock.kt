/*
 * Paints the full-size attachment into a preview dialog's ImageView after decoding it at 1280px on
 * the IO dispatcher with the application context.
 */
package com.melteno.pvops.agent

import android.app.AlertDialog
import android.content.Context
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 在 IO 线程解码 1280px 原图；回来时若窗口已关，就不设到图上。
internal suspend fun PvAgentFragment.onPreviewPaintBlock(shown: AlertDialog, view: ImageView, ctx: Context, att: JSONObject) {
    val bmp = withContext(Dispatchers.IO) { decodeAtt(ctx.applicationContext, att, 1280) }
    // A failed decode leaves the preview unchanged.
    if (bmp == null) return
    if (shown.isShowing) view.setImageBitmap(bmp)
}
