/*
 * Uploads a local file to a format-AI session, and returns null if the path is not a regular file.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

suspend fun ApiClient.formatAiUploadFile(
    context: Context,
    file: File,
    name: String,
    sessionId: String,
): JSONObject? = withContext(Dispatchers.IO) {
    if (!file.isFile) return@withContext null
    // The MIME type is always sent as image/jpeg.
    formatAiUploadBytes(context, file.readBytes(), name, sessionId, "image/jpeg")
}
