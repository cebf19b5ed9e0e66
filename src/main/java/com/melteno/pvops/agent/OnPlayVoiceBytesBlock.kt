/*
 * Delegates straight to the agent-file download, which also serves chat files, with no extra
 * handling.
 */
package com.melteno.pvops.agent

import android.content.Context

// 下载语音文件的字节，失败时为 null。
internal suspend fun onPlayVoiceBytesBlock(app: Context, path: String): ByteArray? {
    return ApiClient.downloadPvAgentFile(app, path)
}
