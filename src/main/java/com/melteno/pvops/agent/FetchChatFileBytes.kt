/*
 * Returns the file's bytes from localFileBytes when it has them, otherwise downloads the file.
 */
package com.melteno.pvops.agent

import android.content.Context

internal class FetchChatFileBytes(
    private val path: String,
    private val app: Context,
) {
    suspend fun run(): ByteArray? =
        PvAgentChatLogic.localFileBytes(path) ?: ApiClient.downloadPvAgentFile(app, path)
}
