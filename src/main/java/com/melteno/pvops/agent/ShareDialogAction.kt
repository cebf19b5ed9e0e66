package com.melteno.pvops.agent

import android.content.Context

import org.json.JSONObject

/** Share action for a reply: its files, its table, or its text. */
internal class ShareDialogAction(
    private val made: List<JSONObject>,
    private val noisy: Boolean,
    private val shown: String,
    private val ctx: Context,
    private val plain: String,
    private val asSheet: Boolean,
    private val adapter: PvAgentFragment.ChatAdapter,
    private val position: Int,
    private val m: JSONObject,
) : () -> Unit {
    override fun invoke() {
        // Order matters: files win over a table, and a table over plain text.
        when {
            // Noisy replies share only their generated files.
            made.isNotEmpty() && noisy -> PvAgentFragment.ChatAdapter.shareFile(made, adapter, ctx)
            // No visible text: share the files directly.
            made.isNotEmpty() && shown.isBlank() ->
                PvAgentFragment.ChatAdapter.shareFile(made, adapter, ctx)
            // Visible text plus files: share the text, offering the files as a named extra action.
            made.isNotEmpty() -> ReplyActions.shareReply(ctx, plain,
                "分享文件" to ShareFileAction(made, adapter, ctx))
            // Table replies without files share text with an Excel option.
            asSheet -> ReplyActions.shareReply(ctx, plain,
                "分享表格" to ShareTableAction(adapter, m))
            else -> ReplyActions.shareReply(ctx, plain, null,
                PvAgentChatLogic.nearestUserQuestion(adapter.items, position))
        }
    }
}
