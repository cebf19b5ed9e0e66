/*
 * Robolectric tests that open MainActivity on a chosen tab, reach each screen through tile taps or
 * button clicks, and check the toasts, started intents and on-screen text that come back while
 * StandInServer answers the app's calls. start pairs the app before every test, and stop destroys
 * every controller kept in made. stop then stops the server and resets the static flags, night
 * mode and FeatureCatalog fields a test may have changed. The helpers build on each other: views
 * flattens a view tree, click and tap find targets by their text, and opened and fromTile build
 * the next activity from the intent the previous one started. waitFor pumps the main looper until
 * a condition holds. A tap must follow drain so that nextStartedActivity returns the intent that
 * tap produced and not an older one.
 */
package com.melteno.pvops.agent

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

// The Me tab, settings, the tools tab and the environment check, each reached from MainActivity's tab
// and run against the stand-in hub and PC.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class MeJobsTest {
    /**
     * A getter, so each read returns the application Robolectric made for the current test.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * The bound phone the tests expect; it is compared with Prefs.bindPhone and with the phone
     * shown on the settings page.
     */
    private val phone = "13800138000"

    @Before
    fun start() {
        // Runs before any page is built, so every page a test creates starts paired and with the
        // guide already marked done.
        pairWithStandIn(ctx)
        Prefs.markNoviceGuideDone(ctx)
        // Each test starts with no custom office entries; stop clears them again.
        FeatureCatalog.customOffice = emptyList()
    }

    /** Every page a test made; they end with it, so none of their work reaches the next test. */
    private val made = mutableListOf<ActivityController<*>>()

    @After
    fun stop() {
        // Newest first, so a page is ended before the one that opened it. runCatching keeps a
        // controller the test already destroyed, as themeAndFontScaleApply does, from stopping the
        // rest.
        made.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        // Stopped even when a test restarted the server with another stub file or already stopped
        // it itself.
        StandInServer.stop()
        WorkshopHealth.passwordChanged = false
        // Undoes the night mode that themeAndFontScaleApply switches on.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
        // What the main page's probes left in the app's objects stays out of the next test class.
        LoginCollectGuard.remember(null)
        FeatureCatalog.openFlags = null
        FeatureCatalog.openPlatforms = null
        FeatureCatalog.customOffice = emptyList()
    }

    // ── helpers ──

    private fun waitFor(what: String, advance: Boolean = false, done: () -> Boolean) {
        // Ten-second deadline: 10_000_000_000 ns.
        val end = System.nanoTime() + 10_000_000_000
        while (!done() && System.nanoTime() < end) {
            // With advance, each round moves the paused looper's clock 200 ms forward so delayed
            // posts run; without it, only tasks already due run. The 5 ms sleep lets background
            // threads post their results.
            if (advance) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) else shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Checks once more after the loop, so a timeout fails with the message "waited for" plus
        // the label.
        assertTrue("waited for $what", done())
    }

    /**
     * Depth-first with the parent before its children. Hidden views are included, which is why
     * some checks filter on isShown.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Matches the hint exactly; if no EditText has that hint, first throws and the test fails.
     */
    private fun Activity.field(hint: String) = views(window.decorView).filterIsInstance<EditText>().first { it.hint?.toString() == hint }

    /** Clicks the text [label], or the nearest parent of it that takes a click. */
    private fun click(root: View, label: String) {
        // A TextView with that text and its own listener is preferred, otherwise the first
        // TextView with the text. EditTexts are skipped so typed text equal to the label is never
        // the target.
        var v: View? = views(root).firstOrNull { it is TextView && it !is EditText && it.text.toString() == label && it.hasOnClickListeners() }
            ?: views(root).first { it is TextView && it !is EditText && it.text.toString() == label }
        // Climbs to the nearest ancestor with a listener. If none has one, v ends null and the !!
        // below fails the test.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        // Runs the work the click posted before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Activity.click(label: String) = click(window.decorView, label)

    /**
     * setup takes the activity through create, start and resume, and EXTRA_TAB picks the tab it
     * opens on. The controller goes into made so stop ends it.
     */
    private fun main(tab: String): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, Intent(ctx, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, tab)).setup()
            .also { made += it }

    private inline fun <reified F : Fragment> MainActivity.page(): F {
        // A fragment can be attached before its view exists, so the test waits for the view.
        // single throws if two fragments of type F both have views.
        waitFor("the tab") { supportFragmentManager.fragments.any { it is F && it.view != null } }
        return supportFragmentManager.fragments.filterIsInstance<F>().single { it.view != null }
    }

    /** Title → the view a tap lands on, for every tile the grid shows. */
    private fun tiles(list: RecyclerView): Map<String, View> {
        // Keeps adapter order. A repeated title keeps the view of its last position.
        val out = LinkedHashMap<String, View>()
        for (pos in 0 until list.adapter!!.itemCount) {
            // Scrolling binds a holder for pos; a position that still has no bound holder is
            // skipped by continue.
            list.scrollToPosition(pos)
            shadowOf(Looper.getMainLooper()).idle()
            val item = list.findViewHolderForAdapterPosition(pos)?.itemView ?: continue
            val title = item.findViewById<TextView>(R.id.tileTitle) ?: continue
            // Maps the title to tileRoot, the view that takes the tap.
            out[title.text.toString()] = item.findViewById(R.id.tileRoot)
        }
        return out
    }

    /** Taps a tile; a collect tile may first ask to go on while platforms are logged out. */
    private fun tap(list: RecyclerView, title: String) {
        // Remembered so that only a dialog this tap opens gets answered.
        val before = ShadowDialog.getLatestDialog()
        // A tile list that the page submits again while the grid is read may rebind a view to another tile: read it again.
        generateSequence { tiles(list)[title] }.first { it.findViewById<TextView>(R.id.tileTitle).text.toString() == title }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val asked = ShadowDialog.getLatestDialog()
        // The "字体大小" tile opens the font list that themeAndFontScaleApply answers itself, so it is
        // left open. For any other tile, the positive button goes on past the question.
        if (asked !== before && asked is AlertDialog && asked.isShowing && title != "字体大小") {
            asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun meGrid(main: MainActivity) = main.page<ProfileFragment>().requireView().findViewById<RecyclerView>(R.id.profileGrid)

    private fun toolsGrid(main: MainActivity) = main.page<ToolsCenterFragment>().requireView().findViewById<RecyclerView>(R.id.toolsGrid)

    /** Builds the activity the caller just started. */
    private inline fun <reified A : Activity> opened(from: Activity): A {
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity takes the intent off the queue. If nothing was started, the non-null
        // Intent type makes this line throw.
        val next: Intent = shadowOf(from).nextStartedActivity
        // Checks the intent targets A before building it.
        assertEquals(A::class.java.name, next.component?.className)
        // Built from the started intent itself, so extras such as EXTRA_KIND reach the page.
        return Robolectric.buildActivity(A::class.java, next).setup().also { made += it }.get()
    }

    /** Taps a tile of the main page's grid and builds the page it started. */
    private inline fun <reified A : Activity> fromTile(main: MainActivity, grid: RecyclerView, title: String): A {
        // Clears earlier starts so opened sees only this tap's intent.
        drain(main)
        tap(grid, title)
        return opened(main)
    }

    /** Opens the page of a tools-tab tile and waits until its job on the PC is ready. */
    private inline fun <reified A : Activity> tool(title: String): A {
        val main = main(MainActivity.TAB_TOOLS).get()
        val page = fromTile<A>(main, toolsGrid(main), title)
        // The page shows "已就绪" in pageReady once its job is ready.
        waitFor("the job") { page.findViewById<TextView>(R.id.pageReady).text.toString() == "已就绪" }
        return page
    }

    /**
     * Each call removes one queued intent; the loop stops when the queue is empty.
     */
    private fun drain(a: Activity) { while (shadowOf(a).nextStartedActivity != null) Unit }

    /**
     * Writes the text into cacheDir, replacing any file with that name, and returns a file Uri to
     * it.
     */
    private fun file(name: String, text: String): Uri = Uri.fromFile(File(ctx.cacheDir, name).apply { writeText(text) })

    /**
     * The latest dialog shown; with none, the non-null return type makes the call throw.
     */
    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * A night-mode change makes every page AppCompat still knows again; pages other test classes left
     * open would be made again under this test, so only [page] is left to follow it.
     */
    private fun onlyThisPageFollowsTheTheme(page: MainActivity) {
        // Reads AppCompatDelegate's private static set of delegates by reflection; the field name
        // has to match the AppCompat library in use.
        val field = AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val delegates = field.get(null) as MutableCollection<java.lang.ref.WeakReference<AppCompatDelegate>>
        // Drops every reference that is not this page's delegate, including references already
        // cleared, since a null never equals the delegate.
        delegates.removeAll { it.get() !== page.delegate }
    }

    // ── 4. Me tab ──

    @Test
    fun everyMeTileOpensItsScreen() {
        // TAB_SETTINGS opens the tab that holds the Me grid.
        val main = main(MainActivity.TAB_SETTINGS).get()
        val grid = meGrid(main)
        val ws = MeWorkspaceActivity::class.java.name
        // Each title maps to the expected class name. For MeWorkspaceActivity, the expected string
        // also has its EXTRA_KIND after a space, e.g. "本单位资料" expects the class name followed by "
        // org".
        val opens = linkedMapOf(
            "本单位资料" to "$ws org", "模板中心" to NativeFeatureActivity::class.java.name,
            "扣款函默认值" to "$ws defaults", "数据源管理" to "$ws sources", "存储空间" to "$ws storage",
            "登录未登录的平台" to StatusMonitorActivity::class.java.name, "通知提醒" to LoginRemindActivity::class.java.name,
            "修改登录密码" to LoginPasswordActivity::class.java.name, "检查更新" to CheckUpdateActivity::class.java.name,
            "登录" to SettingsHostActivity::class.java.name, "切换账号" to ConnectActivity::class.java.name,
        )
        for ((title, screen) in opens) {
            // Drained each round, so the intent read below belongs to this tap. A tile that starts
            // nothing gives null and compares as an empty string.
            drain(main)
            tap(grid, title)
            val next = shadowOf(main).nextStartedActivity
            val kind = next?.getStringExtra(MeWorkspaceActivity.EXTRA_KIND)
            // listOfNotNull drops a missing kind, so an activity without one compares as its class
            // name alone.
            assertEquals(title, screen, listOfNotNull(next?.component?.className, kind).joinToString(" "))
        }
    }

    @Test
    fun themeAndFontScaleApply() {
        val a = main(MainActivity.TAB_SETTINGS)
        tap(meGrid(a.get()), "字体大小")
        (latestDialog() as AlertDialog).listView.performItemClick(null, 2, 2L)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1.15f, FontScale.read(ctx))
        // The page is made again with the larger letters.
        waitFor("the larger page") { a.get().resources.configuration.fontScale == 1.15f }
        // The tile's own text now includes "大".
        assertTrue(texts(tiles(meGrid(a.get())).getValue("字体大小")).contains("大"))
        // Ended here so this page does not follow the night-mode change below.
        a.pause().stop().destroy()

        val b = main(MainActivity.TAB_SETTINGS)
        // Must run before the tap, since the tap changes the night mode.
        onlyThisPageFollowsTheTheme(b.get())
        tap(meGrid(b.get()), "白天模式")
        assertTrue(PhoneTheme.isNight(ctx))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // After the switch, the tile's title changes to "黑夜模式".
        waitFor("the night tile") { "黑夜模式" in tiles(meGrid(b.get())) }
    }

    @Test
    fun loginPasswordIsChangedOnTheHubOnceTheRepeatMatches() {
        val main = main(MainActivity.TAB_SETTINGS).get()
        val page = fromTile<LoginPasswordActivity>(main, meGrid(main), "修改登录密码")
        // The two new entries differ, so the first attempt must be refused.
        page.field("当前密码").setText("pvops2024")
        page.field("新密码").setText("hn-pv-2025")
        page.field("再输入一次新密码").setText("hn-pv-2026")
        page.click("用当前密码修改")
        assertEquals("新密码至少 8 位，两次要一样", ShadowToast.getTextOfLatestToast())
        // A refused change starts nothing.
        assertNull(shadowOf(page).nextStartedActivity)

        page.field("再输入一次新密码").setText("hn-pv-2025")
        page.click("用当前密码修改")
        // The page finishes only after the hub accepts the change.
        waitFor("the change") { page.isFinishing }
        assertEquals("密码已改好。请用新密码重新登录。", ShadowToast.getTextOfLatestToast())
        val next = shadowOf(page).nextStartedActivity
        assertEquals(ConnectActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("password_changed", false))
        // The hub now takes only the new password.
        assertTrue(ApiClient.loginForJoin(ctx, phone, emptyList(), "hn-pv-2025").token.isNotBlank())
        assertTrue(ApiClient.loginForJoin(ctx, phone, emptyList(), "pvops2024").token.isBlank())
    }

    @Test
    fun workspacePagesReadAndSaveOnThePc() {
        val main = main(MainActivity.TAB_SETTINGS).get()
        val org = fromTile<MeWorkspaceActivity>(main, meGrid(main), "本单位资料")
        // Waits both for the binding line and for the loaded name field, since they fill in as the
        // PC answers.
        waitFor("the org profile") { org.shows("这份资料跟尾号 8000 绑定") && org.field("单位名称").text.toString() == "海宁光能运维站" }
        waitFor("the source count") { org.shows("数据源 0 个") }
        org.field("开户行").setText("农业银行海宁支行")
        org.click("保存收款账户")
        waitFor("saved") { ShadowToast.getTextOfLatestToast() == "已保存" }
        // Read back from the PC: the new bank name is kept, and the contact read back unchanged
        // shows the rest of the profile survived the save.
        val saved = runBlocking { ApiClient.orgProfile(ctx) }.getJSONObject("profile")
        assertEquals("农业银行海宁支行", saved.getJSONObject("bank").getString("bank_name"))
        assertEquals("周立明", saved.getJSONObject("contact").getString("contact"))

        val defaults = fromTile<MeWorkspaceActivity>(main, meGrid(main), "扣款函默认值")
        // Either a label or a hint with that text counts, depending on how the page lays out the
        // field.
        waitFor("the defaults") { defaults.shows("追偿税金（%）") || views(defaults.window.decorView).any { it is EditText && it.hint == "追偿税金（%）" } }
        defaults.field("每天损失（元）").setText("35")
        // Clears the earlier "已保存" toast so it cannot satisfy the next wait.
        ShadowToast.reset()
        defaults.click("保存")
        waitFor("saved") { ShadowToast.getTextOfLatestToast() == "已保存" }
        // The !! fails the test if the PC returns no defaults.
        assertEquals("35", runBlocking { ApiClient.deductDefaults(ctx) }!!.optString("loss_per_day"))

        val storage = fromTile<MeWorkspaceActivity>(main, meGrid(main), "存储空间")
        waitFor("the storage") { storage.shows("一共 0 MB") }
    }

    // ── 5. Settings ──

    @Test
    fun settingsShowsThePcBannerAndPlatformAccountsWithTheVaultAndRebindsOnlyAnElevenDigitPhone() {
        // An account this phone kept from before; the PC itself keeps only the 光伏生活 one.
        AccountVault.rememberCredential(ctx, "skyworth", "spv_shenjiahui", "Spv#hn01")
        // The vault entry is saved before the page is built, so the page can show it.
        val main = main(MainActivity.TAB_SETTINGS).get()
        val page = fromTile<SettingsHostActivity>(main, meGrid(main), "登录")
        val hyyw = page.findViewById<TextView>(R.id.hyywAccountText)
        // The PC's account arrives through the server; the vault account read on the next line
        // needs no wait.
        waitFor("the PC's accounts") { hyyw.text.toString() == "当前 gfsh_zhouliming · 密码已保存" }
        assertEquals("当前 spv_shenjiahui · 密码已保存", page.findViewById<TextView>(R.id.skyAccountText).text.toString())
        assertEquals("spv_shenjiahui", page.findViewById<EditText>(R.id.editSkyUser).text.toString())
        assertEquals(phone, page.findViewById<TextView>(R.id.statusPhoneText).text.toString())
        waitFor("the PC online") {
            page.findViewById<TextView>(R.id.statusConnText).text.toString() == ConnectionStatusCopy.overallLine(true, false, true)
        }
        // What it reads is on the page, not only in the view tree.
        for (id in listOf(R.id.statusConnText, R.id.statusPhoneText, R.id.editPhone, R.id.editConnectPassword, R.id.btnSavePhone)) {
            // The id's entry name is the failure message, so a failure names the view.
            assertTrue(page.resources.getResourceEntryName(id), page.findViewById<View>(id).isShown)
        }
        val onScreen = views(page.window.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
        assertTrue(onScreen.toString(), onScreen.containsAll(listOf("切换账号", "退出登录", phone, ConnectionStatusCopy.overallLine(true, false, true))))

        // Ten digits, one short of eleven. The page refuses it, and the bound phone stays the
        // same.
        page.findViewById<EditText>(R.id.editPhone).setText("1380013800")
        page.findViewById<EditText>(R.id.editConnectPassword).setText("pvops2024")
        page.findViewById<View>(R.id.btnSavePhone).performClick()
        assertEquals(ctx.getString(R.string.connect_need_phone), ShadowToast.getTextOfLatestToast())
        assertEquals(phone, Prefs.bindPhone(ctx))

        // Re-binding with the right phone and password connects again through the hub.
        Prefs.setOnline(ctx, false)
        // The online flag was cleared beforehand, so isOnline at the end shows this re-bind
        // connected. The password field still holds the text set earlier.
        page.findViewById<EditText>(R.id.editPhone).setText(phone)
        page.findViewById<View>(R.id.btnSavePhone).performClick()
        waitFor("the re-bind") { ShadowToast.getTextOfLatestToast() == "已连接" }
        assertTrue(Prefs.isOnline(ctx))
    }

    // ── 6. Tools tab ──

    @Test
    fun toolTilesFollowTheAccountAndTheTemplateHubAndAClosedOneSaysSo() {
        val c = main(MainActivity.TAB_TOOLS)
        // Office tiles arrive from the server, so the grid is read again until one appears.
        waitFor("the office tiles") { "情况说明" in tiles(toolsGrid(c.get())) }
        val shown = tiles(toolsGrid(c.get())).keys
        assertTrue(shown.toString(), "调安规" in shown && "巡检记录" in shown && "结算单、对账单上传" in shown)
        // This tile must not be shown for this account.
        assertFalse(shown.toString(), "工资台账" in shown)

        // The account's anwei and template use are closed: the tab drops them on its next visit.
        StandInServer.startAt(BuildConfig.HUB_URL, "stubs/standin-closed.json")
        // Pausing and resuming gives the tab its next visit, which reads the newly started stub.
        c.pause().resume()
        waitFor("the closed tiles gone") { tiles(toolsGrid(c.get())).keys.let { "调安规" !in it && "情况说明" !in it } }
        // The Me tab still lists the template centre, and it says it is closed.
        c.get().selectTab(MainActivity.TAB_SETTINGS)
        drain(c.get())
        tap(meGrid(c.get()), "模板中心")
        // The tile stays listed but shows the deny hint and starts nothing.
        assertEquals(NativeFeatureRouter.DENY_HINT, ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(c.get()).nextStartedActivity)
    }

    @Test
    fun anweiFillRunsFromItsTileAndListsWhatItMade() {
        val page = tool<AnweiFillActivity>("调安规")
        page.click("开始填充")
        // Filling with no list and no numbers is refused with a toast.
        assertEquals("请先上传名单或填写编号", ShadowToast.getTextOfLatestToast())

        page.click("模板信息")
        val sheet = opened<TemplateSheetActivity>(page)
        waitFor("the anwei template") { sheet.shows("创维调安规.xlsx") }

        page.field("一行一个订单号或姓名").setText("3300034567 陈卫东")
        page.click("安规调整目标")
        val dialog = latestDialog() as AlertDialog
        // Picks "上调" in the dialog, then sets the amount to 5 before confirming.
        click(dialog.window!!.decorView, "上调")
        views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText("5")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the target") { page.shows("安规调整目标 · 上调 5") }

        page.click("开始填充")
        // advance moves the clock forward so the job's delayed checks run.
        waitFor("the filled sheet", advance = true) { page.shows("anwei-fill-job-") }
        // The first line starting with the job prefix is the made file's name, which must then
        // appear on MadeFilesActivity.
        val made = texts(page.window.decorView).flatMap { it.lines() }.first { it.startsWith("anwei-fill-job-") }
        page.click("填写结果")
        val files = opened<MadeFilesActivity>(page)
        assertTrue(files.shows(made))
    }

    @Test
    fun billUploadTakesOnlyXlsxAndUploadsWhatThePcMatched() {
        val page = tool<BillUploadActivity>("结算单、对账单上传")
        page.click("添加文件")
        // The picker was started for a result; its request is answered below.
        val asked = shadowOf(page).nextStartedActivityForResult
        val old = file("旧表.xls", "户号,金额")
        val bill = file("5月结算单.xlsx", "户号,金额\n3300034567,156.3")
        val data = Intent().setData(old)
        // The clip carries both files, the old .xls first and the .xlsx second, and the data Uri
        // is also the .xls.
        data.clipData = android.content.ClipData.newRawUri("", old).apply { addItem(android.content.ClipData.Item(bill)) }
        shadowOf(page).receiveResult(asked.intent, Activity.RESULT_OK, data)
        // Waits until the .xlsx name appears followed by a line break, and the page shows "已上传".
        waitFor("the upload", advance = true) { page.shows("5月结算单.xlsx\n") && page.shows("已上传") }
        // The .xls is refused by name with a toast, while the .xlsx still goes up.
        assertTrue(ShadowToast.showedToast("请选 xlsx：旧表.xls"))
        assertTrue(page.shows("对上 陈卫东车棚电站"))
    }

    // ── 7. Environment check ──

    @Test
    fun envCheckFromANoticeListsThePcSoftwareAndFallsBackWithoutThePc() {
        val main = main(MainActivity.TAB_HOME).get()
        val home = main.page<WorkbenchFragment>()
        drain(main)
        // The notice card opens NoticeCenterActivity from the main page.
        home.requireView().findViewById<View>(R.id.cardNotice).performClick()
        val notices = opened<NoticeCenterActivity>(main)
        waitFor("the notice") { notices.shows("● 电脑缺电脑版微信") }
        notices.click("● 电脑缺电脑版微信")
        val page = opened<EnvCheckActivity>(notices)
        // The PC's answer lists a found version and one program marked "未找到".
        waitFor("the PC's software") { page.shows("3.11.8") && page.shows("未找到") }
        page.click("下载电脑微信")
        // The download button starts an intent whose data is the download page.
        assertEquals("https://pc.weixin.qq.com/", shadowOf(page).nextStartedActivity.dataString)

        // With the server stopped, the refresh below cannot reach the PC.
        StandInServer.stop()
        page.click(EnvCheckCopy.REFRESH)
        waitFor("the fallback list") { page.shows("电脑暂时连不上") && page.shows("VC++ 运行库") }
        // The fallback list no longer shows the version the PC had reported.
        assertFalse(page.shows("3.11.8"))
    }
}
