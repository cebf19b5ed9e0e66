/*
 * Checks the small UI helpers one by one, under Robolectric with the plain Application. Most tests
 * feed JSON or strings to pure functions and compare the labels, matches or groupings that come
 * back. The wheel test sends timed MotionEvents through drag, and the map test watches the Ref
 * holders that applyKm changes and counts its reload calls.
 */
package com.melteno.pvops.agent

import android.os.SystemClock
import android.view.MotionEvent
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// PvOpsApp stays out of the build until KeepAliveWatchdog and ApiClient exist (build-excludes.txt).
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class UiHelpersTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun chipLabelsShortenStatusesAndNamePlatforms() {
        // statusShort cuts a status to its short word.
        assertEquals("全部", FilterChips.statusShort("全部在途"))
        // statusLabel adds the count when there is one, shows 0, and shows no number for null.
        assertEquals("历史 4", FilterChips.statusLabel("历史进度", 4))
        assertEquals("待审核", FilterChips.statusLabel("待审核（平台）", null))
        assertEquals("待处理 0", FilterChips.statusLabel("待处理", 0))
        // platLabel names an empty platform key as all platforms and maps each known key to its
        // platform name.
        assertEquals("全部 12", FilterChips.platLabel("", "12"))
        assertEquals("光伏生活 —", FilterChips.platLabel("hyyw", "—"))
        assertEquals("电力小维 3", FilterChips.platLabel("skyworth", "3"))
    }

    @Test
    fun searchNeedsEveryWordInTheRowOrItsFullRecord() {
        val row = JSONObject().put("lessee_name", "张三").put("status", "待处理").put("wo_no", "WO-77")
        val full = JSONObject().put("dossier", JSONObject().put("fields", org.json.JSONArray()
            .put(JSONObject().put("label", "逆变器SN码").put("value", "SN998877"))))
        // A blank query matches any row.
        assertTrue(WoLineSearch.matches(row, "  "))
        // Each word must match some field, ignoring case; one unmatched word fails the row.
        assertTrue(WoLineSearch.matches(row, "张三 wo-77"))
        assertFalse(WoLineSearch.matches(row, "张三 李四"))
        // Dossier fields count only when the full record is passed in.
        assertFalse(WoLineSearch.matches(row, "SN998877"))
        assertTrue(WoLineSearch.matches(row, "sn998877", full))
        // When the category is "—", the subject falls back to type_name.
        assertEquals("系统离线", WoLineSearch.subject(JSONObject().put("wo_category", "—").put("type_name", "系统离线")))
    }

    @Test
    fun sectionsAreHeaderRowsOfTheTileGrid() {
        val adapter = FloatingTileAdapter {}
        adapter.submit(MeMenu.tiles(night = false, fontLabel = "标准", updateBadge = 0))
        // With these arguments, positions 0 and 12 are section headers and share one view type,
        // which differs from a tile's; an out-of-range position is no header.
        assertTrue(adapter.isHeader(0))
        assertFalse(adapter.isHeader(1))
        assertTrue(adapter.isHeader(12))
        assertEquals(adapter.getItemViewType(0), adapter.getItemViewType(12))
        assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(1))
        assertFalse(adapter.isHeader(99))
    }

    @Test
    fun wheelSettlesOnTheRowDraggedTo() {
        // The wheel starts on the value given as the last argument.
        val wheel = Wheel(ctx, 60, 10)
        assertEquals(10, wheel.value)
        // One row is 44 dp in pixels.
        val row = SoftUi.dp(ctx, 44).toFloat()
        // Dragging up by three and a third rows, slowly enough not to fling, lands on 13.
        drag(wheel, 300f, 300f - row * 3.3f)
        // 3.3 rows up lands on the nearest row, 10 + 3.
        assertEquals(13, wheel.value)
        // A drag past the top end stops at 0.
        drag(wheel, 100f, 100f + row * 40)
        // 40 rows down from 13 would pass 0, so the value clamps there.
        assertEquals(0, wheel.value)
    }

    @Test
    fun remainingTimeIsSecondsUnderAMinuteThenMinutes() {
        // Negative input shows as 0 seconds; whole minutes drop the seconds part.
        assertEquals("0 秒", PersonListUi.formatRemainSec(-5))
        assertEquals("59 秒", PersonListUi.formatRemainSec(59))
        assertEquals("2 分", PersonListUi.formatRemainSec(120))
        assertEquals("1 分 5 秒", PersonListUi.formatRemainSec(65))
    }

    @Test
    fun peopleGroupOrdersByPlatformAndNameUnlessThePcGaveThem() {
        fun wo(name: String, plat: String, no: String) = JSONObject().put("lessee_name", name).put("platform", plat).put("wo_no", no)
        // Five rows: one name under one platform three times, once with a phone; another name on
        // that platform; and a row with no name or platform.
        val rows = org.json.JSONArray().put(wo("张三", "hyyw", "A1")).put(wo("李四", "hyyw", "A2"))
            .put(wo("张三", "hyyw", "A3").put("phone", "139")).put(wo("张三", "ops", "B1")).put(wo("", "", "C1"))
        val people = PersonListUi.peopleOf(JSONObject().put("platform", "skyworth").put("items", rows))
        // The rows group by name and platform into four people; the first group holds two rows and
        // takes its phone from the row that has one.
        assertEquals(4, people.length())
        val first = people.getJSONObject(0)
        assertEquals("张三", first.getString("display_name"))
        assertEquals(2, first.getJSONArray("items").length())
        assertEquals("139", first.getString("phone"))
        assertEquals("ops", people.getJSONObject(2).getString("platform"))
        // The unnamed row gets "未命名" and, with no platform of its own, the payload's platform.
        assertEquals("未命名", people.getJSONObject(3).getString("display_name"))
        assertEquals("skyworth", people.getJSONObject(3).getString("platform"))
        val given = org.json.JSONArray().put(JSONObject().put("person_key", "p1"))
        // A people array sent by the PC comes back as it is, with no grouping.
        assertEquals(given, PersonListUi.peopleOf(JSONObject().put("people", given).put("items", rows)))
    }

    @Test
    fun kmTypedInSetsTheClampedRadiusAndAsksAgainOnlyForANumberAboveZero() {
        // The Ref holders stand in for the captured variables that applyKm reads and changes.
        val km = kotlin.jvm.internal.Ref.DoubleRef().apply { element = 10.0 }
        val issue = kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = "sys_offline" }
        val prio = kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = "high" }
        var asked = 0
        val load = kotlin.jvm.internal.Ref.ObjectRef<() -> Unit>().apply { element = { asked++ } }
        // Empty, non-numeric, zero and negative entries change nothing and trigger no reload.
        for (bad in listOf("", "abc", "0", "-3")) StationMapUi.applyKm(km, issue, prio, load, bad)
        assertEquals(10.0, km.element, 0.0)
        assertEquals("sys_offline", issue.element)
        assertEquals(0, asked)
        // Input is trimmed, 500 is clamped down to 200, the issue and priority filters are
        // cleared, and load runs.
        StationMapUi.applyKm(km, issue, prio, load, " 500 ")
        assertEquals(200.0, km.element, 0.0)
        assertEquals("", issue.element)
        assertEquals("", prio.element)
        StationMapUi.applyKm(km, issue, prio, load, "0.2")
        // 0.2 is raised to 0.5; each of the two valid entries called load once.
        assertEquals(0.5, km.element, 0.0)
        assertEquals(2, asked)
    }

    @Test
    fun aTapOnASwitchRowAsksForTheOtherStateOnlyWhileEnabled() {
        val asked = mutableListOf<Boolean>()
        SoftUi.switchRow(ctx, "平台掉线提醒", "", checked = false) { asked += it }.performClick()
        SoftUi.switchRow(ctx, "平台掉线提醒", "", checked = true, enabled = false) { asked += it }.performClick()
        // The enabled row, unchecked, asks for true; the disabled row asks for nothing.
        assertEquals(listOf(true), asked)
    }

    @Test
    fun aPaperPreviewDrawsItsTablesBesideItsLines() {
        val host = android.widget.LinearLayout(ctx)
        val paper = org.json.JSONArray().put(JSONObject().put("page", 1).put("text", "发电量确认单"))
            .put(JSONObject().put("page", 1).put("kind", "table").put("rows", org.json.JSONArray()
                .put(org.json.JSONArray().put("户名").put("电量")).put(org.json.JSONArray().put("张三").put("1200"))))
        // paint returns true for an ok payload, and draws both plain lines and table cells as
        // text.
        assertTrue(TemplateSheetUi.paint(ctx, host, JSONObject().put("ok", true).put("paper", paper), "确认单"))
        val shown = texts(host)
        assertTrue(shown.toString(), listOf("发电量确认单", "张三", "1200").all { word -> shown.any { word in it } })
    }

    private fun drag(v: android.view.View, fromY: Float, toY: Float) {
        val t = SystemClock.uptimeMillis()
        // Each event shares the down time t and is stamped at offset at; it goes straight to
        // onTouchEvent and is then recycled.
        fun ev(action: Int, at: Long, y: Float) = MotionEvent.obtain(t, t + at, action, 50f, y, 0).also {
            v.onTouchEvent(it); it.recycle()
        }
        ev(MotionEvent.ACTION_DOWN, 0, fromY)
        // Ten evenly spaced moves, 300 ms apart, so the drag is slow.
        for (i in 1..10) ev(MotionEvent.ACTION_MOVE, i * 300L, fromY + (toY - fromY) * i / 10)
        // The finger rests before lifting, so the release carries no fling.
        ev(MotionEvent.ACTION_MOVE, 3500L, toY)
        // The lift comes 500 ms after the final move.
        ev(MotionEvent.ACTION_UP, 4000L, toY)
    }
}
