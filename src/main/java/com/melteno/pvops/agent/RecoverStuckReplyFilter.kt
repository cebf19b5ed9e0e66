/*
 * Predicate over message JSON that matches the exact given id or any id starting with
 * local-pending-.
 */
package com.melteno.pvops.agent

/** 卡住回复定位谓词：匹配目标 id 或本地待发消息 */
internal class RecoverStuckReplyFilter(private val id: String) : (org.json.JSONObject) -> Boolean {
    override fun invoke(obj: org.json.JSONObject): Boolean {
        val mid = obj.optString("id")
        return mid == id || mid.startsWith("local-pending-")
    }
}
