package com.melteno.pvops.agent

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.InputStream

/** 大图按采样率缩小后再解码，长边不超过给定像素，免得一张相机原图撑爆内存。 */
object BitmapLimits {

    /**
     * [open] 每次调用给一条新的输入流（先读尺寸，再解码，各开一次）。
     * 长边超过 [maxSide] 时采样率逐次翻倍，直到长边落进限额；读不出或解不开时返回 null。
     */
    fun decodeUri(open: () -> InputStream?, maxSide: Int): Bitmap? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open()?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val longSide = maxOf(bounds.outWidth, bounds.outHeight)
        if (longSide <= 0) {
            null
        } else {
            var sample = 1
            while (longSide / sample > maxSide.coerceAtLeast(1)) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            open()?.use { BitmapFactory.decodeStream(it, null, opts) }
        }
    } catch (_: Exception) {
        null
    } catch (_: OutOfMemoryError) {
        null
    }
}
