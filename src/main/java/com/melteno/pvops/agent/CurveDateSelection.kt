/*
 * Turns a picked date into a curve fetch for one card, with month and year keys cut from the date.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

internal class CurveDateSelection(private val activity: SearchResultActivity, private val card: JSONObject) : (String) -> Unit {

  override fun invoke(picked: String) {
    // For "2024-05-17" this passes "2024-05" as the month and "2024" as the year; a pick shorter
    // than seven characters throws.
    activity.fetchCurves(card, picked, picked.substring(0, 4) + "-" + picked.substring(5, 7), picked.substring(0, 4))
  }
}
