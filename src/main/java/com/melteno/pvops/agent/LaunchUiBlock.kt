/*
 * Only Exception subclasses are caught; Errors and other Throwables still reach the caller.
 */
package com.melteno.pvops.agent

// 执行协程体，其中抛出的异常一律吞掉。
internal suspend fun launchUiBlock(block: suspend () -> Unit) {
    try {
        block()
    } catch (_: Exception) {
    }
}
