/*
 * Reports whether a forced workshop refresh from the hub succeeded.
 */
package com.melteno.pvops.agent

import android.content.Context

suspend fun refreshPinForRetryBody(context: Context): Boolean {
    return ApiClient.refreshWorkshopFromHub(context, true)
}
