/*
 * Exercises PvAgentFragment and the chat storage around it under Robolectric, covering restore on
 * open, sending and live polling, stop, edit and withdraw, resend, new chats and the history
 * drawer, find, shortcuts, template editing, reply files, voice and image, and finished-chat
 * badges. Tests seed sessions with ChatHistoryStore.saveCurrent without remote sync, and most pair
 * with StandInServer before opening the fragment in a bare FragmentActivity or in MainActivity.
 * They then drive views by id and wait on the main looper, whose clock also drives the live poll.
 * After each test, stop() shuts the server and clears static state so nothing leaks into the next
 * test.
 */
package com.melteno.pvops.agent

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class PvAgentChatTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * created_at defaults to the current time in milliseconds; some tests pass seconds to cover
     * that unit too.
     */
    private fun msg(id: String, role: String, content: String, at: Long = System.currentTimeMillis()) =
        JSONObject().put("id", id).put("role", role).put("content", content).put("created_at", at)

    /**
     * Unlike its twin in the tool tests, this one never fails on timeout; callers check the
     * outcome afterwards.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.nanoTime() + 5_000_000_000
        while (!done() && System.nanoTime() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    }

    private fun open(): PvAgentFragment {
        val act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val f = PvAgentFragment()
        // commitNow builds the view at once, so the saved session is already loaded when open
        // returns.
        act.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
        return f
    }

    @After
    fun stop() {
        StandInServer.stop()
        // FileProvider keeps the first test's cache folder for good; later tests have folders of their own.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        // MainActivity's start remembers the account's features and login probes; the next class starts from none.
        FeatureCatalog.openFlags = null
        FeatureCatalog.openPlatforms = null
        // Clears the remembered login probes together with the feature caches above.
        LoginCollectGuard.remember(null)
    }

    @Test
    fun placeholderFiltersTakeOnlyLocalPendingAndTheStuckReply() {
        val pending = msg("local-pending-1", "user", "a")
        val sent = msg("msg-1", "user", "a")
        val noId = JSONObject().put("role", "user")
        // Ids starting with local-pending- mark messages not yet sent; a server id or a missing id
        // is not treated as pending.
        assertTrue(PendingSendFilter(pending) && ApplyLocalPendingFilter(pending) && DeliverLocalPendingFilter(pending))
        assertFalse(PendingSendFilter(sent) || PendingSendFilter(noId))
        val stuck = RecoverStuckReplyFilter("msg-9")
        // The stuck-reply filter matches the given reply id and also any local pending message.
        assertTrue(stuck(msg("msg-9", "assistant", "")) && stuck(pending))
        assertFalse(stuck(msg("msg-8", "assistant", "")))
    }

    @Test
    fun persistedSessionRestoresWithoutUnsentAndWithDeadRepliesClosed() {
        // Seconds, an hour old, so the pending reply below counts as dead when the chat is
        // restored.
        val hourAgoSec = System.currentTimeMillis() / 1000 - 3600
        ChatHistoryStore.saveCurrent(ctx, "chat-r", listOf(
            msg("msg-1", "user", "查一下光伏电站", hourAgoSec),
            msg("msg-2", "assistant", "", hourAgoSec).put("pending", true),
            msg("local-pending-5", "user", "没发出去的"),
        ), syncRemote = false)
        // An older snapshot that arrives late does not overwrite a newer one (tickets are nanoTime).
        val t = System.nanoTime()
        ChatHistoryStore.saveCurrent(ctx, "chat-old", listOf(msg("m", "user", "新")), false, ticket = t + 5)
        // Written second but with the lower ticket, so the stored content stays 新 from the earlier
        // write.
        ChatHistoryStore.saveCurrent(ctx, "chat-old", listOf(msg("m", "user", "旧")), false, ticket = t + 3)
        assertEquals("新", ChatHistoryLogic.get(ChatHistoryStore.load(ctx), "chat-old")!!.messages[0].optString("content"))
        // Reloads what was stored and appends msg-0, so the fragment opens on a session ending in
        // msg-0.
        ChatHistoryStore.saveCurrent(ctx, "chat-r", ChatHistoryLogic.get(ChatHistoryStore.load(ctx), "chat-r")!!.messages + msg("msg-0", "user", "再"), false)

        val f = open()
        assertEquals("chat-r", f.sessionId)
        assertEquals(listOf("msg-1", "msg-2", "msg-0"), f.messages.map { it.optString("id") })
        // The hour-old pending reply is closed on open and given the retry text.
        assertFalse(f.messages[1].optBoolean("pending"))
        assertEquals("刚才这句没答上，再说一次。", f.messages[1].optString("content"))
        assertEquals(3, f.adapter.itemCount)
        // The welcome card is hidden whenever the chat has messages.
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
        // MainActivity is started with a bound phone and a pair PIN already set in Prefs.
        Prefs.setBindPhone(ctx, "13800138000")
        Prefs.setPairPin(ctx, "246810")
        ChatHistoryStore.saveCurrent(ctx, "chat-m", listOf(msg("msg-1", "user", "今天的工单")), syncRemote = false)
        val act = Robolectric.buildActivity(MainActivity::class.java,
            android.content.Intent(ctx, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, MainActivity.TAB_HERMES)).setup().get()
        // The chat fragment is added after setup, when the tab is shown, so the test waits for its
        // view.
        waitFor { act.supportFragmentManager.fragments.any { it is PvAgentFragment && it.view != null } }
        val f = act.supportFragmentManager.fragments.filterIsInstance<PvAgentFragment>().single()
        assertEquals("chat-m", f.shownChatId())
        assertEquals(1, f.adapter.itemCount)
        // A session with messages but no title is still shown as 新对话.
        assertEquals("新对话", f.requireView().findViewById<TextView>(R.id.chatTitle).text.toString())
    }

    @Test
    fun sentMessageRunsLiveThenGetsTheAgentsReplyFromTheStandIn() {
        val f = chat("chat-s")
        f.sendFollowUp("青山电站的工单")
        // posting turns false once the send request is done; the reply is still pending at that
        // point.
        waitFor { !f.posting }
        // While the computer works the think bar shows its progress; the live poll brings the answer.
        val bar = f.requireView().findViewById<TextView>(R.id.thinkBar)
        assertTrue(bar.text.toString(), bar.visibility == View.VISIBLE && bar.text.contains("正在查工作区资料"))
        // Advances the main clock by 1.6 s so the scheduled live poll fires and fetches the reply.
        live()
        waitFor { !f.messages.last().optBoolean("pending") }
        assertEquals(View.GONE, bar.visibility)
        val reply = f.messages.last()
        assertEquals("assistant", reply.optString("role"))
        assertTrue(reply.optString("content"), reply.optString("content").contains("青山电站的工单"))
        assertEquals(listOf("user", "assistant"), f.messages.map { it.optString("role") })
        // The reply is on screen, and the chat is kept under the stand-in's chat.
        val shown = rows(f).map { it.findViewById<TextView>(R.id.content).text.toString() }
        // Looks for a bubble that contains the question but is not just the question, which can
        // only be the reply.
        assertTrue(shown.toString(), shown.any { it.contains("青山电站的工单") && it != "青山电站的工单" })
        // The stored copy is checked only once it holds the finished reply, and it must have
        // exactly two messages.
        waitFor { ChatHistoryLogic.get(ChatHistoryStore.load(ctx), "chat-s")?.messages?.lastOrNull()?.optBoolean("pending") == false }
        assertEquals(2, ChatHistoryLogic.get(ChatHistoryStore.load(ctx), "chat-s")!!.messages.size)
    }

    @Test
    fun stopTappedWhileSendingPausesTheReplyOnArrival() {
        val f = chat("chat-p")
        val v = f.requireView()
        v.findViewById<EditText>(R.id.input).setText("青山电站的工单")
        v.findViewById<View>(R.id.send).performClick()
        // Sending turns the send button into stop.
        assertEquals("停止", v.findViewById<View>(R.id.send).contentDescription)
        // A second press while sending acts as stop: the toast promises to stop on arrival, and
        // the reply is then replaced with the stop text.
        v.findViewById<View>(R.id.send).performClick()
        assertEquals("回答一到就停下", ShadowToast.getTextOfLatestToast())
        waitFor { f.messages.lastOrNull()?.optString("content") == "已按你的要求停下。" }
        assertEquals("已暂停", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, v.findViewById<View>(R.id.thinkBar).visibility)
    }

    @Test
    fun sentMessageIsRevisedThenWithdrawnFromItsSheet() {
        val f = chat("chat-e")
        f.sendFollowUp("青山电站")
        waitFor { !f.posting }
        sheetOf(f, "青山电站")
        // Sheet items are reached by position: index 2 edits a sent message and index 3 withdraws
        // it.
        shadowOf(latestDialog()).clickOnItem(2) // 修改
        val edit = latestDialog()
        (shadowOf(edit).view as EditText).setText("阳光电站")
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { f.messages.firstOrNull()?.optString("content") == "阳光电站" }
        // After the edit the reply is asked for again and echoes the new wording.
        assertTrue(f.messages[1].optString("content"), f.messages[1].optString("content").contains("阳光电站"))

        sheetOf(f, "阳光电站")
        shadowOf(latestDialog()).clickOnItem(3) // 撤回
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { f.messages.isEmpty() }
        // Withdrawing removes both the message and its reply, so the empty chat shows the welcome
        // card again.
        assertEquals(View.VISIBLE, f.requireView().findViewById<View>(R.id.welcomeCard).visibility)
    }

    @Test
    fun failedMessageResendsWithItsFileAndAnotherStaysWhileThatSendPosts() {
        standIn()
        // The attachment keeps a local file Uri, so a resend can upload the file again from the
        // phone.
        val table = JSONObject().put("name", "电站.csv").put("local_uri", file("电站.csv", "电站,容量\n青山,5MW").toString()).put("kind", "file")
        ChatHistoryStore.saveCurrent(ctx, "chat-r", listOf(
            msg("err-1", "user", "整理这张表").put("failed", true).put("attachments", org.json.JSONArray().put(table)),
            msg("err-2", "user", "青山电站").put("failed", true),
        ), syncRemote = false)
        val f = open()
        // Failed user bubbles show this suffix after their text, so the bubbles are found by the
        // combined string.
        val unsent = "\n（没发出去，长按可重发）"
        sheetOf(f, "整理这张表$unsent")
        shadowOf(latestDialog()).clickOnItem(2) // 重发
        sheetOf(f, "青山电站$unsent")
        // While the first resend is still posting, a second resend is refused with a toast and
        // err-2 stays in the chat.
        shadowOf(latestDialog()).clickOnItem(2)
        assertEquals("上一条还在发送", ShadowToast.getTextOfLatestToast())
        assertTrue(f.messages.any { it.optString("id") == "err-2" })
        waitFor { !f.posting }
        // single() proves the resent message replaced its failed copy instead of being added a
        // second time.
        val sent = f.messages.single { it.optString("content") == "整理这张表" }
        assertFalse(sent.optBoolean("failed"))
        assertEquals("电站.csv", sent.getJSONArray("attachments").getJSONObject(0).optString("name"))
    }

    @Test
    fun newChatThenHistoryDrawerSearchesAndOpensTheOldChat() {
        val f = chat("chat-a")
        val v = f.requireView()
        f.sendFollowUp("青山电站的工单")
        v.findViewById<View>(R.id.btnNewChat).performClick()
        // A new chat is refused while a send is in flight.
        assertEquals("正在发送，稍后再开新对话", ShadowToast.getTextOfLatestToast())
        waitFor { !f.posting }
        v.findViewById<View>(R.id.btnNewChat).performClick()
        waitFor { f.sessionId.isNotBlank() && f.sessionId != "chat-a" }
        assertEquals(0, f.adapter.itemCount)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.welcomeCard).visibility)
        // The chat that was left is written to history with both its question and its reply.
        waitFor { ChatHistoryLogic.get(ChatHistoryStore.load(ctx), "chat-a")?.messages?.size == 2 }

        v.findViewById<View>(R.id.btnHistory).performClick()
        v.findViewById<EditText>(R.id.historySearch).setText("青山")
        val list = v.findViewById<ViewGroup>(R.id.historyList)
        // Reading starts at child 1, so the list's first child is not counted as a result row.
        val titles = (1 until list.childCount).map { textViews(list.getChildAt(it)).first().text.toString() }
        assertEquals(listOf("青山电站的工单"), titles)
        list.getChildAt(1).performClick()
        waitFor { f.sessionId == "chat-a" && f.messages.size == 2 }
        assertEquals("青山电站的工单", f.messages[0].optString("content"))
    }

    @Test
    fun findInChatListsFilesAndJumpsToMatches() {
        ChatHistoryStore.saveCurrent(ctx, "chat-f", listOf(
            msg("msg-1", "user", "青山电站的巡检报告").put("attachments", org.json.JSONArray().put(JSONObject().put("name", "巡检.pdf").put("url", "/x/巡检.pdf"))),
            msg("msg-2", "assistant", "收到，已归档"),
        ), syncRemote = false)
        val v = open().requireView()
        v.findViewById<View>(R.id.btnFind).performClick()
        val results = v.findViewById<ViewGroup>(R.id.findResults)
        // With no words the panel lists the chat's files.
        assertTrue(textViews(results).any { it.text.toString() == "巡检.pdf" })
        val query = v.findViewById<EditText>(R.id.findQuery)
        query.setText("风电")
        v.findViewById<View>(R.id.findSearchGo).performClick()
        // A search with no match leaves a single non-blank line.
        assertEquals(listOf("没有找到"), textViews(results).map { it.text.toString() }.filter { it.isNotBlank() })
        query.setText("归档")
        v.findViewById<View>(R.id.findSearchGo).performClick()
        assertEquals(1, results.childCount)
        assertTrue(textViews(results).any { it.text.toString() == "收到，已归档" })
        results.getChildAt(0).performClick()
        // Tapping a match closes the find panel.
        assertEquals(View.GONE, v.findViewById<View>(R.id.findPanel).visibility)
    }

    @Test
    fun permitModeRowIsHiddenAndItsHandlerKeepsTheModeOnTheComputer() = runBlocking {
        standIn()
        // PhoneChat.SHOW_PERMIT is off in this build: the row stays hidden; its handlers still work.
        assertEquals(View.GONE, open().requireView().findViewById<View>(R.id.permitRow).visibility)
        // A mode the phone does not know (the computer's "key_steps") is not taken up.
        assertFalse(AgentPermit.known(agentPermit(ctx).optString("mode")))
        // optBoolean with a default of true passes when the reply has no ok field at all.
        assertTrue(setAgentPermit(ctx, "step").optBoolean("ok", true))
        assertEquals("step", agentPermit(ctx).optString("mode"))
        assertTrue(AgentPermit.known(agentPermit(ctx).optString("mode")))
    }

    @Test
    fun shortcutsOpenToolsAndGiveWayToTypingAndPendingFiles() {
        val f = open()
        val v = f.requireView()
        val strip = v.findViewById<View>(R.id.shortcutStrip)
        assertEquals(View.VISIBLE, strip.visibility)
        val bank = ctx.getString(R.string.tool_bank_lookup)
        textViews(v.findViewById(R.id.shortcutRow)).first { it.text.toString() == bank }.performClick()
        val go = shadowOf(f.requireActivity()).nextStartedActivity
        // The shortcut starts the same component the router gives for the bank path.
        assertEquals(NativeFeatureRouter.intentFor(ctx, "/agent/tools/bank")!!.component, go.component)
        // A picked file replaces the shortcuts with its chip; tapping the chip drops it again.
        pick(f, R.id.btnPickFile, file("表.csv", "a,b"))
        assertEquals(View.GONE, strip.visibility)
        val pending = v.findViewById<ViewGroup>(R.id.pendingRow)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.pendingStrip).visibility)
        textViews(pending).single { it.text.contains("表.csv") }.performClick()
        // Dropping the only chip empties the pending row and brings the shortcuts back.
        assertEquals(0, pending.childCount)
        assertEquals(View.VISIBLE, strip.visibility)
        v.findViewById<EditText>(R.id.input).setText("查")
        // Any typed text hides the shortcuts again.
        assertEquals(View.GONE, strip.visibility)
    }

    @Test
    fun templateEditModeNamesTheTemplateAndTellsTheComputer() {
        val f = chat("chat-t")
        val v = f.requireView()
        v.findViewById<View>(R.id.btnTplEdit).performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // Reads the picker's entries from its list adapter; entry 0 is always the create entry, so
        // entry 1 is the first existing template.
        val items = (0 until latestDialog().listView.adapter.count).map { latestDialog().listView.adapter.getItem(it).toString() }
        assertEquals("+ 新建模板", items[0])
        shadowOf(latestDialog()).clickOnItem(1)
        // The template's label is the entry text before the full-width bracket.
        val label = items[1].substringBefore("（")
        assertEquals("模板编辑：$label", v.findViewById<TextView>(R.id.tplEditTitle).text.toString())
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.btnTplExit).visibility)
        waitFor { !f.posting }
        // Picking a template sends an edit request that names it as the first message.
        assertTrue(f.messages.first().optString("content"), f.messages.first().optString("content").startsWith("编辑模板：$label"))
        v.findViewById<View>(R.id.btnTplExit).performClick()
        assertEquals("", v.findViewById<TextView>(R.id.tplEditTitle).text.toString())
        assertEquals(View.GONE, v.findViewById<View>(R.id.btnTplExit).visibility)
    }

    @Test
    fun replyFileAndTableAreSavedSharedAndPreviewed() {
        val f = chat("chat-x")
        val v = f.requireView()
        pick(f, R.id.btnPickFile, file("电站.csv", "电站,容量\n青山,5MW\n阳光,3MW"))
        v.findViewById<EditText>(R.id.input).setText("整理这张表")
        v.findViewById<View>(R.id.send).performClick()
        waitFor { !f.posting }
        live()
        // sheetPreview fills in once the reply's table has been read, which is the cue to check
        // the reply row.
        waitFor { f.sheetPreview.isNotEmpty() }
        val reply = rows(f).last()
        val texts = textViews(reply).map { it.text.toString() }
        // The reply carries exactly one generated .txt file, named with the 回复- prefix.
        val made = texts.single { it.startsWith("回复-") && it.endsWith(".txt") }
        assertTrue(texts.toString(), texts.any { it.contains("青山") })
        val act = shadowOf(f.requireActivity())
        textViews(reply).first { it.text == "保存" }.performClick()
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("已保存到手机") }
        // The save toast ends with the generated file's name.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(made))
        textViews(reply).first { it.text == "分享表格" }.performClick()
        assertEquals(Intent.ACTION_CHOOSER, act.nextStartedActivity.action)
        (textViews(reply).first { it.text == made }.parent as View).performClick()
        val seen = ArrayList<Intent>()
        val peek = { seen.any { it.component?.className == FilePeekActivity::class.java.name } }
        // Each round drains every intent started so far, since other activities may be started
        // before the preview one.
        waitFor { generateSequence { act.nextStartedActivity }.forEach { seen += it }; peek() }
        assertTrue(seen.toString(), peek())
    }

    @Test
    fun voiceAndImageSentFromThePhonePlayAndPreviewFromTheComputer() {
        val f = chat("chat-v")
        val voice = file("clip.m4a", "voice-bytes")
        val image = Uri.fromFile(File(ctx.cacheDir, "pic.png").apply { writeBytes(android.util.Base64.decode(PNG, 0)) })
        pick(f, R.id.btnPickImage, image)
        pick(f, R.id.btnPickFile, voice)
        f.requireView().findViewById<EditText>(R.id.input).setText("看看")
        f.requireView().findViewById<View>(R.id.send).performClick()
        waitFor { !f.posting }
        // The picked files are gone from the phone: both come back from the computer.
        File(voice.path!!).delete(); File(image.path!!).delete()
        var played: ShadowMediaPlayer? = null
        // The listener captures the shadow of whatever player the app creates, so its state can be
        // checked.
        ShadowMediaPlayer.setCreateListener { _, shadow -> played = shadow }
        // Robolectric's player can only prepare a data source that has media info registered for
        // it; the path is where the downloaded clip is expected, with a 1000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(ctx.cacheDir, "voice-clip.m4a").path), ShadowMediaPlayer.MediaInfo(1000, 0))
        val mine = rows(f).first()
        textViews(mine).single { it.text.contains("语音 clip.m4a") }.performClick()
        waitFor { played?.state == ShadowMediaPlayer.State.STARTED }
        // The clip was downloaded from the computer with its original bytes, since the picked file
        // had been deleted.
        assertEquals("voice-bytes", File(ctx.cacheDir, "voice-clip.m4a").readText())
        images(mine.findViewById(R.id.attachments)).single().performClick()
        val shown = shadowOf(latestDialog()).view as ImageView
        // The preview image loads asynchronously, so the drawable is waited for rather than
        // checked at once.
        waitFor { shown.drawable != null }
    }

    @Test
    fun formatAiPathLandsOnTheChatTab() {
        // The format-AI step calls (upload, chat, confirm, export) have no caller in the app; its paths open the chat.
        assertEquals("pvagent", NativeFeatureRouter.intentFor(ctx, "/agent/tools/format-ai")!!.getStringExtra("pv_tab"))
    }

    @Test
    fun otherChatFinishingLightsTheHistoryAndTabBadges() {
        pairWithStandIn(ctx)
        Prefs.setPairPin(ctx, "246810")
        ChatHistoryStore.saveCurrent(ctx, "chat-b", emptyList(), syncRemote = false)
        val act = Robolectric.buildActivity(MainActivity::class.java,
            Intent(ctx, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, MainActivity.TAB_PVAGENT)).setup().get()
        waitFor { act.supportFragmentManager.fragments.any { it is PvAgentFragment && it.view != null } }
        val f = act.supportFragmentManager.fragments.filterIsInstance<PvAgentFragment>().single()
        f.sendFollowUp("青山电站的工单")
        waitFor { !f.posting }
        // Leave the chat while its reply still runs; the main screen watches it in the background.
        f.requireView().findViewById<View>(R.id.btnNewChat).performClick()
        waitFor { f.sessionId.isNotBlank() && f.sessionId != "chat-b" }
        // Continues only once the stored chat-b is in the state ChatDoneNotice treats as waiting
        // on a reply.
        waitFor { ChatDoneNotice.waiting(ChatHistoryLogic.get(ChatHistoryStore.load(ctx), "chat-b")?.messages.orEmpty()) }
        // Two looks three seconds apart that see the same finished reply light the badge.
        repeat(3) {
            // Each round moves the main clock on by three seconds for the background checks, then
            // drains for a second of real time so their server calls can return.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            val end = System.nanoTime() + 1_000_000_000
            while (System.nanoTime() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        }
        assertTrue(ChatDoneNotice.has(ctx, "chat-b"))
        val badge = f.requireView().findViewById<TextView>(R.id.historyBadge)
        // Comparing a pair reports both the visibility and the count in a single failure message.
        assertEquals(View.VISIBLE to "1", badge.visibility to badge.text.toString())
        val nav = act.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav)
        nav.selectedItemId = R.id.nav_tools
        shadowOf(Looper.getMainLooper()).idle()
        // After switching to the tools tab, the chat tab's bottom-nav badge counts the one
        // finished chat.
        assertEquals(1, nav.getBadge(R.id.nav_pvagent)!!.number)
    }

    /** A fresh chat against the stand-in: not yet kept on the computer, so opening it reads nothing back. */
    private fun chat(id: String): PvAgentFragment {
        standIn()
        // The empty session is saved without remote sync, so open() shows it at once.
        ChatHistoryStore.saveCurrent(ctx, id, emptyList(), syncRemote = false)
        return open()
    }

    private fun standIn() = pairWithStandIn(ctx)

    /** Lets the live poll that waits on the main clock run. */
    private fun live() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600)) }

    private fun rows(f: PvAgentFragment): List<View> {
        val list = f.requireView().findViewById<RecyclerView>(R.id.chatList)
        // The RecyclerView makes no row views until it has been measured and laid out; a fixed
        // 1080 by 4000 box gives room for these short chats.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Long-presses the bubble that shows [text]: its message sheet opens. */
    private fun sheetOf(f: PvAgentFragment, text: String) =
        rows(f).first { it.findViewById<TextView>(R.id.content).text.toString() == text }.findViewById<View>(R.id.bubble).performLongClick()

    /**
     * Fails with a NullPointerException if no alert dialog has been shown yet.
     */
    private fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()!!

    private fun file(name: String, text: String): Uri = Uri.fromFile(File(ctx.cacheDir, name).apply { writeText(text) })

    private fun pick(f: PvAgentFragment, button: Int, uri: Uri) {
        f.requireView().findViewById<View>(button).performClick()
        val act = shadowOf(f.requireActivity())
        // Delivers a single picked Uri as the picker result for the request the button started.
        act.receiveResult(act.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun textViews(v: View): List<TextView> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { textViews(v.getChildAt(it)) }
        is TextView -> listOf(v)
        else -> emptyList()
    }

    private fun images(v: View): List<ImageView> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { images(v.getChildAt(it)) }
        is ImageView -> listOf(v)
        else -> emptyList()
    }

    private companion object {
        /** A 1×1 PNG. */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
    }
}
