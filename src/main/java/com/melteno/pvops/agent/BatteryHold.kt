package com.melteno.pvops.agent

import android.content.Context
import android.os.PowerManager

/**
 * 查询本 app 是否已被允许"忽略电池优化"。
 */
object BatteryHold {
    /** 拿不到 PowerManager 时按未允许处理。 */
    fun isIgnoring(context: Context): Boolean =
        (context.getSystemService(PowerManager::class.java))?.isIgnoringBatteryOptimizations(context.packageName) ?: false
}
