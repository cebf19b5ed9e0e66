package com.melteno.pvops.agent

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps the newest 50 relay results as one JSON array string in private preferences.
 */
object RelayLogStore {
    private const val PREFS = "relay_logs"
    private const val KEY_ITEMS = "items"
    private const val MAX = 50
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    fun append(context: Context, body: String, result: String, success: Boolean) {
        val existing = loadRaw(context)
        val obj = JSONObject()
        obj.put("time", fmt.format(Date()))
        obj.put("body", body)
        obj.put("result", result)
        obj.put("success", success)
        // Newest entry first, followed by the previous ones
        val array = JSONArray()
        array.put(obj)
        for (i in 0 until existing.length()) {
            array.put(existing.get(i))
        }
        // 50 stored entries plus the new one make 51, so the oldest is dropped.
        while (array.length() > MAX) {
            array.remove(array.length() - 1)
        }
        // apply() updates the in-memory preferences at once, so a later load sees this entry.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ITEMS, array.toString())
            .apply()
    }

    fun load(context: Context): List<RelayLogEntry> {
        val array = loadRaw(context)
        val list = mutableListOf<RelayLogEntry>()
        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            list.add(
                RelayLogEntry(
                    time = obj.optString("time"),
                    body = obj.optString("body"),
                    result = obj.optString("result"),
                    success = obj.optBoolean("success")
                )
            )
        }
        return list
    }

    private fun loadRaw(context: Context): JSONArray {
        val text = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ITEMS, "[]") ?: "[]"
        // Unparseable stored text yields an empty history, and the next append overwrites it.
        return try {
            JSONArray(text)
        } catch (_: Exception) {
            JSONArray()
        }
    }
}
