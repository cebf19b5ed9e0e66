package com.melteno.pvops.agent

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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

// Workbench jobs 1-5: the home cards, todos, platform progress, the dossier and the nearby map,
// each reached from its caller and run against the stand-in PC.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class WorkbenchJobsTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        pairWithStandIn(ctx)
    }

    @After
    fun stop() {
        // The account's own features again, after a test that took the platforms away.
        runBlocking { FeatureCatalog.remember(ApiClient.accountFeatures(ctx)) }
        // The login row left its "platforms not logged in" question behind; the next tests start without it.
        LoginCollectGuard.remember(null)
        StandInServer.stop()
        // FileProvider keeps the first cache folder it saw, and each Robolectric test has its own: forget it.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
    }

    private var shown: Activity? = null

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000
        while (!done() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("waited for $what " + shown?.let { texts(it.window.decorView) }, done())
    }

    private fun Activity.shows(s: String) = also { shown = it }.let { texts(it.window.decorView).any { it.contains(s) } }

    private fun Activity.click(label: String) {
        var v: View? = find(window.decorView) { it is TextView && it.text.toString() == label && it.visibility == View.VISIBLE }
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    private fun find(v: View, hit: (View) -> Boolean): View? = when {
        hit(v) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), hit) }
        else -> null
    }

    private fun all(v: View, hit: (View) -> Boolean): List<View> =
        (if (hit(v)) listOf(v) else emptyList()) +
            if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), hit) } else emptyList()

    /** Says yes to the "platforms not logged in" question when the guard asks it. */
    private fun goOn() {
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private inline fun <reified A : Activity> opened(from: Activity): A {
        goOn()
        val next: Intent = shadowOf(from).nextStartedActivity
        assertEquals(A::class.java.name, next.component?.className)
        return Robolectric.buildActivity(A::class.java, next).setup().get()
    }

    private fun host(fragment: Fragment): AppCompatActivity {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return a
    }

    @Test
    fun workbenchCardsCountTheHomeBundleRefreshOnPullAndOpenTheirScreens() {
        val screen = Robolectric.buildActivity(MainActivity::class.java,
            Intent(ctx, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, MainActivity.TAB_HOME)).setup()
        val main = screen.get()
        while (shadowOf(main).nextStartedActivity != null) Unit
        fun badge(id: Int) = main.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
        waitFor("the home counts") { badge(R.id.alarmBadge).isNotEmpty() && badge(R.id.progressBadge).isNotEmpty() }
        // Five orders are open, one of them waits on a person; two human items, three alarms, one flow running.
        assertEquals("5单", badge(R.id.progressBadge))
        assertEquals("1单", badge(R.id.autoBadge))
        assertEquals("2单", badge(R.id.humanBadge))
        assertEquals("3条", badge(R.id.alarmBadge))
        assertEquals("1单", badge(R.id.workflowBadge))
        // Pulling down fetches a new bundle.
        Thread.sleep(1100)
        val stamp = PageCache.get(ctx, "home_bundle")!!.optLong("fetched_at")
        val pull = main.findViewById<SwipeRefreshLayout>(R.id.workbenchRefresh)
        pull.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(pull) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("the pulled bundle") { !pull.isRefreshing }
        assertTrue(PageCache.get(ctx, "home_bundle")!!.optLong("fetched_at") > stamp)
        // Each card opens its screen.
        for ((card, screen) in listOf(R.id.cardStatus to StatusMonitorActivity::class, R.id.cardTodos to TodoRecommendActivity::class,
            R.id.cardProgress to PlatformProgressActivity::class, R.id.cardNotice to NoticeCenterActivity::class,
            R.id.cardAuto to AutomationCenterActivity::class, R.id.cardWorkflow to WorkflowMonitorActivity::class,
            R.id.cardHuman to PendingHumanActivity::class, R.id.cardAlarm to AlarmListActivity::class)) {
            main.findViewById<View>(card).performClick()
            goOn()
            assertEquals(screen.java.name, shadowOf(main).nextStartedActivity?.component?.className)
        }
        // An account without the platforms feature is refused the automation card.
        FeatureCatalog.remember(JSONObject().put("ok", true).put("authorized", true).put("platforms", org.json.JSONArray()))
        main.findViewById<View>(R.id.cardAuto).performClick()
        assertEquals("这个功能没给你开通", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
        // Closed, so its polls stop before the next tests.
        screen.pause().stop().destroy()
    }

    @Test
    fun todoTilesOpenTheSlaAndFollowupListsFilteredByPlatformAndSearch() {
        val wb = host(WorkbenchFragment())
        waitFor("the home data") { PageCache.get(ctx, "home_bundle") != null }
        wb.findViewById<View>(R.id.cardTodos).performClick()
        val page = opened<TodoRecommendActivity>(wb)
        waitFor("the hub counts") { page.shows("近 3 天 4 单") }
        page.click("截止提醒")
        waitFor("the upcoming rows") { page.shows("王秀英") && page.shows("陈卫东") }
        assertTrue(page.shows("李建国"))
        // The 电力小维 chip keeps only that platform's rows.
        page.click("电力小维 2")
        assertTrue(page.shows("陈卫东"))
        assertFalse(page.shows("王秀英"))
        assertFalse(page.shows("李建国"))
        // A search nothing matches is answered with the empty line.
        (find(page.window.decorView) { it is EditText } as EditText).setText("不存在的户")
        assertTrue(page.shows("没有符合条件的工单。"))
        assertFalse(page.shows("陈卫东"))
        (find(page.window.decorView) { it is EditText } as EditText).setText("")
        page.onBackPressedDispatcher.onBackPressed()
        page.click("收益异常")
        waitFor("the follow-up row") { page.shows("李建国") }
        assertEquals("收益异常", page.title.toString())
        // A row opens the household dossier with its order.
        page.click("李建国")
        val next = shadowOf(page).nextStartedActivity
        assertEquals(PersonDossierActivity::class.java.name, next.component?.className)
        assertEquals("ops", next.getStringExtra("platform"))
    }

    @Test
    fun progressFiltersByPlatformAndStatusAndOnePlatformsOrdersByStatus() {
        val wb = host(WorkbenchFragment())
        waitFor("the home data") { PageCache.get(ctx, "home_bundle") != null }
        wb.findViewById<View>(R.id.cardProgress).performClick()
        val page = opened<PlatformProgressActivity>(wb)
        waitFor("the rows of all platforms") { page.shows("全部 5") && page.shows("王秀英") && page.shows("陈卫东") }
        // A search that finds nobody says there is no such order.
        val search = find(page.window.decorView) { it is EditText } as EditText
        search.setText("13999999999")
        page.click("搜索")
        waitFor("the empty answer") { page.shows("没有正在进行的工单") }
        search.setText("")
        page.click("搜索")
        page.click("光伏生活 1")
        waitFor("the 光伏生活 rows") { !page.shows("陈卫东") && page.shows("王秀英") }
        page.click("历史 1")
        waitFor("the closed order") { page.shows("GF8802") }
        // One platform's orders, as the router opens them, by the PC's status filters.
        val orders = Robolectric.buildActivity(PlatformWorkOrdersActivity::class.java,
            NativeFeatureRouter.intentFor(ctx, "/platform-progress/skyworth")).setup().get()
        waitFor("the skyworth chips") { orders.shows("待审核 1") && orders.shows("SPV7002") }
        orders.click("待审核 1")
        waitFor("the order to review") { orders.shows("浙江省嘉兴市海宁市长安镇兴福村38号") && !orders.shows("SPV7002") }
    }

    /** The dossier of [name]'s first open order, reached from the progress card of the workbench. */
    private fun dossierOf(name: String): PersonDossierActivity {
        val wb = host(WorkbenchFragment())
        waitFor("the home data") { PageCache.get(ctx, "home_bundle") != null }
        wb.findViewById<View>(R.id.cardProgress).performClick()
        val page = opened<PlatformProgressActivity>(wb)
        waitFor("the row of $name") { page.shows(name) }
        page.click(name)
        return Robolectric.buildActivity(PersonDossierActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
    }

    @Test
    fun dossierShowsFieldsMapAndTheCurveOfThePickedDay() {
        // 光伏生活 is not logged in on the PC: its order warns first, and 忽略 just shows it.
        val hy = dossierOf("王秀英")
        shadowOf(Looper.getMainLooper()).idle()
        val warn = ShadowDialog.getLatestDialog() as AlertDialog
        // The platform's name is one of the code's hidden labels (PlatformLabels), so it reads blank here.
        assertTrue(warn.findViewById<TextView>(android.R.id.message)!!.text.contains("不在登录状态，数据可能不全"))
        warn.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("the household fields") { hy.shows("浙江省嘉兴市海宁市斜桥镇庆云村5组") && hy.shows("3300023456") }

        val page = dossierOf("李建国")
        waitFor("the day curve") { page.curvePack?.optJSONObject("grains")?.optJSONObject("day")?.optJSONArray("points")?.length() ?: 0 > 0 }
        waitFor("the chart") { all(page.window.decorView) { it is GenerationChartView && it.points.isNotEmpty() }.isNotEmpty() }
        assertTrue(page.shows("李建国屋顶电站"))
        assertTrue(all(page.window.decorView) { it is TileMapView }.isNotEmpty())
        // The day pill picks another day and the curve is asked again for it.
        page.click(page.selectedDay)
        val pick = ShadowDialog.getLatestDialog() as AlertDialog
        val picker = find(pick.window!!.decorView) { it is android.widget.DatePicker } as android.widget.DatePicker
        val yesterday = java.time.LocalDate.now().minusDays(1)
        picker.updateDate(yesterday.year, yesterday.monthValue - 1, yesterday.dayOfMonth)
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(yesterday.toString(), page.selectedDay)
        waitFor("that day's curve") { page.curvePack?.optJSONObject("grains")?.optJSONObject("day")?.optString("date") == yesterday.toString() }
    }

    @Test
    fun nearbyMapLoadsTilesOpensAPinsDossierToShareAndHandsNavigationToBaidu() {
        val page = dossierOf("李建国")
        waitFor("the map's search button") { page.shows("搜索") }
        // A radius of 0 is no radius: the field is left as it was typed and nothing is asked.
        val km = all(page.window.decorView) { it is EditText }.single() as EditText
        km.setText("0")
        page.click("确定")
        assertFalse(page.shows("正在找附近电站…"))
        km.setText("10")
        page.click("确定")
        waitFor("the nearby stations") { page.shows("附近 2 个电站，点钉看是哪一站") }
        page.click("看大图")
        val map = opened<NearbyMapActivity>(page)
        assertEquals(2, map.rows.size)
        val tiles = map.window.decorView.let { d -> { all(d) { it is ImageView && it.drawable != null && it.parent?.parent is TileMapView } } }
        waitFor("the tiles from the PC") { tiles().isNotEmpty() }
        // A tapped pin opens that household's own dossier, which shares it.
        val tileMap = find(map.window.decorView) { it is TileMapView } as TileMapView
        tileMap.onSelect(tileMap.spots.first { it.name == "王秀英" })
        val solo = Robolectric.buildActivity(PersonDossierActivity::class.java, shadowOf(map).nextStartedActivity).setup().get()
        waitFor("the share bar") { solo.shows("分享表格") }
        // Shared as a spreadsheet and as a picture of the household.
        solo.click("分享表格")
        val sheet = shadowOf(solo).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sheet.action)
        val xlsx = java.io.File(ctx.cacheDir, "share").listFiles()!!.single { it.name.endsWith(".xlsx") }
        assertTrue(xlsx.name.startsWith("王秀英"))
        assertEquals("PK", String(xlsx.readBytes().copyOfRange(0, 2)))
        solo.click("分享图片")
        val image = shadowOf(solo).nextStartedActivity
        assertEquals("image/png", image.type)
        map.click("导航当前电站")
        assertTrue(shadowOf(map).nextStartedActivity.dataString!!.startsWith("baidumap://map/navi?location=30.4688,120.6012"))
        // A smaller radius leaves no station but the household itself.
        (find(map.window.decorView) { it is EditText } as EditText).setText("3")
        map.click("全部电站")
        waitFor("the empty radius") { map.rows.isEmpty() }
        map.click("导航当前电站")
        val navi = shadowOf(map).nextStartedActivity
        assertTrue(navi.dataString, navi.dataString!!.startsWith("baidumap://map/navi?location=30.4321,120.5213"))
    }
}
