/*
 * Forwards clicks to AutomationBoardActivity.onSwitchClick, passing the switch, its captured
 * enabled and allowed flags, the activity, the board's JSON data and the clicked view.
 */
package com.melteno.pvops.agent

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import org.json.JSONObject

class AutomationBoardSwitchClickListener(private val switchView: SwitchCompat, private val enabled: Boolean, private val allowed: Boolean, private val activity: AutomationBoardActivity, private val data: JSONObject) : View.OnClickListener { 
    override fun onClick(view: View) {
        AutomationBoardActivity.onSwitchClick(switchView, enabled, allowed, activity, data, view) }
}
