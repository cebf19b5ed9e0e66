/*
 * A pure function of its two arguments; callers supply the device-owner state and SDK level.
 */
package com.melteno.pvops.agent

/**
 * Decides whether an install needs the user's confirmation: always below API 31, and otherwise
 * unless the app is device owner.
 */
object InstallPolicy {
    fun requireUserAction(deviceOwner: Boolean, sdkInt: Int): Boolean =
        sdkInt < 31 || !deviceOwner
}
