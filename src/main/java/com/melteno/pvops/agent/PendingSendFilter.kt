/*
 * True for items whose id has the local pending prefix; missing ids fail.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

object PendingSendFilter : (JSONObject) -> Boolean {
    override fun invoke(item: JSONObject): Boolean = item.optString("id").startsWith("local-pending-")
}
