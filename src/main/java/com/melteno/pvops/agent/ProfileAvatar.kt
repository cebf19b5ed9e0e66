/*
 * Turns a picked image into a small JPEG data URL and decodes such URLs back into bitmaps.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

/** 头像：裁成居中正方形，缩到 128×128，转成 JPEG data URL；也能把 data URL 还原成图片。 */
object ProfileAvatar {
    fun dataUrl(context: Context, uri: Uri): String {
        // An unreadable URI or an undecodable image yields an empty string.
        val source = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return ""
        val side = minOf(source.width, source.height)
        if (side <= 0) return ""
        // Crops the centre square; a 400×300 image gives side 300 and offsets (50, 0).
        val crop = Bitmap.createBitmap(source, (source.width - side) / 2, (source.height - side) / 2, side, side)
        val sized = Bitmap.createScaledBitmap(crop, 128, 128, true)
        val output = ByteArrayOutputStream()
        sized.compress(Bitmap.CompressFormat.JPEG, 82, output)
        val bytes = output.toByteArray()
        return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    fun bitmap(dataUrl: String): Bitmap? {
        // Without a "base64," marker the text is empty, and the method returns null; bad Base64
        // also ends in null.
        val encoded = dataUrl.substringAfter("base64,", "")
        if (encoded.isBlank()) return null
        return try {
            val bytes = Base64.decode(encoded, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) {
            null
        }
    }
}
