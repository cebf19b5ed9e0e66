/*
 * Checks the app's generated resources under Robolectric, using the plain Application with the app
 * theme applied. The first test inflates and measures every listed view binding and reports all
 * failures together. The second reads the main layout's bottom navigation menu. The third resolves
 * a sample of R ids back to their type and entry names. The fourth opens each login alert tone's
 * raw resource and checks its WAV header. `app` and `inflater` are getters, so each use asks
 * Robolectric afresh instead of holding one instance across tests.
 */
package com.melteno.pvops.agent

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import androidx.viewbinding.ViewBinding
import com.melteno.pvops.agent.databinding.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// PvOpsApp stays out of the build until KeepAliveWatchdog and ApiClient exist (build-excludes.txt).
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /**
     * A getter, not a stored value: it is evaluated on each access against the application
     * Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Wrapping the application in Theme_PvOpsAgent lets views that read theme attributes resolve
     * them from the app theme, as they would inside an activity.
     */
    private val inflater get() = LayoutInflater.from(ContextThemeWrapper(app, R.style.Theme_PvOpsAgent))

    @Test
    fun everyBindingInflatesWithTheAppTheme() {
        // Each entry pairs a layout name, used only in failure messages, with its binding's
        // one-argument inflate, which takes just a LayoutInflater and so attaches the root to no
        // parent.
        val inflaters: List<Pair<String, (LayoutInflater) -> ViewBinding>> = listOf(
            "activity_alarm_list" to ActivityAlarmListBinding::inflate,
            "activity_auto_pdf_make" to ActivityAutoPdfMakeBinding::inflate,
            "activity_chat_find" to ActivityChatFindBinding::inflate,
            "activity_connect" to ActivityConnectBinding::inflate,
            "activity_format_ai" to ActivityFormatAiBinding::inflate,
            "activity_human_review_detail" to ActivityHumanReviewDetailBinding::inflate,
            "activity_main" to ActivityMainBinding::inflate,
            "activity_native_feature" to ActivityNativeFeatureBinding::inflate,
            "activity_notification_detail" to ActivityNotificationDetailBinding::inflate,
            "activity_pending_human" to ActivityPendingHumanBinding::inflate,
            "activity_settings_host" to ActivitySettingsHostBinding::inflate,
            "activity_today_orders" to ActivityTodayOrdersBinding::inflate,
            "activity_work_groups" to ActivityWorkGroupsBinding::inflate,
            "activity_workflow_approvals" to ActivityWorkflowApprovalsBinding::inflate,
            "activity_workflow_detail" to ActivityWorkflowDetailBinding::inflate,
            "activity_workflow_monitor" to ActivityWorkflowMonitorBinding::inflate,
            "fragment_agent" to FragmentAgentBinding::inflate,
            "fragment_home" to FragmentHomeBinding::inflate,
            "fragment_log" to FragmentLogBinding::inflate,
            "fragment_profile" to FragmentProfileBinding::inflate,
            "fragment_pv_agent" to FragmentPvAgentBinding::inflate,
            "fragment_settings" to FragmentSettingsBinding::inflate,
            "fragment_tools_center" to FragmentToolsCenterBinding::inflate,
            "fragment_workbench" to FragmentWorkbenchBinding::inflate,
            "fragment_workbench_home" to FragmentWorkbenchHomeBinding::inflate,
            "item_floating_tile" to ItemFloatingTileBinding::inflate,
            "item_log" to ItemLogBinding::inflate,
            "item_me_row" to ItemMeRowBinding::inflate,
            "item_pv_chat_message" to ItemPvChatMessageBinding::inflate,
            "item_section_header" to ItemSectionHeaderBinding::inflate,
            "notification_brand" to NotificationBrandBinding::inflate,
            "toolbar_check_update" to ToolbarCheckUpdateBinding::inflate,
            "toolbar_conn_status" to ToolbarConnStatusBinding::inflate,
        )
        // Measuring as well catches views that inflate but throw once laid out (a switch with no
        // style draws its on/off text from null).
        val spec = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
        // runCatching turns any inflate-or-measure exception into a "name: exception" line, so one
        // broken layout does not stop the rest from being checked. Layouts that pass map to null
        // and drop out.
        val failed = inflaters.mapNotNull { (name, inflate) ->
            runCatching { inflate(inflater).root.measure(spec, spec) }.exceptionOrNull()?.let { "$name: $it" }
        }
        // The count guards the list itself: adding or removing an entry here must come with a
        // change to 33.
        assertEquals(33, inflaters.size)
        // The joined failures are the assertion message, so a red run names every failing layout
        // with its exception.
        assertTrue(failed.joinToString("\n"), failed.isEmpty())
    }

    @Test
    fun mainLayoutCarriesTheFourTabs() {
        // Inflated on its own with the themed inflater; no activity is started.
        val b = ActivityMainBinding.inflate(inflater)
        // Item ids are read in menu order, so the assertion pins both which tabs exist and their
        // order.
        val ids = (0 until b.bottomNav.menu.size()).map { b.bottomNav.menu.getItem(it).itemId }
        assertEquals(listOf(R.id.nav_home, R.id.nav_pvagent, R.id.nav_tools, R.id.nav_settings), ids)
        // The tools tab's title must come from the tab_tools_center string and not from a literal.
        assertEquals(app.getString(R.string.tab_tools_center), b.bottomNav.menu.findItem(R.id.nav_tools).title)
    }

    @Test
    fun rIdsResolveToTheirNames() {
        val res = app.resources
        // One id per resource type. The style's entry name keeps the dot (Theme.PvOpsAgent)
        // although its R field uses an underscore.
        val expected = listOf(
            R.id.bottomNav to "id/bottomNav",
            R.layout.activity_main to "layout/activity_main",
            R.menu.workflow_approvals to "menu/workflow_approvals",
            R.mipmap.ic_launcher_brand to "mipmap/ic_launcher_brand",
            R.dimen.mtrl_navigation_bar_height to "dimen/mtrl_navigation_bar_height",
            R.drawable.bg_cta_soft_selector to "drawable/bg_cta_soft_selector",
            R.raw.alert_ding to "raw/alert_ding",
            R.string.update_banner_body to "string/update_banner_body",
            R.anim.page_close_exit to "anim/page_close_exit",
            R.xml.file_paths to "xml/file_paths",
            R.style.Theme_PvOpsAgent to "style/Theme.PvOpsAgent",
            R.color.pv_text to "color/pv_text",
        )
        for ((id, name) in expected) {
            // Type and entry are read back separately and joined, e.g. R.raw.alert_ding gives
            // "raw" + "/" + "alert_ding".
            assertEquals(name, res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id))
        }
    }

    @Test
    fun everyAlertToneIsAWavNamedAfterItsId() {
        val res = app.resources
        // Pins the number of tones at 40, so a tone added or removed must change this count.
        assertEquals(40, LoginAlertTones.all.size)
        for (tone in LoginAlertTones.all) {
            // Ties each tone's raw file name to its id as alert_ plus the id, so the two cannot
            // drift apart.
            assertEquals("alert_${tone.id}", res.getResourceEntryName(tone.raw))
            // Only 12 bytes are needed: a RIFF/WAVE header holds "RIFF" at offset 0, a 4-byte size
            // at offset 4 and "WAVE" at offset 8. use closes the stream.
            val head = res.openRawResource(tone.raw).use { it.readNBytes(12) }
            // The tone id is the assertion message, so a failure names the bad tone.
            assertEquals(tone.id, "RIFF", String(head, 0, 4, Charsets.US_ASCII))
            assertEquals(tone.id, "WAVE", String(head, 8, 4, Charsets.US_ASCII))
        }
    }
}
