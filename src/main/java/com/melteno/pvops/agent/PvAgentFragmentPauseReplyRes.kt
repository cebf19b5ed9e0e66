/*
 * Suspends until the pause request finishes, then returns its JSON result.
 */
package com.melteno.pvops.agent

import kotlinx.coroutines.Deferred
import org.json.JSONObject

internal suspend fun pauseReplyRes(call: Deferred<JSONObject?>): JSONObject? = call.await()
