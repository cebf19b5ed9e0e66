/*
 * Maps a session to its id, a colon and its list mark, which comes from its messages, whether it
 * has a notice, and a fixed now.
 */
package com.melteno.pvops.agent

internal class HistoryMarkSigNowTransform(
    private val notices: Set<String>,
    private val now: Long
) : (ChatHistoryLogic.Session) -> CharSequence {
    override fun invoke(sess: ChatHistoryLogic.Session): CharSequence {
        return sess.id + ":" + ChatHistoryLogic.listMark(sess.messages, notices.contains(sess.id), now)
    }
}
