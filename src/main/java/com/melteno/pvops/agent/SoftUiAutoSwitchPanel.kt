/*
 * Adapts a one-argument toggle callback into a shared handler by prefixing the platform switch's
 * key.
 */
package com.melteno.pvops.agent

/** 平台开关行：把开关状态连同平台 key 交给 [onPlat]。 */
internal class SoftUiAutoSwitchPanel(
    private val platSwitch: SoftUi.PlatSwitch,
    private val onPlat: (String, Boolean) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onPlat(platSwitch.key, enabled)
    }
}
