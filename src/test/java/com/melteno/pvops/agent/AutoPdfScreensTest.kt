/*
 * Drives the auto PDF make and smart screens end to end under Robolectric, against StandInServer.
 * Each test pairs afresh, builds a screen through make or the smart intent, and taps views by
 * their visible text. Because replies arrive asynchronously, it polls with waitFor until the
 * expected text shows. Every screen built is kept in made so close can tear the screens down
 * newest first. Saved PDFs are checked through the MediaStore rows that the shadow content
 * resolver recorded, then read back as bytes.
 */
package com.melteno.pvops.agent

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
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

/** The auto PDF screens' jobs against the stand-in workshop. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AutoPdfScreensTest {
    companion object {
        /**
         * Looked up by its bare name with no package, and then stop is invoked reflectively as a
         * static method, with null as the receiver.
         */
        private val server = Class.forName("StandInServer")

        @JvmStatic @AfterClass
        fun stopStandIn() {
            server.getMethod("stop").invoke(null)
        }
    }

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /** The screens a test made; a reply that lands after the test must not redraw them in the next one. */
    private val made = ArrayList<ActivityController<out Activity>>()

    @Before
    fun pair() {
        // A fresh stand-in for every test, so one test's PDFs never show in another's history.
        pairWithStandIn(ctx)
    }

    @After
    fun close() = made.asReversed().forEach { runCatching { it.pause().stop().destroy() } }

    @Test
    fun autoPdfTileOpensTheMakeScreenAndTheSmartPathItsOwn() {
        // A plain Activity is enough to start from, since the test only reads the intent that
        // PhoneTools.open starts.
        val tools = Robolectric.buildActivity(Activity::class.java).setup().get()
        PhoneTools.open(tools, FloatingTile("auto_pdf", "自动PDF制作"))
        // The intent is read from the shadow, not launched; the test builds the make screen from
        // it by hand below.
        val make = shadowOf(tools).nextStartedActivity
        assertEquals(AutoPdfMakeActivity::class.java.name, make.component?.className)
        assertEquals("one", make.getStringExtra("pdf_tab"))
        assertEquals(AutoPdfSmartActivity::class.java.name, NativeFeatureRouter.intentFor(ctx, "/automation/pdf/smart").component?.className)
        val a = Robolectric.buildActivity(AutoPdfMakeActivity::class.java, make).setup().also { made += it }.get()
        // has scans every TextView in the window, so this passes as soon as the file-pick label is
        // on screen.
        assertTrue(a.has(AutoPdfCopy.PICK_FILES))
    }

    @Test
    fun previewWithNoFilePickedIsRefusedWithoutAJob() {
        val a = make("photos")
        a.tap(AutoPdfCopy.PREVIEW)
        // The refusal is posted through the main looper, which waitFor idles before it reads the
        // toast.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("请先导入材料", ShadowToast.getTextOfLatestToast())
        // An empty jobId shows that the refused preview never created a job.
        assertEquals("", a.jobId)
    }

    @Test
    fun photosAreRecognisedPreviewedMadeAndSavedToDownloads() {
        val a = make("photos")
        a.findViewById<EditText>(R.id.aiInput).setText("李四户")
        // Both files go into one picker result, the first as the intent's data and all of them as
        // clip items.
        a.pickWith(AutoPdfCopy.PICK_PHOTOS, file("1.jpg", "front"), file("2.jpg", "back"))
        a.tap(AutoPdfCopy.RECOGNIZE)
        // Recognition has finished when busy is false and the household name appears together with
        // a page count of 2.
        waitFor { !a.busy && a.has("· 李四户 · 2 页") }
        a.tap(AutoPdfCopy.PREVIEW)
        waitFor { !a.busy && a.has("预览·智能命名") }
        a.tap(AutoPdfCopy.MAKE)
        // The saved name begins with the household typed into aiInput.
        waitFor { a.has("已保存到手机：Download/李四户_") }
        a.assertPdfSaved("李四户_")
    }

    @Test
    fun historyListsTheMadePdfAndDeletesIt() {
        val a = make("zip")
        a.pickWith(AutoPdfCopy.PICK_FILES, file("王五户_1.jpg", "x"))
        a.tap(AutoPdfCopy.MAKE)
        waitFor { a.has("已保存到手机") }
        a.tap("历史")
        // Both texts must show in the same poll: the one-page history row and the recent-jobs
        // heading.
        waitFor { a.has(" · 1 页 · ") && a.has("最近任务") }
        // tapLast takes the last delete label in view order; the confirm dialog's positive button
        // then removes the row.
        a.tapLast("删除")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { a.has("还没有成稿") }
    }

    @Test
    fun pcFolderIsBrowsedImportedAndMade() {
        val a = make("prefs")
        // The prefs tab lists PC folders, and each tap goes one level down, so the path shown is
        // the chain of folders tapped.
        waitFor { a.has("📁 桌面") }
        a.tap("📁 桌面")
        waitFor { a.has("📁 张三户") }
        a.tap("📁 张三户")
        waitFor { a.has("电脑目录 桌面/张三户") }
        a.tap("设为保存位置")
        // Setting the save place copies the browsed path into the dir field.
        assertEquals("桌面/张三户", a.dirInput?.text.toString())
        a.tap("导入这个目录")
        waitFor { a.has("已从电脑导入：桌面/张三户") }
        a.tap(AutoPdfCopy.MAKE)
        waitFor { a.has("已保存到手机：Download/张三户_") }
        a.assertPdfSaved("张三户_")
    }

    @Test
    fun prefsSaveThePlaceAndTheNamingTemplate() {
        val a = make("prefs")
        waitFor { a.has("📁 桌面") }
        a.dirInput?.setText("D:/成稿")
        a.tap("保存")
        waitFor { ShadowToast.getTextOfLatestToast() == "已保存电脑路径" }
        a.tap("${AutoPdfCopy.PICK_TEMPLATE}：户主_日期")
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // performItemClick needs a row view, so the adapter builds row 2 on demand; position and
        // id are both 2.
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2)
        waitFor { ShadowToast.getTextOfLatestToast() == "已用材料名_日期" }
        waitFor { a.has("${AutoPdfCopy.PICK_TEMPLATE}：材料名_日期") }
        // A second screen reading back D:/成稿 shows the saved path outlives the screen it was typed
        // on.
        val again = make("prefs")
        waitFor { again.dirInput?.text.toString() == "D:/成稿" }
    }

    @Test
    fun disasterFilesAreScanned() {
        val a = make("one")
        a.field("灾情标签，如 台风").setText("台风")
        a.tap("扫描灾情材料")
        // The test only checks that the scan was acknowledged, not what it found.
        waitFor { a.has("已收到") }
    }

    @Test
    fun smartHouseholdIsOpenedAndExportedToDownloads() {
        val a = (Robolectric.buildActivity(AutoPdfSmartActivity::class.java,
            NativeFeatureRouter.intentFor(ctx, "/automation/pdf/smart")).setup().also { made += it }.get())
        // The row text joins the owner, the station and the item count, and it appears only once
        // the smart screen's first load has arrived.
        waitFor { a.has("李建国 · 李建国屋顶电站 · 2 件") }
        a.tap("李建国 · 李建国屋顶电站 · 2 件")
        waitFor { a.has("电站停运待指派") }
        a.tap(AutoPdfCopy.DOWNLOAD)
        waitFor { a.has("已保存到手机：Download/李建国_") }
        a.assertPdfSaved("李建国_")
    }

    // ---------------------------------------------------------------- helpers

    private fun make(tab: String): AutoPdfMakeActivity = (Robolectric.buildActivity(AutoPdfMakeActivity::class.java,
        Intent(ctx, AutoPdfMakeActivity::class.java).putExtra("pdf_tab", tab)).setup().also { made += it }.get())

    /**
     * Written to the cache dir and passed as file URIs, which the screens read in the same way as
     * picked content.
     */
    private fun file(name: String, text: String): Uri = Uri.fromFile(File(ctx.cacheDir, name).apply { writeText(text) })

    /** The Downloads row the screen wrote holds a real PDF; its 打开 button hands that row to a viewer. */
    private fun Activity.assertPdfSaved(prefix: String) {
        // The shadow resolver records every insert; the last one is the PDF this screen has just
        // saved.
        val row = shadowOf(contentResolver).insertStatements.last().contentValues
        assertTrue(row.getAsString(MediaStore.Downloads.DISPLAY_NAME).startsWith(prefix))
        assertEquals("Download", row.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        all().first { it.text.startsWith("打开 $prefix") }.performClick()
        // The open button starts a viewer intent whose data is the URI of the Downloads row.
        val uri = shadowOf(this).nextStartedActivity.data!!
        assertEquals(MediaStore.AUTHORITY, uri.authority)
        // ISO_8859_1 maps each byte to one char, so the binary body decodes without loss and the
        // header and trailer markers compare as text.
        val pdf = String(contentResolver.openInputStream(uri)!!.use { it.readBytes() }, Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-") && pdf.trimEnd().endsWith("%%EOF"))
    }

    /**
     * Depth-first collection of every TextView, including buttons and EditTexts, since both extend
     * TextView.
     */
    private fun views(v: View): List<TextView> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { views(v.getChildAt(it)) }
        is TextView -> listOf(v)
        else -> emptyList()
    }

    private fun Activity.all() = views(window.decorView)
    private fun Activity.has(text: String) = all().any { it.text.contains(text) }
    private fun Activity.field(hint: String) = all().filterIsInstance<EditText>().first { it.hint?.toString() == hint }
    /**
     * EditTexts are skipped, so typed text that happens to equal a label is never tapped in place
     * of the button.
     */
    private fun Activity.tap(label: String) { all().first { it !is EditText && it.text.toString() == label }.performClick() }
    private fun Activity.tapLast(label: String) { all().last { it !is EditText && it.text.toString() == label }.performClick() }

    /** Taps the picker button and answers its content picker with the given files. */
    private fun Activity.pickWith(label: String, vararg uris: Uri) {
        tap(label)
        // The picker request is taken from the shadow and answered directly, so no real picker
        // ever shows.
        val asked = shadowOf(this).nextStartedActivityForResult
        val data = Intent().setData(uris[0])
        // newRawUri holds the first URI and the rest are added after it, so picking N files gives
        // N clip items.
        data.clipData = android.content.ClipData.newRawUri("", uris[0]).apply { uris.drop(1).forEach { addItem(android.content.ClipData.Item(it)) } }
        shadowOf(this).receiveResult(asked.intent, Activity.RESULT_OK, data)
    }

    private fun waitFor(done: () -> Boolean) {
        // Five seconds in nanoseconds; each round idles the main looper to run posted UI work,
        // then sleeps so background replies can land.
        val end = System.nanoTime() + 5_000_000_000
        while (!done() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // done is checked once more after the loop, so a condition that is met right at the
        // deadline still passes.
        assertTrue("timed out", done())
    }
}
