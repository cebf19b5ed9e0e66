/*
 * Maps a set of boolean flags to one of three integer codes through a single ordered decision.
 */
package com.melteno.pvops.agent

object AutomationBoardBack {
    const val POP_DISPATCH_HUB = 1

    const val POP_CURVE_HUB = 2

    const val FINISH = 3

    fun action(
        isDispatch: Boolean,
        platformSet: Boolean,
        curveHuman: Boolean,
        startedAsHuman: Boolean,
        curvePlatformSet: Boolean = false,
    ): Int {
        // Branches are checked top to bottom, so isDispatch=true with platformSet=false falls
        // through to FINISH (3).
        return when {
            isDispatch && platformSet -> POP_DISPATCH_HUB
            !isDispatch && curvePlatformSet -> POP_CURVE_HUB
            !isDispatch && curveHuman && !startedAsHuman -> POP_CURVE_HUB
            else -> FINISH
        }
    }
}
