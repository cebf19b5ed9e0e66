package com.melteno.pvops.agent

import android.content.Context

/** 备注本地持久化（SharedPreferences），按 key 存取。 */
object TodoRemarks {
    private const val PREF = "todo_remarks"
    fun get(ctx: Context, key: String): String =
        if (key.isBlank()) "" else (ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(key, "") ?: "")
    fun put(ctx: Context, key: String, text: String) {
        // A blank key is never written, which matches get returning an empty string for it.
        if (key.isBlank()) return
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(key, text).apply()
    }
}
