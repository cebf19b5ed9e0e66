/*
 * Stores a user note for each alarm id inside one JSON object string in SharedPreferences. get
 * reads a single note, put sets or deletes one, and mergeServer applies server notes through put.
 */
package com.melteno.pvops.agent

import android.content.Context
import org.json.JSONObject

/** 告警备注本地存储，可合并服务端备注 */
object AlarmNotes {
    private const val KEY = "alarm_notes"

    fun get(context: Context, id: String): String {
        if (id.isBlank()) return ""
        val raw = context.getSharedPreferences(KEY, Context.MODE_PRIVATE)
            .getString("notes", "{}") ?: "{}"
        // An unknown id or unparseable storage gives an empty string.
        return try { JSONObject(raw).optString(id) } catch (_: Exception) { "" }
    }

    fun put(context: Context, id: String, text: String) {
        if (id.isBlank()) return
        val p = context.getSharedPreferences(KEY, Context.MODE_PRIVATE)
        val obj = try { JSONObject(p.getString("notes", "{}") ?: "") } catch (_: Exception) { JSONObject() }
        // Blank text deletes the note instead of storing it.
        if (text.isBlank()) obj.remove(id) else obj.put(id, text)
        p.edit().putString("notes", obj.toString()).apply()
    }

    /** 合并服务端备注（id → text） */
    fun mergeServer(context: Context, notes: JSONObject?) {
        if (notes == null) return
        val keys = notes.keys()
        while (keys.hasNext()) {
            val id = keys.next()
            // Each key does its own read and write through put, and a blank server value removes
            // the local note.
            put(context, id, notes.optString(id))
        }
    }
}
