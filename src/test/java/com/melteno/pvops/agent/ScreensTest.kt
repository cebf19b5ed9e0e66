/*
 * Drives real activities and fragments under Robolectric against StandInServer. start pairs the
 * phone with it before each test, and stop shuts it after. Screens are reached the way a user
 * would reach them. Fragments are hosted in a bare AppCompatActivity, and taps go to the view that
 * owns a click listener. Each started activity is rebuilt from the Intent its caller fired, so the
 * test follows the real navigation. Loading happens off the main thread, so tests poll with
 * waitFor, which idles the main looper between checks. Saved changes are read back through
 * fetchLoginClock, fetchHubProfile or ApiClient.
 */
package com.melteno.pvops.agent

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

// Each workbench / Me screen opened from its caller and run against the stand-in hub and PC.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * A getter: each access returns the application Robolectric created for the running test.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // Every test starts paired, so each screen can load account data as soon as it opens.
        pairWithStandIn(ctx)
    }

    @After
    fun stop() = StandInServer.stop()

    /** Clicks the view that takes the tap on the text [label]: the text itself or the row holding it. */
    private fun Activity.click(label: String) {
        // A TextView with this exact label and its own listener wins. Failing that, any TextView
        // with the label is taken and its clickable ancestor is found below.
        var v: View? = find(window.decorView) { it is TextView && it.text.toString() == label && it.hasOnClickListeners() }
            ?: find(window.decorView) { it is TextView && it.text.toString() == label }
        // Climbs parents until one has a listener. If the root is passed without finding one, v
        // becomes null and the !! below fails the test.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    /** Flips the switch of the row titled [label]. */
    private fun Activity.toggle(label: String) {
        var row: View? = find(window.decorView) { it is TextView && it.text.toString() == label }
        // Climbs from the label until an ancestor contains a CompoundButton and treats that
        // ancestor as the row. The first such button found depth-first inside it is clicked.
        while (row != null && find(row) { it is android.widget.CompoundButton } == null) row = row.parent as? View
        find(row!!) { it is android.widget.CompoundButton }!!.performClick()
    }

    /**
     * Depth-first, pre-order search: returns v itself if it matches, otherwise the first match
     * among its children in child order, and null when nothing matches.
     */
    private fun find(v: View, hit: (View) -> Boolean): View? = when {
        hit(v) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), hit) }
        else -> null
    }

    /**
     * The activity is fully set up first, and commitNow attaches the fragment to
     * android.R.id.content synchronously, so its views exist when this returns.
     */
    private fun host(fragment: Fragment): AppCompatActivity {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return a
    }

    /** Builds the activity the caller just started. */
    private inline fun <reified A : Activity> opened(from: Activity): A {
        // A dialog button's click reaches its listener through the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        // Takes the next started Intent off Robolectric's queue, so a later call sees the one
        // after it. Checking the class name first gives a clear failure if navigation went
        // elsewhere.
        val next: Intent = shadowOf(from).nextStartedActivity
        assertEquals(A::class.java.name, next.component?.className)
        // Building from the caller's Intent hands the new activity the same extras it would get in
        // the app.
        return Robolectric.buildActivity(A::class.java, next).setup().get()
    }

    @Test
    fun searchBoxOpensTheBoardOfWhatThePcFound() {
        val wb = host(WorkbenchFragment())
        // Once the home data is in, a platform not logged in makes the box ask before searching.
        waitFor("the home data") { PageCache.get(ctx, "home_bundle") != null }
        wb.findViewById<EditText>(R.id.searchInput).setText("李建国")
        wb.findViewById<View>(R.id.btnSearch).performClick()
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        val page = opened<SearchResultActivity>(wb)
        waitFor("the card") { page.shows("3300012345") }
        // lastQuery and cardsJson read the board's state directly: the query is kept and exactly
        // one card came back.
        assertEquals("李建国", page.lastQuery)
        assertEquals(1, page.cardsJson().length())
    }

    @Test
    fun anEmptySearchIsRefused() {
        val wb = host(WorkbenchFragment())
        // Spaces only count as empty: the test expects a toast and no started activity.
        wb.findViewById<EditText>(R.id.searchInput).setText("   ")
        wb.findViewById<View>(R.id.btnSearch).performClick()
        assertEquals("请输入搜索词", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(wb).nextStartedActivity)
        // The board's own box refuses it the same way and keeps its words.
        val page = Robolectric.buildActivity(SearchResultActivity::class.java,
            Intent(ctx, SearchResultActivity::class.java).putExtra("query", "李建国")).setup().get()
        waitFor("the first board") { page.shows("3300012345") }
        // The board's first EditText is set to a single space. The refused search must leave
        // lastQuery at the earlier query.
        find(page.window.decorView) { it is EditText }.let { (it as EditText).setText(" ") }
        page.click("搜索")
        assertEquals("请输入搜索词", ShadowToast.getTextOfLatestToast())
        assertEquals("李建国", page.lastQuery)
    }

    @Test
    fun statusCardShowsLoginsAndLogsInThePlatformsNotLoggedIn() {
        val wb = host(WorkbenchFragment())
        wb.findViewById<View>(R.id.cardStatus).performClick()
        val page = opened<StatusMonitorActivity>(wb)
        // OFFLINE_HINT is checked against whole texts, not substrings, so the board must have
        // loaded with a platform still offline.
        waitFor("the board") { page.shows("电力小维（SPV）") && LoginStatusCopy.OFFLINE_HINT in texts(page.window.decorView) }
        page.click("登录未登录的平台")
        // The login runs in the background, so the test waits for any toast and then checks its
        // exact text.
        waitFor("the login toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已刷新登录状态：生活已登录", ShadowToast.getTextOfLatestToast())
        waitFor("all logged in") { LoginStatusCopy.OFFLINE_HINT !in texts(page.window.decorView) }
    }

    @Test
    fun noticeCardListsServerNoticesAndMarksThemRead() {
        val wb = host(WorkbenchFragment())
        wb.findViewById<View>(R.id.cardNotice).performClick()
        val page = opened<NoticeCenterActivity>(wb)
        // The row text carries the ● prefix, which the list drops once the row is read, as checked
        // further down.
        waitFor("the notice") { page.shows("● 光伏生活未登录") }
        page.click("● 光伏生活未登录")
        // Tapping records N-1 as read in the inbox and starts StatusMonitorActivity, which is only
        // checked and not built.
        assertTrue("N-1" in NotificationInbox.readIds(ctx))
        assertEquals(StatusMonitorActivity::class.java.name, shadowOf(page).nextStartedActivity.component?.className)
        assertFalse(page.shows("● 光伏生活未登录"))
        // A workflow's notice opens that workflow's detail.
        page.click("● 自动派单完成")
        val flow = opened<WorkflowDetailActivity>(page)
        waitFor("the flow's steps") { flow.shows("派给周立明") }
    }

    /**
     * The tile's position comes from MeMenu.tiles(false, "", 0), which must list tiles in the
     * order the grid shows. An unknown id gives -1, and the !! below then fails.
     */
    private fun meTile(id: String): AppCompatActivity {
        val me = host(ProfileFragment())
        val list = me.findViewById<RecyclerView>(R.id.profileGrid)
        val pos = MeMenu.tiles(false, "", 0).indexOfFirst { it.id == id }
        list.scrollToPosition(pos)
        // Idling lets the RecyclerView lay out after the scroll, so the view holder at pos exists;
        // before that it can be null.
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(R.id.tileRoot).performClick()
        return me
    }

    @Test
    fun meNotifyRowSavesTheLoginClockOnThePc() {
        val page = opened<LoginRemindActivity>(meTile("login_remind"))
        // "05:00 ›" appears only once the times have loaded from the PC.
        waitFor("the PC's times") { page.shows("05:00 ›") }
        page.toggle("平台掉线提醒")
        page.click(ctx.getString(R.string.settings_login_clock_save))
        waitFor("saved") { ShadowToast.getTextOfLatestToast() == "已保存" }
        // Read back from the PC: false means the flip turned the offline alert off before the
        // save.
        assertFalse(fetchLoginClock(ctx).offlineAlert)
    }

    @Test
    fun heroCardEditsTheNicknameOnTheHub() {
        val me = host(ProfileFragment())
        me.findViewById<View>(R.id.profileHero).performClick()
        val page = opened<ProfileEditActivity>(me)
        val nick = find(page.window.decorView) { it is EditText } as EditText
        // The edit waits until the hub's nickname has loaded, so the typed text goes into the
        // loaded form.
        waitFor("the hub's nickname") { nick.text.toString() == "海宁运维站" }
        nick.setText("许村巡检")
        page.click("保存")
        // A successful save finishes the page; the nickname is then read back from the hub.
        waitFor("saved") { page.isFinishing }
        assertEquals("许村巡检", fetchHubProfile(ctx).nick)
    }

    @Test
    fun pendingHumanBarOpensApprovalsAndAReviewContinuesWithItsFill() {
        val ph = Robolectric.buildActivity(PendingHumanActivity::class.java).setup().get()
        val bar = ph.findViewById<androidx.appcompat.widget.Toolbar>(R.id.phToolbar)
        // Fires the toolbar's first menu item, which must open the approvals list.
        bar.menu.performIdentifierAction(bar.menu.getItem(0).itemId, 0)
        val list = opened<WorkflowApprovalsActivity>(ph)
        waitFor("the reviews") { list.shows("派单异常") }
        (find(list.window.decorView) { it.hasOnClickListeners() && texts(it).contains("派单异常") })!!.performClick()
        val page = opened<HumanReviewDetailActivity>(list)
        waitFor("what it lacks") { page.shows("片区工程师") }
        (find(page.window.decorView) { it is EditText && it.text.isEmpty() } as EditText).setText("张工")
        page.click(ctx.getString(R.string.pending_human_fill_continue))
        waitFor("done") { page.isFinishing }
        assertEquals(ctx.getString(R.string.pending_human_fill_ok), ShadowToast.getTextOfLatestToast())
        val left = runBlocking { ApiClient.listHumanReviews(ctx) }!!
        // After continuing, only H-1 is left in the server's review list.
        assertEquals(listOf("H-1"), left.map { it.id })
    }

    @Test
    fun anweiSheetPreviewShowsTheFilledSheet() {
        // Runs the fill job through ApiClient in order: create, add a line, run, then read the
        // first download from its status. The job id, name and url are then passed to the page's
        // intent helper.
        val file = runBlocking {
            val job = ApiClient.anweiFillCreate(ctx).optString("job_id")
            ApiClient.anweiFillLines(ctx, job, "3300012345 上调")
            ApiClient.anweiFillRun(ctx, job, true, null)
            val done = ApiClient.anweiFillStatus(ctx, job).optJSONArray("downloads")!!.getJSONObject(0)
            Triple(job, done.optString("name"), done.optString("url"))
        }
        val page = Robolectric.buildActivity(AnweiSheetPreviewActivity::class.java,
            AnweiSheetPreviewActivity.intent(ctx, file.first, file.second, "结果", file.third)).setup().get()
        // The preview must show the line that was submitted to the job.
        waitFor("the sheet") { page.shows("3300012345 上调") }
    }
}
