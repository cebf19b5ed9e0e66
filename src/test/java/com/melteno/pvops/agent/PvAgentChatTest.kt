package com.melteno.pvops.agent

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class PvAgentChatTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    private fun msg(id: String, role: String, content: String, at: Long = System.currentTimeMillis()) =
        JSONObject().put("id", id).put("role", role).put("content", content).put("created_at", at)

    private fun waitFor(done: () -> Boolean) {
        val end = System.nanoTime() + 5_000_000_000
        while (!done() && System.nanoTime() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    }

    private fun open(): PvAgentFragment {
        val act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val f = PvAgentFragment()
        act.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
        return f
    }

    @After
    fun stop() = StandInServer.stop()

    @Test
    fun placeholderFiltersTakeOnlyLocalPendingAndTheStuckReply() {
        val pending = msg("local-pending-1", "user", "a")
        val sent = msg("msg-1", "user", "a")
        val noId = JSONObject().put("role", "user")
        assertTrue(PendingSendFilter(pending) && ApplyLocalPendingFilter(pending) && DeliverLocalPendingFilter(pending))
        assertFalse(PendingSendFilter(sent) || PendingSendFilter(noId))
        val stuck = RecoverStuckReplyFilter("msg-9")
        assertTrue(stuck(msg("msg-9", "assistant", "")) && stuck(pending))
        assertFalse(stuck(msg("msg-8", "assistant", "")))
    }

    @Test
    fun persistedSessionRestoresWithoutUnsentAndWithDeadRepliesClosed() {
        val hourAgoSec = System.currentTimeMillis() / 1000 - 3600
        ChatHistoryStore.saveCurrent(ctx, "chat-r", listOf(
            msg("msg-1", "user", "查一下光伏电站", hourAgoSec),
            msg("msg-2", "assistant", "", hourAgoSec).put("pending", true),
            msg("local-pending-5", "user", "没发出去的"),
        ), syncRemote = false)
        // An older snapshot that arrives late does not overwrite a newer one (tickets are nanoTime).
        val t = System.nanoTime()
        ChatHistoryStore.saveCurrent(ctx, "chat-old", listOf(msg("m", "user", "新")), false, ticket = t + 5)
        ChatHistoryStore.saveCurrent(ctx, "chat-old", listOf(msg("m", "user", "旧")), false, ticket = t + 3)
        assertEquals("新", ChatHistoryLogic.get(ChatHistoryStore.load(ctx), "chat-old")!!.messages[0].optString("content"))
        ChatHistoryStore.saveCurrent(ctx, "chat-r", ChatHistoryLogic.get(ChatHistoryStore.load(ctx), "chat-r")!!.messages + msg("msg-0", "user", "再"), false)

        val f = open()
        assertEquals("chat-r", f.sessionId)
        assertEquals(listOf("msg-1", "msg-2", "msg-0"), f.messages.map { it.optString("id") })
        assertFalse(f.messages[1].optBoolean("pending"))
        assertEquals("刚才这句没答上，再说一次。", f.messages[1].optString("content"))
        assertEquals(3, f.adapter.itemCount)
        assertEquals(View.GONE, f.requireView().findViewById<View>(R.id.welcomeCard).visibility)

        // What the chat shows now is written back for the next start.
        f.messages.add(msg("msg-3", "assistant", "好的"))
        f.persistSession()
        // The write runs on its own thread; a read during it may see no session yet.
        val saved = { ChatHistoryLogic.get(ChatHistoryStore.load(ctx), "chat-r")?.messages.orEmpty().map { it.optString("id") } }
        waitFor { saved().lastOrNull() == "msg-3" }
        assertEquals(listOf("msg-1", "msg-2", "msg-0", "msg-3"), saved())
    }

    @Test
    fun mainActivityChatTabOpensOnTheSavedChat() {
        Prefs.setBindPhone(ctx, "13800138000")
        Prefs.setPairPin(ctx, "246810")
        ChatHistoryStore.saveCurrent(ctx, "chat-m", listOf(msg("msg-1", "user", "今天的工单")), syncRemote = false)
        val act = Robolectric.buildActivity(MainActivity::class.java,
            android.content.Intent(ctx, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, MainActivity.TAB_HERMES)).setup().get()
        waitFor { act.supportFragmentManager.fragments.any { it is PvAgentFragment && it.view != null } }
        val f = act.supportFragmentManager.fragments.filterIsInstance<PvAgentFragment>().single()
        assertEquals("chat-m", f.shownChatId())
        assertEquals(1, f.adapter.itemCount)
        assertEquals("新对话", f.requireView().findViewById<TextView>(R.id.chatTitle).text.toString())
    }

    @Test
    fun sentMessageGetsTheAgentsReplyFromTheStandIn() {
        val port = StandInServer.start(0, null)
        val base = "http://127.0.0.1:$port"
        Prefs.saveConnectionUrls(ctx, base, "$base/agent", "standin-agent-token")
        Prefs.savePairing(ctx, "127.0.0.1", PairInfo("127.0.0.1", base, "$base/agent", "standin-agent-token", lanBackendUrl = base, publicBackendUrl = base))
        ChatHistoryStore.saveCurrent(ctx, "chat-s", emptyList(), syncRemote = true)

        val f = open()
        f.sendFollowUp("青山电站的工单")
        waitFor { !f.posting }
        val reply = f.messages.last()
        assertEquals("assistant", reply.optString("role"))
        assertTrue(reply.optString("content"), reply.optString("content").contains("青山电站的工单"))
        assertEquals(listOf("user", "assistant"), f.messages.map { it.optString("role") })
        // The reply is on screen, and the chat is kept under the stand-in's chat.
        val list = f.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.chatList)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val shown = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.content).text.toString() }
        assertTrue(shown.toString(), shown.any { it.contains("青山电站的工单") && it != "青山电站的工单" })
        waitFor { ChatHistoryLogic.get(ChatHistoryStore.load(ctx), "chat-s")?.messages?.size == 2 }
        assertEquals(2, ChatHistoryLogic.get(ChatHistoryStore.load(ctx), "chat-s")!!.messages.size)
    }
}
