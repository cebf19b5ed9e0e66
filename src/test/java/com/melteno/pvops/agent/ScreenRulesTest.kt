/*
 * Exercises the decision helpers behind several screens without building any UI: login alert
 * timing in LoginAlertLogic, work order detail lines in WoCopy, the notice centre's unread line
 * built from NoticeCenterLogic and NotificationInbox, and search load tracking in SearchLoads and
 * SearchBoardCopy. Times go in as plain numbers, minutes of the day or milliseconds. SearchLoads
 * reads its clock from a lambda over a local variable, so the search test steps time by assigning
 * to that variable. Only the notice test touches Android storage, through the Robolectric
 * application.
 */
package com.melteno.pvops.agent

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// The rules the login-remind, notice-centre and search screens rest on.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class ScreenRulesTest {

    @Test
    fun loginAlertDecidesDailyOnceAndOfflineAfterTheGap() {
        // Fixes the second argument to true, the daily time to 16 * 60 = 960 minutes and the fifth
        // argument to true. Only the current minute, whether today's reminder went, the offline
        // names, the last alert time, the current time and the repeat gap vary.
        fun decide(now: Int, reminded: Boolean, names: List<String>, last: Long, nowMs: Long, repeat: Long = LoginAlertLogic.REPEAT_MS) =
            LoginAlertLogic.decide(now, true, 16 * 60, reminded, true, names, last, nowMs, repeat)
        // 15 * 60 + 59 = 959 is one minute short of 960, so there is no daily reminder yet.
        assertFalse(decide(15 * 60 + 59, false, emptyList(), 0, 0).daily)
        // Exactly 960 triggers it, so the boundary is inclusive.
        assertTrue(decide(16 * 60, false, emptyList(), 0, 0).daily)
        // Past the time but already reminded today, so there is no second daily reminder.
        assertFalse(decide(20 * 60, true, emptyList(), 0, 0).daily)
        // First offline alert goes at once; the next waits out the gap; a gap under a minute means 15.
        assertTrue(decide(0, true, listOf("光伏生活"), 0, 1_000).offline)
        // Last alert at 1,000,000 ms and now 1,800,000 ms: 800,000 ms have passed, which is still
        // inside the default REPEAT_MS gap, so nothing is sent.
        assertFalse(decide(0, true, listOf("光伏生活"), 1_000_000, 1_800_000).offline)
        // 900,000 ms (15 minutes) after the last alert, the alert goes again.
        assertTrue(decide(0, true, listOf("光伏生活"), 1_000_000, 1_900_000).offline)
        // A 30,000 ms gap is under a minute and counts as 15 minutes, so 800,000 ms is still too
        // soon.
        assertFalse(decide(0, true, listOf("光伏生活"), 1_000_000, 1_800_000, repeat = 30_000).offline)
        // With no platform offline there is nothing to alert, even on the first check.
        assertFalse(decide(0, true, emptyList(), 0, 1_000).offline)
        // Lists are matched by position: index 0 (true, true) and index 2 (false, false) drop out,
        // and index 1 (true, false) is kept. Its name comes back with the leading space trimmed.
        assertEquals(listOf("光伏生活"), LoginAlertLogic.loggedOutNames(true, listOf(true, true, false),
            listOf(true, false, false), listOf("华夏惠租", " 光伏生活", "电力小维")))
        // A false first argument gives an empty list, even though the single platform's flags
        // (true, false) would otherwise qualify.
        assertTrue(LoginAlertLogic.loggedOutNames(false, listOf(true), listOf(false), listOf("x")).isEmpty())
    }

    @Test
    fun workOrderLinesKeepNumbersGivenAsTextDigitForDigit() {
        // The id card and phone are given as strings, not numbers, and the fine as the double
        // 50.0.
        val row = JSONObject().put("id_card", "330481199001011234").put("phone", "057187654321").put("fine_yuan", 50.0)
        // The digits must come back unchanged, including the leading zero, and the fine as 50 with
        // no decimal part. The filter keeps the three lines of interest in the order detailLines
        // returns them.
        assertEquals(listOf("联系方式 057187654321", "罚款 50 元", "身份证号码 330481199001011234"),
            WoCopy.detailLines(row.put("overdue", true)).filter { it.startsWith("联系") || it.startsWith("罚款") || it.startsWith("身份") })
    }

    @Test
    fun noticeReadStateCountsOnlyUnreadRowsNotYetOpened() {
        val ctx = RuntimeEnvironment.getApplication()
        // Two cached server notices: N-1 has no unread key and at_ms 3, and N-2 is explicitly
        // unread false with at_ms 2.
        val doc = NoticeCenterLogic.cacheDocument(JSONObject().put("items", JSONArray()
            .put(JSONObject().put("id", "N-1").put("title", "光伏生活未登录").put("at_ms", 3L))
            .put(JSONObject().put("id", "N-2").put("title", "已读过").put("unread", false).put("at_ms", 2L))))
        // A local inbox notice with id "7" and time 1 joins the feed beside the server rows.
        NotificationInbox.remember(ctx, NotificationLogic.Item("7", "本机通知", "正文", "notice", 1L))
        // The whole pipeline is rebuilt on each call, so read marks made between calls are seen.
        fun line() = NoticeCenterLogic.homeLine(
            NoticeCenterLogic.mergeFeed(NoticeCenterLogic.serverRows(NoticeCenterLogic.storedRows(doc)), NotificationInbox.list(ctx)),
            "系统通知与提醒", NotificationInbox.readIds(ctx))
        // N-1 and local item 7 count as unread and N-2 does not, giving 2. The title is N-1's, the
        // row carrying the higher at_ms.
        assertEquals("光伏生活未登录" to 2, line())
        NotificationInbox.markRead(ctx, listOf("N-1"))
        // With N-1 read, only item 7 is unread, so its title leads with a count of 1.
        assertEquals("本机通知" to 1, line())
        // The detail page marks the inbox copy under its prefixed id too.
        NotificationInbox.markRead(ctx, listOf("7", "inbox-7"))
        // With nothing unread the count drops to 0 and the title goes back to N-1's.
        assertEquals("光伏生活未登录" to 0, line())
    }

    @Test
    fun searchCountsDownItsBudgetAndKeepsCurvesAcrossARefresh() {
        // Captured by the clock lambda below, so assigning to now moves time for loads.
        var now = 0L
        val loads = SearchLoads { now }
        // One curve point nested as grains → day → points, carried on the card under extra.curves.
        val curves = JSONObject().put("grains", JSONObject().put("day", JSONObject().put("points", JSONArray().put(JSONObject().put("t", "12").put("v", 1.0)))))
        val card = JSONObject().put("id", "S1").put("extra", JSONObject().put("curves", curves))
        // A card that brings its own curves needs nothing fetched, so the plan is empty.
        assertEquals(emptySet<SearchLoads.Part>(), loads.plan(card))
        // While searching, 9 seconds left shows a countdown, and 0 left falls back to the plain
        // searching label.
        assertEquals("预计 9 秒", loads.line("S1", searching = true, etaLeft = 9).text)
        assertEquals("检索中", loads.line("S1", searching = true, etaLeft = 0).text)
        // Asked again: the kept curves go stale and are fetched afresh, even on a card that brings none.
        loads.refresh()
        val bare = JSONObject().put("id", "S1")
        assertEquals(setOf(SearchLoads.Part.CURVES), loads.plan(bare))
        assertTrue(SearchLoads.hasCurves(bare))
        now = 4_000
        // 4,000 ms after the plan, the line reports 4 seconds of curve loading.
        assertEquals("曲线加载中 4 秒", loads.line("S1", searching = false, etaLeft = 0).text)
        // A failed fetch keeps the old curves as done; a fresh one records how long it took.
        assertFalse(loads.curvesArrived("S1", null))
        assertEquals(SearchLoads.State.DONE, loads.state("S1", SearchLoads.Part.CURVES))
        // Started at 4,000 ms and arriving at 7,000 ms, so took reports 3 seconds.
        loads.curvesStarted("S1")
        now = 7_000
        assertTrue(loads.curvesArrived("S1", curves))
        assertEquals(3, loads.took("S1", SearchLoads.Part.CURVES))
        assertTrue(SearchBoardCopy.keepBoardOnFail(hadCards = true))
        assertEquals("搜索失败", SearchBoardCopy.failBanner(connected = true, sessionOffline = false))
        // A blocked value of need_resume_login counts as session offline, which switches the
        // banner text.
        assertEquals("会话离线", SearchBoardCopy.failBanner(true, SearchBoardCopy.sessionOffline(JSONObject().put("blocked", "need_resume_login"))))
    }
}
