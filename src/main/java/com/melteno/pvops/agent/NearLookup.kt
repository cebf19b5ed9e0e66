/*
 * Wraps the optional nearby function so it can be called off the main thread. The radius, scope,
 * issue and priority are fixed when the object is built.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

/** 在后台跑的附近查询；没有提供 nearby 时直接返回 null。 */
internal class NearLookup(
    private val nearby: (suspend (Double, String, String, String) -> JSONObject?)?,
    private val askedKm: Double, private val asked: String,
    private val askedIssue: String, private val askedPriority: String
) {
    suspend fun lookup(): JSONObject? = nearby?.invoke(askedKm, asked, askedIssue, askedPriority)
}
