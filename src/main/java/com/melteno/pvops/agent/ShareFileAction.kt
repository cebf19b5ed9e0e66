/*
 * Bundles the generated files, adapter and context into a no-argument callback that passes them
 * all to the adapter's shareFile helper.
 */
package com.melteno.pvops.agent

import android.content.Context

import org.json.JSONObject

/** "分享文件" 命名 action — shares the generated files. */
internal class ShareFileAction(
    private val made: List<JSONObject>,
    private val adapter: PvAgentFragment.ChatAdapter,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() { PvAgentFragment.ChatAdapter.shareFile(made, adapter, ctx) }
}
