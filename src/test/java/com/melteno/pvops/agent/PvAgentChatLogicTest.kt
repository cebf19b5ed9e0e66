/*
 * Checks PvAgentChatLogic's thread signature and its closing of dead pending replies, plus
 * ChatHistoryLogic.listMark's spinner, on JSONObject messages with a fixed clock.
 */
package com.melteno.pvops.agent

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class PvAgentChatLogicTest {
    /**
     * A fixed millisecond clock keeps every message age in these tests exact.
     */
    private val now = 1_700_000_000_000L

    private fun msg(id: String, role: String, content: String, pending: Boolean = false, at: Long = now) =
        JSONObject().put("id", id).put("role", role).put("content", content).put("pending", pending).put("created_at", at)

    @Test
    fun threadSignatureFollowsContentAndPendingState() {
        val a = listOf(msg("1", "user", "查一下电站"), msg("2", "assistant", "好的", pending = true))
        val same = a.map { JSONObject(it.toString()) }
        // Deep copies give the same signature; flipping pending or changing the content must
        // change it.
        assertEquals(PvAgentChatLogic.threadSig(a), PvAgentChatLogic.threadSig(same))
        same[1].put("pending", false)
        assertNotEquals(PvAgentChatLogic.threadSig(a), PvAgentChatLogic.threadSig(same))
        same[1].put("pending", true).put("content", "好的！")
        assertNotEquals(PvAgentChatLogic.threadSig(a), PvAgentChatLogic.threadSig(same))
    }

    @Test
    fun closeDeadPendingEndsOnlyStaleReplies() {
        // An assistant reply pending for 31 minutes counts as dead and gets the retry text in
        // place of its empty content.
        val stale = msg("r1", "assistant", "", pending = true, at = now - 31 * 60_000L)
        // created_at here is in seconds, 40 minutes ago, so closing must handle both time units;
        // its partial content is kept.
        val staleSeconds = msg("r2", "assistant", "半句", pending = true, at = (now - 40 * 60_000L) / 1000)
        val fresh = msg("r3", "assistant", "", pending = true, at = now - 60_000L)
        // A user message pending for an hour is left alone, because only assistant replies are
        // closed.
        val userWait = msg("u1", "user", "问", pending = true, at = now - 60 * 60_000L)
        val closed = PvAgentChatLogic.closeDeadPending(listOf(stale, staleSeconds, fresh, userWait), now)

        assertFalse(closed[0].optBoolean("pending"))
        assertEquals("刚才这句没答上，再说一次。", closed[0].optString("content"))
        assertEquals("半句", closed[1].optString("content"))
        assertFalse(closed[1].optBoolean("pending"))
        // Entries that are not closed come back as the same instances, not as copies.
        assertSame(fresh, closed[2])
        assertSame(userWait, closed[3])
        // The input objects are left as they were.
        assertTrue(stale.optBoolean("pending"))

        // The history list shows a spinner only while a live reply is still pending.
        assertEquals("spin", ChatHistoryLogic.listMark(listOf(fresh), false, now))
        // The stale input is still marked pending, yet listMark shows no spinner for it at this
        // time, because its age already marks it dead.
        assertEquals("", ChatHistoryLogic.listMark(listOf(stale), false, now))
    }
}
