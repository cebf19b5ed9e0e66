/*
 * Download progress callback that rewrites the update status text on the UI thread, doing nothing
 * once the fragment's view binding is gone.
 */
package com.melteno.pvops.agent

/**
 * 下载进度回调。
 */
internal class SettingsFragmentDownloadProgress(private val fragment: SettingsFragment) : (Int, Long, Long) -> Unit {
    override fun invoke(percent: Int, read: Long, total: Long) {
        fragment.activity?.runOnUiThread {
            if (fragment._binding == null) return@runOnUiThread
            // A zero or negative total shows an ellipsis; for example 5242880 bytes becomes 5.0MB.
            val sizeStr = if (total > 0) String.format("%.1fMB", total / (1024.0 * 1024.0)) else "…"
            val readStr = String.format("%.1fMB", read / (1024.0 * 1024.0))
            fragment.binding.updateStatusText.text =
                fragment.getString(R.string.update_downloading, percent, readStr, sizeStr)
        }
    }
}
