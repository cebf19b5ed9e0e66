/*
 * Fetches the backend's runtime environment status as an ApiClient extension: it reads the backend
 * URL and token from Prefs, sends a GET on the IO dispatcher and passes the reply's JSON body to
 * parseEnvObject. A blank URL, a non-2xx reply or any exception yields null instead of throwing.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun ApiClient.getRuntimeEnv(
    context: Context,
    fresh: Boolean,
): ApiClient.EnvStatus? = withContext(Dispatchers.IO) {
    val backend = Prefs.backendUrl(context).trimEnd('/')
    if (backend.isBlank()) return@withContext null
    val token = Prefs.agentToken(context)
    val flags = if (fresh) "probe_platforms=true&fresh=1" else "probe_platforms=true&fresh=0"
    try {
        val req = Request.Builder()
            .url("$backend/api/system/runtime-env?$flags")
            .header("X-Agent-Token", token)
            .get()
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            val raw = resp.body?.string().orEmpty()
            parseEnvObject(JSONObject(raw))
        }
    } catch (e: Exception) {
        null
    }
}
