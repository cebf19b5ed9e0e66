/*
 * Returns the platforms map from the start-work status fetch, running on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 平台状态 */
internal suspend fun fetchStartWorkPlatforms(context: Context): Map<String, String> = withContext(Dispatchers.IO) {
    ApiClient.fetchStartWorkStatus(context).platforms
}
