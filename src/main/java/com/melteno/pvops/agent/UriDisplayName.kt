package com.melteno.pvops.agent

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/** 选到的文件在提供方那里的显示名；查不到时为 null，由调用方定退路。 */
internal fun Context.uriDisplayName(uri: Uri): String? =
    contentResolver.query(uri, null, null, null, null)?.use { c ->
        val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (c.moveToFirst() && idx >= 0) c.getString(idx) else null
    }
