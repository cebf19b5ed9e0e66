/*
 * Sort key placing user messages before all other roles, which rank equally.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

object RoleOrderKey : (Pair<Int, JSONObject>) -> Comparable<*> {
    override fun invoke(it: Pair<Int, JSONObject>): Comparable<*> = if (it.second.optString("role") == "user") 0 else 1
}
