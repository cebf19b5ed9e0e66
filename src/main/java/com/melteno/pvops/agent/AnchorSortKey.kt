/*
 * Ranks each indexed item by anchor[index]; an out-of-range index throws.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

class AnchorSortKey(private val anchor: DoubleArray) : (Pair<Int, JSONObject>) -> Comparable<*> {
    override fun invoke(it: Pair<Int, JSONObject>): Comparable<*> = anchor[it.first]
}
