/*
 * Runs runAnwei with true and the block that blankConfirmed extracts from data.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * 留空确认框点「确认」后：取出已确认的留空，接着跑 runAnwei。
 */
internal suspend fun AnweiFillActivity.confirmBlankAndRun(data: JSONObject) {
    val block = blankConfirmed(data)
    runAnwei(true, block)
}
