package com.melteno.pvops.agent

import android.content.Context

import org.json.JSONObject

/** Save action for a reply: its files, its table, or a picture of its text. */
internal class SaveReplyAction(
    private val made: List<JSONObject>,
    private val adapter: PvAgentFragment.ChatAdapter,
    private val asSheet: Boolean,
    private val m: JSONObject,
    private val ctx: Context,
    private val plain: String,
) : () -> Unit {
    override fun invoke() {
        // Files win over the table, and the table over a text picture; only one kind is saved.
        if (made.isNotEmpty()) {
            // Save every generated file, not just the first.
            for (mf in made) adapter.onSave(mf)
        } else if (asSheet) {
            adapter.onExportExcel(m)
        } else {
            // The picture carries the message's clock label.
            ReplySheet.saveReplyPicture(ctx, plain,
                PvAgentChatLogic.clockLabel(m))
        }
    }
}
