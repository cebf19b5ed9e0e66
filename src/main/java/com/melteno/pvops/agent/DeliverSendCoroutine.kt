/*
 * Uploads each pending attachment, records the upload metadata on the locally shown message, then
 * posts the text to the fragment's chat session, opening a session first if none exists. Each path
 * that ends the send, exceptions included, reports through applySendResult with localId.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class DeliverSendCoroutine(
    private val batch: List<PvAgentFragment.PendingAtt>,
    private val fragment: PvAgentFragment,
    private val app: Context,
    private val localId: String,
    private val text: String,
) {
    suspend fun run() {
        try {
            val staged = ArrayList<JSONObject>()
            if (batch.isNotEmpty()) {
                for (item in batch) {
                    // Uploads run one at a time on the IO dispatcher. A null result skips that
                    // item, so staged can end up shorter than batch.
                    val meta = withContext(Dispatchers.IO) { uploadPendingAttachment(app, item) } ?: continue
                    if (meta.optString("local_uri").isBlank()) {
                        meta.put("local_uri", item.uri.toString())
                    }
                    staged.add(meta)
                }
                // This is checked after the uploads because the fragment's UI may be gone by the
                // time they finish.
                if (!fragment.uiAlive()) return
                // If every upload failed, nothing is posted. Pending local messages are removed
                // and a toast is shown.
                if (staged.isEmpty()) {
                    fragment.messages.removeAll(DeliverLocalPendingFilter)
                    fragment.paintChat()
                    fragment.toast("上传失败")
                    return
                }
                val i = fragment.messages.indexOfFirst { it.optString("id") == localId }
                if (i >= 0) {
                    fragment.messages[i].put("attachments", JSONArray().apply { for (a in staged) put(a) })
                    fragment.paintChat()
                }
            }
            // A blank session id means there is no chat yet. If opening one fails, that is
            // reported as a null response.
            if (fragment.sessionId.isBlank()) {
                fragment.sessionId = fragment.openPhoneChat(app)
                if (fragment.sessionId.isBlank()) { fragment.applySendResult(null, localId); return }
                fragment.syncRemote = true
            }
            var resp = fragment.postStable(app, text, staged, fragment.sessionId)
            // Reopen the chat and resend once when the server reports it missing.
            if (resp?.optString("error") == "missing_chat") {
                fragment.sessionId = fragment.openPhoneChat(app)
                if (fragment.sessionId.isBlank()) { fragment.applySendResult(resp, localId); return }
                fragment.syncRemote = true
                resp = fragment.postStable(app, text, staged, fragment.sessionId)
            }
            fragment.applySendResult(resp, localId)
        } catch (e: Exception) {
            fragment.applySendResult(null, localId)
        } finally {
            // The finally block also runs after the early returns above, so the posting flags are
            // always reset.
            fragment.posting = false
            fragment.stopOnArrival = false
            if (fragment.uiAlive()) fragment.refreshComposerButtons()
        }
    }
}
