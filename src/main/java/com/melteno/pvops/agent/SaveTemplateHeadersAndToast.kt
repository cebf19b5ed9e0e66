/*
 * Saves a template shelf entry's header list and reports the outcome in a short toast.
 */
package com.melteno.pvops.agent

import android.widget.Toast
import org.json.JSONObject

/** 保存表头后给 Toast 的简述：优先 hint，否则按 ok 决定。 */
suspend fun NativeFeatureActivity.saveTemplateHeadersAndToast(id: String, next: List<String>) {
  val r: JSONObject? = ApiClient.templateShelfSaveHeaders(this, id, next)
  val h = r?.optString("hint")
  val text: CharSequence = h ?: ""
  val out: CharSequence = if (text.isBlank()) {
    // optBoolean defaults to false, so a reply of {"ok":true} without a hint shows 已覆盖, while a
    // null reply or a missing ok shows 没保存.
    if (r != null && r.optBoolean("ok")) "已覆盖" else "没保存"
  } else {
    text
  }
  Toast.makeText(this, out, Toast.LENGTH_SHORT).show()
}
