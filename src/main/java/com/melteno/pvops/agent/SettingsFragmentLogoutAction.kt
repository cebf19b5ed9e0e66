/*
 * Logout callback that calls ConnectActivity.openAfterSignOut with the fragment's context, then
 * finishes the host activity.
 */
package com.melteno.pvops.agent

/**
 * 退出登录。
 */
internal class SettingsFragmentLogoutAction(private val fragment: SettingsFragment) : () -> Unit {
    override fun invoke() {
        ConnectActivity.openAfterSignOut(fragment.requireContext())
        fragment.activity?.finish()
    }
}
