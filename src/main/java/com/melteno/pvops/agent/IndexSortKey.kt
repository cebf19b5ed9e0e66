/*
 * Sort key that orders indexed items by their original position.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

object IndexSortKey : (Pair<Int, JSONObject>) -> Comparable<*> {
    override fun invoke(it: Pair<Int, JSONObject>): Comparable<*> = it.first
}
