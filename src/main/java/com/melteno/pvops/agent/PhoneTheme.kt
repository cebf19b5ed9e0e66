/*
 * Stores the day or night choice in private shared preferences and applies it through
 * AppCompatDelegate. setNight writes the value first and then calls apply, so the new mode takes
 * effect at once.
 */
package com.melteno.pvops.agent

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

/** 手机端白天/夜晚模式（本机记住） */
object PhoneTheme {
    private const val PREFS = ""
    private const val KEY = "pv_agent_theme"

    fun isNight(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "day") == "night"

    fun apply(context: Context) {
        val mode = if (isNight(context)) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    fun setNight(context: Context, night: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, if (night) "night" else "day").apply()
        apply(context)
    }
}
