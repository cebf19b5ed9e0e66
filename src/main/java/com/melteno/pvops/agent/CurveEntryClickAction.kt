/*
 * Starts the curve review screen when accent is true, otherwise the curve history screen, from the
 * automation board activity.
 */
package com.melteno.pvops.agent

import android.content.Intent

internal class CurveEntryClickAction(private val accent: Boolean, private val activity: AutomationBoardActivity) : () -> Unit { 
    override fun invoke() {
        if (accent) {
            activity.startActivity(Intent(activity, CurveReviewActivity::class.java))
        } else {
            activity.startActivity(Intent(activity, CurveHistoryActivity::class.java))
        }
    }
}
