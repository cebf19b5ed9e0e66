/*
 * Derives device identifiers and compares them. A stored id is preferred over a normalized Android
 * ID, and two handsets match on either value.
 */
package com.melteno.pvops.agent

object PhoneDeviceIds {
    fun normalizeAndroidId(raw: String): String {
        // Keeps only letters and digits, lowercased, so AB-CD-12-34 gives abcd1234. Results
        // outside 8 to 32 characters become empty.
        val cleaned = raw.filter { it.isLetterOrDigit() }.lowercase()
        if (cleaned.length !in 8..32) return ""
        return cleaned
    }

    fun preferStored(stored: String, androidId: String): String {
        val local = stored.trim()
        // A trimmed stored id of at least 8 characters wins. Otherwise the normalized Android ID
        // is returned with an aid. prefix.
        if (local.length >= 8) return local
        val aid = normalizeAndroidId(androidId)
        return if (aid.isNotBlank()) "aid.$aid" else ""
    }

    /**
     * 同一台手机：sealed device 一致，或 device 轮换后仍能用 Android ID 对上。
     */
    fun sameHandset(
        sealedDevice: String,
        incomingDevice: String,
        storedAndroidId: String,
        incomingAndroidId: String,
    ): Boolean {
        val storedDev = sealedDevice.trim()
        val incomingDev = incomingDevice.trim()
        if (storedDev.isNotBlank() && incomingDev.isNotBlank() && storedDev == incomingDev) return true
        val sealed = normalizeAndroidId(storedAndroidId)
        val incoming = normalizeAndroidId(incomingAndroidId)
        return sealed.isNotBlank() && incoming.isNotBlank() && sealed == incoming
    }
}
