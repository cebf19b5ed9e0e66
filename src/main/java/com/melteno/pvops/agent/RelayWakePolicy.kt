package com.melteno.pvops.agent

/**
 * 开机自启动固定开启。
 */
object RelayWakePolicy {
    /**
     * No setting is read, so every call returns true.
     */
    fun shouldStartOnBoot(): Boolean = true
}
