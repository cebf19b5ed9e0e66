/*
 * Runs the tool screens end to end under Robolectric against a local HTTP server. The server is
 * started once for the class through reflection on StandInServer. Each test opens a screen the way
 * the app does: by tapping a ToolsCenterFragment tile, by calling a router, or by following a
 * hand-over to another activity. It then types into fields found by hint, taps views found by
 * their text, and polls with waitFor until the result box or the view tree shows the expected
 * text. Before every test, connectStandIn runs and FeatureCatalog's cached flags and platforms are
 * cleared. File pickers are answered through Robolectric's shadow of startActivityForResult.
 */
package com.melteno.pvops.agent

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The tool screen's jobs against the stand-in workshop, and the rules its helpers carry. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NativeFeatureActivityTest {

    /**
     * Shared by every test: startStandIn must run before the first test so port is set, and
     * stopStandIn runs after the last one.
     */
    companion object {
        private var port = 0
        /**
         * The server class is loaded by name, so each call on it below goes through reflection; if
         * the class is missing, loading this companion fails before any test runs.
         */
        private val server = Class.forName("StandInServer")

        @JvmStatic @BeforeClass
        fun startStandIn() {
            // 管理员已授权工资台账的账号。
            val granted = File.createTempFile("standin-payroll", ".json").apply {
                // The account config points "base" at the absolute path of
                // stubs/standin-data.json, resolved from the working directory, and turns on the
                // payroll feature so the payroll tile is offered.
                writeText("""{"base": "${File("stubs/standin-data.json").absolutePath}", "account": {"features": {"payroll": true}}}""")
                // deleteOnExit removes the temp file only when the JVM exits, not when this class
                // finishes.
                deleteOnExit()
            }
            // startAt and stop are static, hence the null receiver; startAt takes the hub URL and
            // the config path and returns the port that base is built from.
            port = server.getMethod("startAt", String::class.java, String::class.java).invoke(null, BuildConfig.HUB_URL, granted.path) as Int
        }

        @JvmStatic @AfterClass
        fun stopStandIn() {
            server.getMethod("stop").invoke(null)
        }
    }

    /**
     * A getter, so each use reads the application Robolectric made for the current test rather
     * than one kept from an earlier test.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Loopback only; the port stays 0 until startStandIn has run.
     */
    private val base get() = "http://127.0.0.1:$port"

    @Before
    fun pair() {
        // Runs before every test, and the FeatureCatalog caches are nulled so flags loaded by one
        // test cannot carry over into the next.
        connectStandIn(ctx)
        FeatureCatalog.openFlags = null
        FeatureCatalog.openPlatforms = null
    }

    @Test
    fun fillOptFormattersJoinIdLabelAndDetail() {
        // Both formatters join the three parts with colons, so the id, label and detail "3", "A",
        // "B" give "3:A:B".
        val opt = NativeFeatureActivity.FillOpt("3", "A", "B")
        assertEquals("3:A:B", FillOptPrevFormatter(opt))
        assertEquals(FillOptPrevFormatter(opt), FillOptSignatureFormatter(opt))
    }

    @Test
    fun bankCardAndFileFindTheBank() {
        val a = fromTile(ctx.getString(R.string.tool_bank_lookup))
        // The typed number is looked up on the server; the wait ends once the bank name reaches
        // the result box, and the next check expects the matching 银联号 in the same text.
        a.field("卡号或银联号").setText("6222021234567890")
        a.tap("查询")
        waitFor { a.resultBox.text.contains("中国工商银行") }
        assertTrue(a.resultBox.text.contains("银联号 102100099996"))
        // Of the two uploaded lines, only the first is a card, so the summary expects 2 rows read
        // and 1 bank found.
        a.pickWith("上传卡号或银联号文件", file("cards.csv", "6217001111222233\n9999"))
        waitFor { a.resultBox.text.contains("共 2 行，查到 1 个") }
        assertTrue(a.resultBox.text.contains("中国建设银行"))
    }

    @Test
    fun emptyBankCardIsRefusedWithoutAsking() {
        val a = fromTile(ctx.getString(R.string.tool_bank_lookup))
        a.tap("查询")
        assertEquals("请输入卡号或银联号", ShadowToast.getTextOfLatestToast())
        // An empty result box shows that the check stopped the query before anything was sent.
        assertEquals("", a.resultBox.text.toString())
    }

    @Test
    fun companyShareholderGetsItsOwnerSaved() {
        val a = fromTile("资方归属")
        a.field(CompanyOwnershipLogic.KEYWORD_HINT).setText("光伏生活")
        a.tap("查询")
        // The name is not in the quick table, so a capital field is offered; registering fills it
        // with the arrow line checked next.
        waitFor { a.has("光伏生活（浙江） · 快查表没有这家") }
        a.field(CompanyOwnershipLogic.CAPITAL_HINT).setText("样例资方乙")
        a.tap("登记资方")
        waitFor { a.has("光伏生活（浙江） → 样例资方乙") }
    }

    @Test
    fun companyLookupAnswersSavedNamesFirstAndAsksOnlyForTheRest() {
        // Saves an owner on the server before the screen opens, so the tool must load it into
        // companySaved on start.
        post("/api/agent/workspace/tools/company-ownership/owner", JSONObject().put("company", "华夏惠租（嘉兴）").put("owner", "样例资方甲"))
        val a = fromTile("资方归属")
        waitFor { a.companySaved.isNotEmpty() }
        a.field(CompanyOwnershipLogic.KEYWORD_HINT).setText("华夏惠租（嘉兴）\n创维")
        a.tap("查询")
        waitFor { !a.companyBusy && a.companyGroups.isNotEmpty() }
        // Of the two typed lines, only the one without a saved owner becomes a query group; the
        // saved one is answered from companySaved and shown as a local record.
        assertEquals(listOf("创维"), a.companyGroups.map { it.queried })
        assertTrue(a.has("本机已有记录"))
        assertTrue(a.has("华夏惠租（嘉兴） → 样例资方甲"))
    }

    @Test
    fun payrollImportsListsDeletesAndExports() {
        val a = fromTile("工资台账")
        // Each CSV row is name, gross pay, deduction; the net shown is gross minus deduction, so
        // 8000 and 500 give 7500.
        a.pickWith("导入名单表格", file("pay.csv", "张三,8000,500\n李四,6000,0"))
        waitFor { a.resultBox.text.toString() == "已导入 2 人。" }
        waitFor { a.has("张三 · 应发 8000 · 扣款 500 · 实发 7500") }
        // tapLast picks the last 删除 button in tree order, which belongs to the second imported
        // row; the confirm dialog's positive button then carries out the delete.
        a.tapLast("删除")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { !a.has("李四 ·") }
        a.tap("导出到电脑桌面")
        waitFor { a.resultBox.text.contains("人到电脑桌面") }
    }

    @Test
    fun payrollSaveShowsTheNetPayThatCameBack() {
        val a = fromTile("工资台账")
        a.field("姓名").setText("王五")
        a.field("应发").setText("5000.5")
        a.field("扣款").setText("300")
        a.tap("保存（实发自动算）")
        waitFor { a.resultBox.text.startsWith("已保存。实发 ") }
        // The net pay comes back from the save: 5000.5 minus 300 gives exactly 4700.5, with no
        // extra decimals in the text.
        assertEquals("已保存。实发 4700.5", a.resultBox.text.toString())
    }

    @Test
    fun expensesGoToThePcToolAndComeBackSorted() {
        // handOver checks that the tool screen finished and returns the PcToolActivity it started.
        val pc = handOver("发票整理")
        // Two files go in one pick, so pickWith sends them as clip data as well as the first one
        // as data.
        pc.pickWith("选择材料", file("张三-120.pdf", "%PDF"), file("李四-80.pdf", "%PDF"))
        pc.tap("开始整理")
        waitFor { pc.has("张三 · 120 · 张三-120.pdf") }
        // The result pairs the count with the output folder on the computer, using a Windows-style
        // backslash path.
        assertTrue(pc.has("已整理 2 份\n电脑桌面\\发票整理"))
    }

    @Test
    fun deductLetterFillsTheNamedHouseholds() {
        val pc = handOver("扣款函与代付协议")
        pc.field("一行一户。可以带订单号和金额").setText("张三 202405001 1200")
        pc.tap("开始填写")
        waitFor { pc.has("张三 202405001 1200\n电脑桌面\\扣款函（multi）") }
    }

    @Test
    fun templateCentreSmartFillsTheCategoryAfterConfirm() {
        // The templates tile comes from MeMenu.tiles and is opened with PhoneTools.open on a bare
        // host; started() then builds the activity it launched.
        val a = started(host().also { PhoneTools.open(it, MeMenu.tiles(false, "", 0).first { t -> t.id == "templates" }) }) as NativeFeatureActivity
        waitFor { a.has("巡检记录 1") }
        a.field("说要填什么，按本分类的模板从数据源填").setText("按名单填")
        a.tapLast("智能填写")
        // Smart fill asks for confirmation first, and nothing is filled until the dialog's
        // positive button is pressed.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { a.resultBox.text.contains("已填好 1 份") }
        assertTrue(a.resultBox.text.contains("光伏电站巡检记录表 · 已填"))
    }

    @Test
    fun officeTileFillsTheChosenTemplatesFromPastedLines() {
        val a = fromTile("情况说明")
        a.field("或粘贴订单号、户名，一行一户").setText("张三 202405001")
        a.tap("开始填写")
        waitFor { a.resultBox.text.contains("已填 1 份") }
        assertTrue(a.has("收益情况说明 · docx"))
        assertTrue(a.resultBox.text.contains("收益情况说明 · 张三 202405001"))
    }

    @Test
    fun tableFillInspectsColumnsThenFillsThem() {
        val a = started(host().also { NativeFeatureRouter.open(it, "/automation/table-fill") }) as NativeFeatureActivity
        // The .invalid top-level domain never resolves, so the sheet URL can only be handled by
        // the local server.
        a.field(TableFillCopy.URL_HINT).setText("https://sheet.invalid/s/1")
        a.tap(TableFillCopy.INSPECT)
        waitFor { a.has("电站 · 空 2") }
        a.tap(TableFillCopy.FILL)
        waitFor { a.resultBox.text.contains("已填好 https://sheet.invalid/s/1") }
        // The fill result reports each column with the number of data sources used, here 0 for the
        // 电站 column.
        assertTrue(a.resultBox.text.contains("电站 · 从 0 个数据源填好"))
    }

    @Test
    fun workflowPathHandsOverToTheWorkflowMonitor() {
        val a = started(host().also { NativeFeatureRouter.open(it, "/agent/automation/workflow") })
        // For this path the tool screen finishes at once; the next started activity is the
        // workflow monitor, which is built from it.
        assertTrue(a.isFinishing)
        val monitor = started(a) as WorkflowMonitorActivity
        waitFor { monitor.has("华夏惠租自动派单") }
        // The live-count line is formatted from the wb_workflow_live_n string resource with a
        // count of 1.
        assertTrue(monitor.has(ctx.getString(R.string.wb_workflow_live_n, 1)))
    }

    // ---------------------------------------------------------------- helpers

    /** A bare host for the screens that start others. */
    private fun host(): AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /** Builds the activity the host started last. */
    private fun started(from: Activity): Activity {
        // nextStartedActivity takes the oldest intent not yet consumed from the host, so repeated
        // calls walk through everything the host started.
        val next = shadowOf(from).nextStartedActivity
        // The class comes from the intent's component, so the built activity is the real target
        // and receives the intent with its extras.
        val type = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(type, next).setup().get()
    }

    /** Taps the tools tab's tile with this title (ToolsCenterFragment, tiles from the stand-in) and opens what it starts. */
    private fun fromTile(title: String): NativeFeatureActivity {
        val h = host()
        // The tiles load from the server after the fragment is added, so the wait below is needed
        // before searching for the title.
        h.supportFragmentManager.beginTransaction().add(android.R.id.content, ToolsCenterFragment()).commitNow()
        waitFor { h.all().any { it.text.toString() == title } }
        var v: View = h.all().first { it.text.toString() == title }
        // The title is usually a label inside a clickable tile, so the loop climbs parents until
        // it reaches a view with a click listener.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        return started(h) as NativeFeatureActivity
    }

    /** Deduct letters and expenses: the tool screen hands the tile over to PcToolActivity. */
    private fun handOver(title: String): PcToolActivity {
        val a = fromTile(title)
        // These tiles are not handled on the tool screen itself, which finishes and starts
        // PcToolActivity.
        assertTrue(a.isFinishing)
        return started(a) as PcToolActivity
    }

    private fun file(name: String, text: String): Uri =
        Uri.fromFile(File(ctx.cacheDir, name).apply { writeText(text) })

    /**
     * Depth-first in child order, and EditText and Button count because they are TextViews, so
     * first and last below follow layout order.
     */
    private fun views(v: View): List<TextView> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { views(v.getChildAt(it)) }
        is TextView -> listOf(v)
        else -> emptyList()
    }

    private fun Activity.all() = views(window.decorView)
    private fun Activity.has(text: String) = all().any { it.text.contains(text) }
    /**
     * Throws NoSuchElementException if no field has exactly this hint.
     */
    private fun Activity.field(hint: String) = all().filterIsInstance<EditText>().first { it.hint?.toString() == hint }
    /**
     * EditTexts are excluded so that a field holding the same text as a button label is never
     * tapped by mistake.
     */
    private fun Activity.tap(label: String) { all().first { it !is EditText && it.text.toString() == label }.performClick() }
    private fun Activity.tapLast(label: String) { all().last { it !is EditText && it.text.toString() == label }.performClick() }

    /** Taps the upload card with this caption and answers its file picker with the given files. */
    private fun Activity.pickWith(caption: String, vararg uris: Uri) {
        (all().first { it.text.toString() == caption }.parent as View).performClick()
        // The upload card's click launched a picker for a result; its intent is replied to below
        // so the screen gets its request code back.
        val asked = shadowOf(this).nextStartedActivityForResult
        val data = Intent().setData(uris[0])
        // For several files the clip data lists all of them, the first as its initial item, while
        // data still holds only the first.
        if (uris.size > 1) data.clipData = android.content.ClipData.newRawUri("", uris[0]).apply { uris.drop(1).forEach { addItem(android.content.ClipData.Item(it)) } }
        // Delivers the result to the activity as if the picker had returned RESULT_OK.
        shadowOf(this).receiveResult(asked.intent, Activity.RESULT_OK, data)
    }

    private fun waitFor(done: () -> Boolean) {
        // 5_000_000_000 ns is a five-second limit.
        val end = System.nanoTime() + 5_000_000_000
        while (!done() && System.nanoTime() < end) {
            // Drains the main looper each round, and the short sleep lets background threads
            // answering the server make progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Checks once more at the end, so a timeout fails the test with "timed out".
        assertTrue("timed out", done())
    }

    /**
     * Sends the JSON body straight to the server with an X-Agent-Token header, outside the app,
     * and fails unless the reply is HTTP 200.
     */
    private fun post(path: String, body: JSONObject) {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("X-Agent-Token", "standin-agent-token")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        assertEquals(200, c.responseCode)
    }
}
