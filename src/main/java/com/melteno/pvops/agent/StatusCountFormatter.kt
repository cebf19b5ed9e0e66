/*
 * Appends a key's count, so "a" with 3 gives "a3" and an absent key gives "a0".
 */
package com.melteno.pvops.agent

import org.json.JSONObject

internal class StatusCountFormatter(private val counts: JSONObject) : (String) -> String {
    override fun invoke(s: String): String = "$s${counts.optInt(s)}"
}
