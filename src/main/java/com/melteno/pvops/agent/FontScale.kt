/*
 * Stores one of four font-size steps in private shared preferences and applies it as the
 * configuration fontScale. read snaps any stored value to the nearest step. choose and next write
 * new steps, and wrap builds a Context that uses the current step.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.content.res.Configuration
import kotlin.math.abs

/**
 * 字体大小：分档调整，用「字号缩放」（fontScale）实现。
 */
object FontScale {
    private const val KEY = "scale"
    private const val PREF = "pv_font_scale"

    /**
     * steps and labels pair up by index, so both arrays must keep the same length and order.
     */
    val steps = floatArrayOf(0.90f, 1.00f, 1.15f, 1.30f)
    val labels = arrayOf("小", "标准", "大", "更大")

    fun read(context: Context): Float {
        val raw = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getFloat(KEY, 1.0f)
        // The default is 1.0 when nothing is stored. A stored 1.2 snaps to 1.15, which is 0.05
        // away, rather than 1.30, which is 0.10 away.
        return steps.minByOrNull { abs(it - raw) } ?: 1.0f
    }

    fun index(context: Context): Int {
        val s = read(context)
        val i = steps.indexOfFirst { it == s }
        // If no step matches, index 1, the standard size, is used.
        return if (i < 0) 1 else i
    }

    fun label(context: Context): String = labels[index(context)]

    /** 设到指定档位（0 小 ~ 3 更大）。 */
    fun choose(context: Context, which: Int) {
        // Out-of-range indexes are clamped: -1 becomes 0 and 7 becomes 3.
        val next = steps[which.coerceIn(steps.indices)]
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putFloat(KEY, next).apply()
    }

    /** 切到下一档，返回新档位标签。 */
    fun next(context: Context): String {
        val current = index(context)
        // Cycles upward and wraps from the largest step back to the smallest, so 3 becomes 0.
        val next = (current + 1) % steps.size
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putFloat(KEY, steps[next]).apply()
        return labels[next]
    }

    /** 返回按当前档位缩放字号的 Context。 */
    fun wrap(base: Context): Context {
        val config = Configuration(base.resources.configuration)
        config.fontScale = read(base)
        // A new Context is returned and base is left unchanged, so a new step affects only
        // contexts wrapped afterward.
        return base.createConfigurationContext(config)
    }
}
