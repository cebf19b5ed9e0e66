/*
 * Loads an attachment thumbnail into an ImageView; the view's tag must still equal key (compared
 * with equals) when decoding ends for the bitmap to be applied.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 在 IO 线程解码 256px 缩略图。回来时若 view 已被复用（tag 变了）或解不出来，不回填。
internal suspend fun PvAgentFragment.loadThumbBlock(view: ImageView, key: String, app: Context, att: JSONObject) {
    val bmp = withContext(Dispatchers.IO) { decodeAtt(app, att, 256) }
    if (view.tag == key && bmp != null) view.setImageBitmap(bmp)
}
