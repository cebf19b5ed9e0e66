/*
 * Repeats fetch in a coroutine, sleeping waitMs before each call and then deriving the next wait
 * from the success flag through PhonePerfPolicy.nextPollMs, bounded by baseMs and maxMs. start
 * cancels any earlier loop and resets the wait to baseMs; stop cancels the job and forgets it.
 */
package com.melteno.pvops.agent

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 按页轮询：仅由页面的 start/stop 驱动。
 * fetch 返回是否成功 → 用 [PhonePerfPolicy.nextPollMs] 退避间隔。
 */
class PagePoll(
    private val baseMs: Long = PhonePerfPolicy.pagePollMs,
    private val maxMs: Long = PhonePerfPolicy.pollBackoffMaxMs,
    private val fetch: suspend () -> Boolean,
) {
    private var job: Job? = null
    var waitMs: Long = baseMs
        private set

    fun start(scope: CoroutineScope) {
        job?.cancel()
        waitMs = baseMs
        job = scope.launch {
            while (isActive) {
                delay(waitMs)
                val ok = try {
                    fetch()
                } catch (e: CancellationException) {
                    // Rethrown so that stop or scope cancellation ends the loop rather than
                    // counting as a failed fetch.
                    throw e
                } catch (e: Exception) {
                    false
                }
                waitMs = PhonePerfPolicy.nextPollMs(waitMs, ok, baseMs, maxMs)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
