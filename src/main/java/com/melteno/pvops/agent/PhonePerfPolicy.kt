/*
 * Holds fixed polling, paging and rendering limits for the phone client, plus nextPollMs, which
 * doubles the poll interval after a failure and resets it on success.
 */
package com.melteno.pvops.agent

/** 手机端性能策略。 */
object PhonePerfPolicy {
    const val pagePollMs = 30_000L
    const val statusPollMs = 30_000L
    const val workbenchPollMs = 30_000L
    const val pollBackoffMaxMs = 120_000L
    const val idleMaintEvery = 4
    const val connectionMs = 25_000L
    const val swipeBetweenTabs = false
    const val offscreenPages = 1

    /** 不使用实时模糊。 */
    const val usesLiveBlur = false

    /** 壁纸解码宽度上限。 */
    const val wallpaperMaxWidth = 720

    /** 退避乘数：连续失败时轮询间隔倍增，成功复位。 */
    fun nextPollMs(currentMs: Long, ok: Boolean, baseMs: Long = pagePollMs, maxMs: Long = pollBackoffMaxMs): Long {
        return if (ok) {
            baseMs
        } else {
            (currentMs * 2).coerceIn(baseMs, maxMs)
        }
    }
}
