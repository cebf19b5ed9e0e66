/*
 * Runs the workbench's alarm, human-order, workflow and automation-board screens against
 * StandInServer, and also checks the merge rule of the attention list. Each screen is reached the
 * way a user would reach it: fromCard hosts WorkbenchFragment, taps the card, accepts any login
 * prompt, and builds the started screen from its intent. Screens load asynchronously, so checks go
 * through waitFor, and click climbs from a label to the nearest view that takes clicks. Each test
 * pairs before and stops the server after. Some tests read server state back through ApiClient to
 * confirm what a screen saved.
 */
package com.melteno.pvops.agent

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Workbench jobs 6-9 (alarms, pending human orders, workflow monitor, automation boards), each opened from its
// workbench card and run against the stand-in, and the merge rule of the human-attention list.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class AutomationJobsTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun pair() {
        pairWithStandIn(ctx)
    }

    @After
    fun stop() = StandInServer.stop()

    /**
     * Does not descend into a GONE group, but still returns a GONE leaf, which views filters out
     * next.
     */
    private fun all(v: View): List<View> =
        if (v is ViewGroup && v.visibility != View.GONE) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)

    private fun Activity.views() = all(window.decorView).filter { it.visibility != View.GONE }
    /**
     * A substring match, so a label inside a longer line still counts.
     */
    private fun Activity.shows(s: String) = views().any { it is TextView && it.text.contains(s) }
    private val toast get() = ShadowToast.getTextOfLatestToast()

    /** Taps the text [label], or the nearest row holding it that takes taps. */
    private fun Activity.click(label: String) {
        var v: View? = views().first { it is TextView && it.text.toString() == label }
        // Labels often sit inside a clickable row, so the loop climbs parents; v!! fails the test
        // if nothing up the tree takes clicks.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    /**
     * Returns the most recently shown dialog, which may already be dismissed.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Presses a button of the dialog on screen: android.R.id.button1 is the positive one. */
    private fun press(button: Int) {
        // A dialog's show listener, which may put its own click on a button, runs through the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        dialog().findViewById<View>(button).performClick()
        // Idled again so what the click posts, such as a toast or the next dialog, is visible to
        // the next check.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private inline fun <reified A : Activity> opened(from: Activity): A {
        // Idled first so a start that was posted to the looper has happened before the shadow is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val next: Intent = shadowOf(from).nextStartedActivity
        assertEquals(A::class.java.name, next.component?.className)
        // setup runs create, start and resume, so the returned screen has already begun its first
        // load.
        return Robolectric.buildActivity(A::class.java, next).setup().get()
    }

    /** The screen a workbench card opens; a platform not logged in makes the card ask first. */
    private inline fun <reified A : Activity> fromCard(card: Int): A {
        val wb = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow attaches the fragment synchronously, so the card view exists before the tap.
        wb.supportFragmentManager.beginTransaction().add(android.R.id.content, WorkbenchFragment()).commitNow()
        wb.findViewById<View>(card).performClick()
        // Only a dialog that is showing gets pressed; a platform that is already logged in opens
        // the screen with no prompt.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { press(android.R.id.button1) }
        return opened(wb)
    }

    @Test
    fun alarmCardFiltersByPlatformSearchesTheNotesAndOpensTheAlarm() {
        // The stand-in stamps alarms to the minute: keep the note's id and the list's in the same minute.
        while (java.time.LocalTime.now().second >= 55) Thread.sleep(100)
        val first = runBlocking { ApiClient.getGenerationAlarms(ctx) }!!.getJSONArray("items").getJSONObject(0)
        // The note's id is built from the alarm's name, time, platform and detail, so a different
        // stamp would give a different id.
        val id = AlarmCache.itemId(first.getString("name"), first.getString("at"), first.getString("platform"), first.getString("detail"))
        runBlocking { saveAlarmNoteRequest(ctx, id, "待换逆变器") }
        val page = fromCard<AlarmListActivity>(R.id.cardAlarm)
        waitFor("the PC's note on the alarm") { page.shows("光伏生活 1") && page.shows("待换逆变器") }
        // Switching the platform filter hides this alarm together with its note.
        page.click("电力小维 1")
        assertTrue(page.shows("组串电流为零"))
        assertFalse(page.shows("待换逆变器"))
        page.click("华夏惠租 1")
        page.findViewById<EditText>(R.id.alarmSearch).setText("电流")
        page.findViewById<View>(R.id.alarmSearchGo).performClick()
        // The search runs within the chosen platform; a query with no match shows the empty
        // message.
        assertTrue(page.shows("没有对上的告警"))
        page.findViewById<EditText>(R.id.alarmSearch).setText("换逆变器")
        page.findViewById<View>(R.id.alarmSearchGo).performClick()
        page.click("待换逆变器")
        assertEquals("HX-3001", shadowOf(page).nextStartedActivity.getStringExtra("query"))
    }

    @Test
    fun humanCardOpensTheCurveHoldWhoseRejectNeedsAReasonAndPassesIt() {
        val list = fromCard<PendingHumanActivity>(R.id.cardHuman)
        waitFor("orders of two platforms") { list.shows("陈卫东") && list.shows("王秀英") }
        list.click("陈卫东")
        val page = opened<PendingHumanDetailActivity>(list)
        waitFor("the audit preview") { page.shows("审核通过") && page.shows("当天没有真实发电曲线") }
        page.click("驳回")
        // A positive press with no reason is refused by toast and the dialog stays open, so it is
        // dismissed by hand before the pass.
        press(android.R.id.button1)
        assertEquals("驳回要填理由", toast)
        dialog().dismiss()
        page.click("审核通过")
        waitFor("the submit") { page.isFinishing }
        assertEquals("已通过", toast)
        // Read back from the server: the passed order has left the pending list, and only the
        // other platform's order remains.
        assertEquals(listOf("王秀英"), runBlocking { ApiClient.listPendingHuman(ctx) }!!.map { it.userInfo["name"] })
    }

    @Test
    fun mergeAttentionPutsAttentionFirstOnceEachWithoutBlanks() {
        // Worked example: the attention list gives H-2 and H-1 in its order, with the blank
        // dropped; from the second list, H-1 and H-2 are already in and the blank is skipped, so
        // only H-3 is added.
        assertEquals(listOf("H-2", "H-1", "H-3"), HumanReviewLogic.mergeAttentionIds(listOf("H-2", "", "H-1"), listOf("H-1", " ", "H-3", "H-2")))
    }

    @Test
    fun workflowCardSearchesTheRunsAndOpensTheSteps() {
        val page = fromCard<WorkflowMonitorActivity>(R.id.cardWorkflow)
        waitFor("both runs") { page.shows("华夏惠租自动派单") && page.shows("电力小维曲线审核") }
        val box = page.findViewById<EditText>(R.id.wfSearch)
        box.setText("没有这条")
        page.findViewById<View>(R.id.wfSearchGo).performClick()
        // With no match, the empty view turns visible; an empty list alone is not enough to pass.
        waitFor("the empty list") { page.findViewById<View>(R.id.wfEmpty).visibility == View.VISIBLE }
        box.setText("周立明")
        page.findViewById<View>(R.id.wfSearchGo).performClick()
        // Filtering by the engineer's name keeps the dispatch run and drops the curve-review run.
        waitFor("the dispatch run") { page.shows("华夏惠租自动派单") && !page.shows("电力小维曲线审核") }
        page.click("华夏惠租自动派单")
        val detail = opened<WorkflowDetailActivity>(page)
        waitFor("its steps") { detail.shows("派给周立明") }
    }

    private fun automation(tile: String): AutomationBoardActivity {
        val center = fromCard<AutomationCenterActivity>(R.id.cardAuto)
        center.click(tile)
        return opened(center)
    }

    @Test
    fun dispatchBoardSwitchesOnKeepsAnEngineerSavesTheIntervalRunsOnceAndLogsIt() {
        val hub = automation("自动化接派单")
        waitFor("the platforms") { hub.shows("华夏惠租") && hub.shows("光伏生活 未登录") }
        hub.click("华夏惠租")
        waitFor("the engineers") { hub.shows("周立明  默认") }
        (hub.views().first { it is SwitchCompat }).performClick()
        press(android.R.id.button1)
        // Switching on goes through a confirm dialog, and the switch reads on only after that.
        waitFor("switched on") { hub.views().any { it is TextView && it.text == "已开" } }
        // The box that starts checked is the default engineer; unchecking it leaves no engineer,
        // which the save refuses.
        val engineer = hub.views().first { it is CheckBox && it.isChecked } as CheckBox
        engineer.performClick()
        hub.click("保存工程师")
        assertEquals("请先选择工程师", toast)
        engineer.performClick()
        // Destructuring takes the first two EditTexts in view order, the interval and then the
        // count.
        val (gap, count) = hub.views().filterIsInstance<EditText>()
        gap.setText("0"); count.setText("1")
        // Cleared so waitFor cannot match a toast left from earlier.
        ShadowToast.reset()
        hub.click("保存间隔和数量")
        waitFor("saved") { toast == "已启动自动派单，检测到待指派即派" }
        val rt = runBlocking { ApiClient.getDispatchPlatform(ctx, "ops") }!!.getJSONObject("runtime")
        // Interval 0, at most one order, and engineer E-101 are what the server stored.
        assertEquals(listOf(0, 1, "E-101"), listOf(rt.getInt("item_interval_sec"), rt.getInt("max_assign"), rt.getJSONArray("engineer_ids").getString(0)))
        hub.click("立刻派单")
        press(android.R.id.button1)
        // The run also asks for confirmation, and its toast comes once the run has finished.
        waitFor("the run") { toast == "已派完" }
        hub.click("派单历史")
        val history = opened<DispatchHistoryActivity>(hub)
        waitFor("the assigned order") { history.shows("已派给 周立明") }
    }

    @Test
    fun curveBoardRefusesAReasonlessRejectPassesTheHeldOrderAndListsItInTheHistory() {
        val board = automation("自动审核发电曲线")
        // The card reports the automatic mode off and one order held for a person.
        waitFor("the skyworth card") { board.shows("自动关 · 待人工 1") }
        board.click("需人工审核工单")
        waitFor("the held order") { board.shows("陈卫东车棚电站") }
        board.click("陈卫东车棚电站")
        waitFor("the preview") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Pressing negative with no note is refused by toast.
        press(android.R.id.button2)
        assertEquals("驳回必须填写备注", toast)
        board.click("陈卫东车棚电站")
        // Pressed twice: first the preview's pass, then the confirm that it opens.
        press(android.R.id.button1)
        press(android.R.id.button1)
        waitFor("the pass") { toast == "已通过" }
        // Back returns from the held list to the board's hub view within the same activity.
        board.onBackPressedDispatcher.onBackPressed()
        waitFor("the hub") { board.shows("审核发电曲线历史") }
        board.click("审核发电曲线历史")
        val history = opened<CurveHistoryActivity>(board)
        waitFor("the passed order") { history.shows("人工审核通过") }
    }

    @Test
    fun skyworthAuditTimesKeepTheTypedTimeWhenARowIsAddedAndNeedOneTime() {
        val board = automation("自动审核发电曲线")
        waitFor("the skyworth card") { board.shows("电力小维（SPV）") }
        board.click("电力小维（SPV）")
        waitFor("the times") { board.shows("加一个时刻") }
        // Blanks every time field, so the save has no time at all and is refused.
        board.views().filterIsInstance<EditText>().filter { it.hint == "11:00" }.forEach { it.setText(" ") }
        board.click("保存")
        assertEquals("填一个时刻，例如 11:00", toast)
        board.views().filterIsInstance<EditText>().first { it.hint == "11:00" }.setText("10:30")
        // Adding a row keeps the typed 10:30, and the saved list then holds 10:30 and 12:00.
        board.click("加一个时刻")
        board.click("保存")
        waitFor("saved") { toast == "已保存" }
        // Reads the board back from the server, so the check covers what was saved rather than
        // what the screen shows.
        val times = runBlocking { ApiClient.getAutomationBoard(ctx, "curve", "all", "all", 30, true) }!!
            .getJSONObject("auto").getJSONArray("times")
        assertEquals("[\"10:30\",\"12:00\"]", times.toString())
    }
}
