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
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import java.time.Duration
import java.time.LocalDate

/** 表格填写、对账单结算单和下载发票附件三屏：每个活儿对着替身电脑跑一遍，外加它们依靠的规则。 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ToolScreensTest {

    companion object {
        /**
         * Stays 0 until startStandIn stores what startAt returns; base and every HTTP call build
         * on it, so no call may run before the class setup.
         */
        private var port = 0
        private val server = Class.forName("StandInServer")

        @JvmStatic @BeforeClass
        fun startStandIn() {
            port = server.getMethod("startAt", String::class.java, String::class.java).invoke(null, BuildConfig.HUB_URL, null) as Int
        }

        @JvmStatic @AfterClass
        fun stopStandIn() {
            server.getMethod("stop").invoke(null)
        }
    }

    /**
     * Read on each use, because each Robolectric test has its own application.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val base get() = "http://127.0.0.1:$port"

    @Before
    fun pair() {
        connectStandIn(ctx)
    }

    // ── rules ──

    @Test
    fun tableWritePathsPickTheScreenAndItsFirstPage() {
        // The path check accepts a mixed-case, underscored form of the table-write path and
        // rejects other automation paths.
        assertTrue(TableWriteCopy.isTableWritePath("/Automation/Table_Write"))
        assertFalse(TableWriteCopy.isTableWritePath("/automation/deduct-letter"))
        // pageFromPath takes only the first segment after table-write, and gives "hub" when there
        // is none.
        assertEquals("sike", TableWriteCopy.pageFromPath("/automation/table-write/sike"))
        assertEquals("quick", TableWriteCopy.pageFromPath("/automation/table-write/quick/master"))
        assertEquals("hub", TableWriteCopy.pageFromPath("/automation/table-write"))
        // backTo gives null when the page is already the target; otherwise it gives the target.
        assertNull(TableWriteCopy.backTo("sike", "sike"))
        assertEquals("sike", TableWriteCopy.backTo("history", "sike"))
    }

    @Test
    fun billSheetLabelFallsBackToTheFileName() {
        assertEquals("达州对账单", BillResultSummaryLabel(BillMakeActivity.Sheet("达州对账单", "a.xlsx")))
        // A blank sheet title falls back to the file name.
        assertEquals("a.xlsx", BillResultSummaryLabel(BillMakeActivity.Sheet("  ", "a.xlsx")))
    }

    @Test
    fun annexDateRangeMustRunForwardUnlessAllDates() {
        // The all-dates flag skips every range check, even with both dates empty.
        assertNull(InvoiceAnnexActivity.rangeProblem("", "", true))
        assertEquals("请选好开票日期的起止", InvoiceAnnexActivity.rangeProblem("2024-03-01", "", false))
        assertEquals("开始日期不能晚于结束日期", InvoiceAnnexActivity.rangeProblem("2024-03-02", "2024-03-01", false))
        assertNull(InvoiceAnnexActivity.rangeProblem("2024-03-01", "2024-03-01", false))
        // "last" means the whole previous month; from 15 March 2024 that is 1 to 29 February, a
        // leap-year February.
        assertEquals("2024-02-01" to "2024-02-29", InvoiceAnnexActivity.quickRange("last", LocalDate.of(2024, 3, 15)))
    }

    @Test
    fun masterRunWithNoTableIsRefusedWithoutAsking() {
        // With no master table picked, the run is refused with a toast, and the banner and hint
        // stay as they were.
        val a = open<TableWriteActivity>("/automation/table-write/master")
        waitFor { a.banner() == "已就绪" }
        a.tap("按总表填写")
        assertEquals("请先选数据总表", ShadowToast.getTextOfLatestToast())
        assertEquals("待确认", a.banner())
        assertEquals(TableWriteCopy.HINT, a.resultBox.text.toString())
    }

    // ── table write jobs ──

    @Test
    fun quickFillRunsTheTickedTemplateOnPastedLines() {
        val a = open<TableWriteActivity>("/automation/table-write/quick")
        waitFor { a.has("光伏电站巡检记录表") }
        a.tap("光伏电站巡检记录表")
        a.field("贴上要填的内容，一行一条").setText("李建国 ST-001\n王秀英 ST-002")
        a.tap("开始填写")
        waitFor { a.resultBox.text.contains("quick-") }
        // The result box's last line starting with "quick-" is the result file name, and fetch
        // pulls the job id out of it.
        val out = fetch(a.resultBox.text.lines().last { it.startsWith("quick-") })
        assertTrue(out, out.contains("李建国 ST-001") && out.contains("\"T-1\""))
    }

    @Test
    fun masterFillRunsOnBothTablesAndSavesToThePhone() {
        val a = open<TableWriteActivity>("/automation/table-write/master")
        a.pickWith("选数据总表", file("总表.xlsx", "户号,电量"))
        // The name shows at the pick; the job id comes with the upload's reply.
        waitFor { a.has("选数据总表 · 总表.xlsx") && a.masterJobId.isNotBlank() }
        // Two files go through the multi-pick path, so the caption lists both names.
        a.pickWith("选待填表", file("待填1.xlsx", "户号"), file("待填2.xlsx", "户号"))
        waitFor { a.has("选待填表 · 待填1.xlsx、待填2.xlsx") }
        a.tap("按总表填写")
        waitFor { a.resultBox.text.contains("master-") }
        val out = fetch(a.resultBox.text.lines().last { it.startsWith("master-") })
        assertTrue(out, out.contains("总表.xlsx") && out.contains("待填2.xlsx"))
        a.tap(TableWriteCopy.DOWNLOAD)
        // ReadyCorner.compact turns the text into the short form the banner shows.
        waitFor { a.banner() == ReadyCorner.compact("已保存 1 份到手机") }
        // The saved name is rebuilt from the job-N id that appears in the result box.
        assertEquals("已保存到手机：Download/master-${Regex("job-\\d+").find(a.resultBox.text)!!.value}-结果.xlsx", ShadowToast.getTextOfLatestToast())
        a.tap("填写结果")
        // Tapping the results row starts MadeFilesActivity with the made files in its "files"
        // extra.
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MadeFilesActivity::class.java.name, next.component?.className)
        assertTrue(next.getStringExtra("files").orEmpty().contains("master-"))
    }

    @Test
    fun emptyFillPollsItsStatusUntilDone() {
        val a = open<TableWriteActivity>("/automation/table-write/empty")
        a.pickWith("选待填表交给电脑", file("空表.xlsx", "姓名,电话"))
        waitFor { a.has("选待填表交给电脑 · 空表.xlsx") }
        a.tap("开始填写")
        // advance is needed because this job is only seen as done through status polls that are
        // posted with a delay.
        waitFor(advance = true) { a.resultBox.text.contains("已处理 1 个文件：空表.xlsx") }
        assertTrue(a.has(TableWriteCopy.SHARE))
    }

    @Test
    fun sourcePrefsAreSavedAndComeBackOnTheNextVisit() {
        val a = open<TableWriteActivity>("/automation/table-write/empty")
        waitFor { a.banner() == "已就绪" }
        // Toggles the supplement source; the second screen below must show it ticked, so the saved
        // setting has to be read back on a new visit.
        a.tap("补充表 · 未选")
        a.tap("保存数据源")
        waitFor { ShadowToast.getTextOfLatestToast() == "数据源已保存" }
        val b = open<TableWriteActivity>("/automation/table-write/empty")
        waitFor { b.has("补充表 · 已选") }
    }

    @Test
    fun seqFillJoinsSourceAndTargetJobs() {
        val a = open<TableWriteActivity>("/automation/table-write/seq")
        a.pickWith(TableWriteCopy.PICK_SRC, file("巡检.xlsx", "序号"))
        waitFor { a.has("${TableWriteCopy.PICK_SRC} · 巡检.xlsx") }
        a.pickWith(TableWriteCopy.PICK_TGT, file("台账.xlsx", "序号"))
        waitFor { a.has("${TableWriteCopy.PICK_TGT} · 台账.xlsx") }
        a.tap("开始填写")
        waitFor { a.resultBox.text.contains("seq-") }
        val out = fetch(a.resultBox.text.lines().last { it.startsWith("seq-") })
        assertTrue(out, out.contains("source_job_id") && out.contains("target_job_id"))
    }

    @Test
    fun sikeCountsTheRosterAndPastedNumbers() {
        // The title extra replaces the page title.
        val a = open<TableWriteActivity>("/automation/table-write/sike", "四可安装统计表")
        assertEquals("四可安装统计表", a.findViewById<TextView>(R.id.pageTitle).text.toString())
        a.pickWith(TableWriteCopy.PICK_SIKE_SUM, file("名单.xlsx", "编号"))
        waitFor { a.has("${TableWriteCopy.PICK_SIKE_SUM} · 名单.xlsx") }
        a.field("也可以贴编号，一行一个").setText("A001\nA002")
        a.tap("开始统计")
        waitFor { a.resultBox.text.contains("已处理 1 个文件：名单.xlsx") }
    }

    @Test
    fun historyPreviewsAndDeletesAFilledTable() {
        // The job is created straight over HTTP, without the screen, so the history list has an
        // entry before the screen opens.
        val job = post("/api/agent/workspace/automation/table-write/quick/run", JSONObject().put("text", "历史一行"))
        get("/api/agent/workspace/jobs/${job.getString("job_id")}")
        val a = open<TableWriteActivity>("/automation/table-write")
        a.tap(TableWriteCopy.HISTORY)
        // A history line shows the quick-fill label, then "quick-<job id>-结果.txt".
        val line = "${TableWriteCopy.QUICK} · quick-${job.getString("job_id")}-结果.txt"
        waitFor { a.has(line) }
        a.tap("预览")
        waitFor { a.resultBox.text.contains("历史一行") }
        a.tap("删除")
        waitFor { !a.has(line) }
    }

    // ── bill make ──

    @Test
    fun billMakeAnalysesTheTableAndMakesOnlyThePickedSheets() {
        val a = open<BillMakeActivity>("/automation/bill-make")
        waitFor { a.has("华夏结算单") }
        // The upload is comma-separated text under an .xlsx name, with three company rows in two
        // regions.
        a.pickWith("上传总表", file("总表.xlsx", "地区,公司,月份,电量\n达州,示例甲号企业,2024-05,100\n达州,示例乙号企业,2024-05,0\n广安,示例丙号企业,2024-05,30"))
        waitFor { a.has("广安 · 1家") }
        // Only the bill kind and one group are picked, so the fetched request must hold exactly
        // one selection, g1, with kind bill.
        a.tap("只出对账单")
        a.tap("广安 · 1家")
        a.tap("开始生成")
        waitFor(advance = true) { a.has("已处理 1 个文件：总表.xlsx") }
        // The preview row reads "预览 " followed by the result file name; the prefix is stripped to
        // get the name.
        val sheet = a.all().first { it.text.startsWith("预览 bill-make-") }.text.removePrefix("预览 ").toString()
        val out = fetch(sheet)
        assertTrue(out, out.contains("""selections = [{"id":"g1","kinds":["bill"]}]"""))
        a.tap("删除")
        // After the delete, the sheet name the screen showed on opening is gone.
        waitFor { !a.has("华夏结算单") }
    }

    // ── invoice annex ──

    @Test
    fun annexRunsByRegionAndLastMonthAndSavesToThePhone() {
        val a = open<InvoiceAnnexActivity>("/automation/invoice-annex")
        waitFor { a.has("海宁市") }
        a.tap("海宁市")
        a.tap("上月")
        a.tap("开始下载")
        waitFor(advance = true) { a.has("已取完") }
        // Takes the text holding "结果.txt", then the line in it that names the invoice-annex result
        // file.
        val name = a.all().map { it.text.toString() }.first { it.contains("结果.txt") }.lines().first { it.startsWith("invoice-annex-") }
        // Computed again from today so it matches the range the screen worked out for "上月".
        val range = InvoiceAnnexActivity.quickRange("last", LocalDate.now())!!
        // The result file holds the region line with the start date on the line right after it.
        assertTrue(fetch(name).contains("region = \"海宁市\"\ndate_from = \"${range.first}\""))
        a.tap("保存到手机")
        waitFor { a.banner() == ReadyCorner.compact("已保存 1 个到手机") }
        assertEquals("已保存到手机：Download/发票附件/$name", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun annexFromUploadedCodesPausesAndResumes() {
        val a = open<InvoiceAnnexActivity>("/automation/invoice-annex")
        a.pickWith("上传含发票编号的材料", file("码1.png", "q1"), file("码2.png", "q2"))
        waitFor { a.has("码1.png、码2.png") }
        a.tap("开始下载")
        waitFor { a.has("暂停") }
        a.tap("暂停")
        waitFor { a.has("继续") }
        // While paused, the banner reads "已暂停".
        assertEquals("已暂停", a.banner())
        a.tap("继续")
        waitFor(advance = true) { a.has("已取完") }
        // After resuming, both uploaded files are reported as done.
        assertTrue(a.has("已处理 2 个文件：码1.png、码2.png"))
    }

    @Test
    fun annexExportFolderIsSetOnThePc() {
        val a = open<InvoiceAnnexActivity>("/automation/invoice-annex")
        waitFor { a.banner() == "已就绪" }
        a.tap("电脑导出位置 · 默认")
        // The folder prompt is the newest dialog, and its first EditText takes the path.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText("D:\\发票附件")
        // Pressing the positive button sends the folder; the row label and a toast confirm it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { a.has("电脑导出位置 · D:\\发票附件") }
        assertEquals("导出位置已保存", ShadowToast.getTextOfLatestToast())
    }

    // ── helpers ──

    /** 照 NativeFeatureRouter 的样子带上 feature_path 和 feature_title 打开。 */
    private inline fun <reified T : Activity> open(path: String, title: String? = null): T {
        // A null title still goes in as a null string extra.
        val intent = Intent(ctx, T::class.java).putExtra("feature_path", path).putExtra("feature_title", title)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    private fun file(name: String, text: String): Uri =
        Uri.fromFile(File(ctx.cacheDir, name).apply { writeText(text) })

    /**
     * Depth-first over the whole tree; buttons and edit fields count because they are TextViews,
     * and hidden views are included.
     */
    private fun views(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { views(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun Activity.all() = views(window.decorView)
    /**
     * A substring match, so a longer label that contains the text also counts.
     */
    private fun Activity.has(text: String) = all().any { it.text.contains(text) }
    private fun Activity.banner() = findViewById<TextView>(R.id.pageReady).text.toString()
    /**
     * Throws NoSuchElementException if no edit field has exactly that hint.
     */
    private fun Activity.field(hint: String) = all().filterIsInstance<EditText>().first { it.hint?.toString() == hint }
    /**
     * Needs an exact label and skips edit fields, so typed text equal to a label is never tapped.
     */
    private fun Activity.tap(label: String) { all().first { it !is EditText && it.text.toString() == label }.performClick() }

    /** 点上传卡片，再把文件当作选择器的结果交回去。 */
    private fun Activity.pickWith(caption: String, vararg uris: Uri) {
        (all().first { it.text.toString().startsWith(caption) }.parent as View).performClick()
        // The picker request the card click recorded; without one this is null and the next step
        // fails.
        val asked = shadowOf(this).nextStartedActivityForResult
        val data = Intent().setData(uris[0])
        // With more than one file, the first Uri also goes in the data, and every Uri goes into
        // clipData in pick order.
        if (uris.size > 1) data.clipData = android.content.ClipData.newRawUri("", uris[0]).apply { uris.drop(1).forEach { addItem(android.content.ClipData.Item(it)) } }
        // Delivers the picked files to the activity as the result of that exact request.
        shadowOf(this).receiveResult(asked.intent, Activity.RESULT_OK, data)
    }

    /** advance 时让主线程的钟往前走，好让两秒一次的进度查询到点。 */
    private fun waitFor(advance: Boolean = false, done: () -> Boolean) {
        // An 8-second wall-clock limit for each wait.
        val end = System.nanoTime() + 8_000_000_000
        while (!done() && System.nanoTime() < end) {
            // Moves the looper's clock 200 ms each pass, so a two-second poll fires about every
            // ten passes.
            if (advance) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            else shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // done is checked once more after the loop, so a condition met on the last pass still
        // passes.
        assertTrue("timed out", done())
    }

    private fun call(path: String, body: JSONObject?): String {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.setRequestProperty("X-Agent-Token", "standin-agent-token")
        if (body != null) {
            // A body makes the request a POST; without one it stays a GET.
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Anything but 200 fails the test before the body is read.
        assertEquals(200, c.responseCode)
        return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    private fun post(path: String, body: JSONObject) = JSONObject(call(path, body))
    private fun get(path: String) = JSONObject(call(path, null))

    /** 替身电脑上某个任务的结果文件：它写着交进去的文件、行和字段。 */
    private fun fetch(resultName: String): String {
        val job = Regex("job-\\d+").find(resultName)!!.value
        // The name holds non-ASCII characters, so it is URL-encoded into the query.
        return call("/api/agent/workspace/jobs/$job/file?name=" + java.net.URLEncoder.encode(resultName, "UTF-8"), null)
    }
}
