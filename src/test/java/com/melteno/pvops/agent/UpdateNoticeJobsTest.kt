package com.melteno.pvops.agent

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.util.AttributeSet
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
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

// App updates, notifications and file previews (issue 15 jobs 8-10), each against the stand-in hub and PC.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class UpdateNoticeJobsTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * A shadow of the notification manager, read again on each use, so it belongs to the current
     * test's application.
     */
    private val notices get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    /**
     * FileProvider keeps the roots it first resolved (one test's cache dir) for the whole JVM, while each
     * Robolectric test has its own cache dir: forget them before and after each test.
     */
    private fun forgetProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    @Before
    fun start() {
        // Done before pairing, so any share Uri made in this test resolves against this test's
        // cache dir.
        forgetProviderRoots()
        pairWithStandIn(ctx)
    }

    @After
    fun stop() {
        forgetProviderRoots()
        AppUpdatePoller.stop()
        ConnectionMonitor.stop()
        StandInServer.stop()
    }

    /**
     * Depth-first: the view itself first, then each child in order, giving the first hit.
     */
    private fun find(v: View, hit: (View) -> Boolean): View? = when {
        hit(v) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), hit) }
        else -> null
    }

    /** Taps the text [label], or the row holding it. */
    private fun Activity.click(label: String) {
        var v = find(window.decorView) { it is TextView && it.text.toString() == label }
        // Climbs the parent chain to the nearest view with a click listener; if none has one, v
        // ends null and the call throws.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    private inline fun <reified A : Activity> opened(from: Activity): A {
        // Runs pending posts first, since the start of the next activity may be posted rather than
        // immediate.
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(from).nextStartedActivity
        assertEquals(A::class.java.name, next.component?.className)
        // Checks which class was started, then builds that intent into a live activity.
        return Robolectric.buildActivity(A::class.java, next).setup().get()
    }

    private fun meTile(id: String): AppCompatActivity {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, so its grid can be found on the next line.
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, ProfileFragment()).commitNow()
        val list = a.findViewById<RecyclerView>(R.id.profileGrid)!!
        // The position comes from the same tile list the fragment shows; the arguments must give
        // the same order.
        val pos = MeMenu.tiles(false, "", 0).indexOfFirst { it.id == id }
        list.scrollToPosition(pos)
        // After scrolling, idling lays out the row, so its view holder exists.
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(R.id.tileRoot)!!.performClick()
        return a
    }

    /**
     * Lowercase hex with two digits per byte, the form the hub's sha256 is compared in.
     */
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** The installer got the package through the FileProvider: a copy under cache/share, read-only. */
    private fun assertHandedToInstaller(view: Intent, apk: File) {
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/vnd.android.package-archive", view.type)
        assertEquals(UpdateInstallGate.fileProviderAuthority(ctx.packageName), view.data!!.authority)
        // The installer gets a provider Uri under /share/, never the file's own path.
        assertEquals("/share/${apk.name}", view.data!!.encodedPath)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The shared copy must match the downloaded package byte for byte.
        assertArrayEquals(apk.readBytes(), File(ctx.cacheDir, "share/${apk.name}").readBytes())
    }

    /** What the page handed to an installer (it also asks for the battery exemption on start). */
    private fun Activity.installerIntents() =
        generateSequence { shadowOf(this).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.toList()

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)!!.toString()
    /**
     * Both throw if the notice has no such extra.
     */
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)!!.toString()

    @Test
    fun backgroundPollDownloadsTheUpdateAndItsNoticeOpensTheInstaller() {
        // The hub's offered update serves as the reference for size and hash.
        val hub = runBlocking { ApiClient.fetchAppUpdate(ctx) }
        // The poll the app starts with (ProcessRelay), auto-download on as it is by default.
        AppUpdatePoller.start(ProcessRelay.scope, ctx)
        waitFor("the ready notice", 30) { notices.getNotification(UpdateDownloadNotice.DONE_ID) != null }
        val done = notices.getNotification(UpdateDownloadNotice.DONE_ID)
        assertEquals("下载完成", done.title())
        assertEquals("v1.665.0 已下载完成，点击安装", done.text())
        // Version code 665 is the package behind v1.665.0 in the notice text.
        val apk = UpdateInstallGate.apkFile(ctx, 665)
        assertEquals(hub.sizeBytes, apk.length())
        assertEquals(hub.sha256, sha256(apk.readBytes()))

        // Tapping the notice opens the check-update page set to install, which hands the package on.
        val tap = shadowOf(done.contentIntent).savedIntent
        // The notice's PendingIntent holds the intent it will fire; tapping is simulated by
        // building that intent.
        assertEquals(CheckUpdateActivity::class.java.name, tap.component?.className)
        val page = Robolectric.buildActivity(CheckUpdateActivity::class.java, tap).setup().get()
        waitFor("the installer", 30) { page.shows("请确认系统安装提示") }
        assertHandedToInstaller(page.installerIntents().first(), apk)
    }

    @Test
    fun meCheckUpdateDownloadsThePackageAndHandsItToTheInstaller() {
        // Auto-download is off, so only the download tap fetches the package.
        Prefs.setAutoDownloadApk(ctx, false)
        val page = opened<CheckUpdateActivity>(meTile("check_update"))
        waitFor("the versions", 30) { page.shows(CheckUpdateCopy.DOWNLOAD) }
        assertTrue(page.shows("1.665.0"))
        page.click(CheckUpdateCopy.DOWNLOAD)
        waitFor("the installer", 30) { page.shows("请确认系统安装提示") }
        val apk = UpdateInstallGate.apkFile(ctx, 665)
        // The downloaded bytes must hash to what the hub reports.
        assertEquals(runBlocking { ApiClient.fetchAppUpdate(ctx) }.sha256, sha256(apk.readBytes()))
        assertHandedToInstaller(page.installerIntents().first(), apk)
    }

    @Test
    fun rescuePageRefusesACorruptPackageThenInstallsAFreshOne() {
        Prefs.setAutoDownloadApk(ctx, false)
        // A package of the right size whose bytes are wrong is already on the phone.
        val hub = runBlocking { ApiClient.fetchAppUpdate(ctx) }
        val apk = UpdateInstallGate.apkFile(ctx, hub.versionCode)
        // Zero bytes of the right size, so a size check alone passes and only the hash tells it
        // apart.
        apk.writeBytes(ByteArray(hub.sizeBytes.toInt()))
        // The main layout fails to inflate (its bottom bar throws), so MainActivity shows the rescue page.
        val main = Robolectric.buildActivity(MainActivity::class.java)
        // The factory is set before setup, so onCreate's inflation meets it; returning null lets
        // every other view inflate normally.
        main.get().layoutInflater.factory2 = object : LayoutInflater.Factory2 {
            override fun onCreateView(parent: View?, name: String, c: Context, attrs: AttributeSet): View? =
                if (name.endsWith("BottomNavigationView")) throw InflateException("BottomNavigationView") else null
            override fun onCreateView(name: String, c: Context, attrs: AttributeSet) = onCreateView(null, name, c, attrs)
        }
        val page = main.setup().get()
        waitFor("the refusal", 30) { page.shows("校验失败 SHA256，请再试一次") }
        // The corrupt file is deleted and nothing goes to an installer.
        assertFalse(apk.exists())
        assertEquals(emptyList<Intent>(), page.installerIntents())

        // The retry downloads a fresh package, and only a package that hashes right is handed on.
        page.click(ctx.getString(R.string.update_now))
        waitFor("the installer", 30) { page.shows("请确认系统安装提示") }
        assertEquals(hub.sha256, sha256(apk.readBytes()))
        assertHandedToInstaller(page.installerIntents().first(), apk)
    }

    @Test
    fun relayNoticesGoToTheInboxTheirDetailEachDestinationAndTheTabBadges() {
        Prefs.setAutoDownloadApk(ctx, false)
        fun relay(title: String, text: String) = LinkKeepService.showRelayNotification(ctx, title, text)
        relay("光伏生活未登录", "请在电脑上登录光伏生活")
        relay("派单任务完成", "今天 3 条工单已派出")
        relay("电脑端已更新", "重启后生效")
        relay("助手有新版本", "新版本 1.665.0 可以下载")
        // The same notice again within ten minutes is neither announced nor kept twice.
        relay("光伏生活未登录", "请在电脑上登录光伏生活")
        // The repeat within ten minutes is dropped, leaving four notices.
        assertEquals(4, notices.size())
        // The inbox lists the newest first.
        assertEquals(listOf("update", "main", "tools", "status"), NotificationInbox.list(ctx).map { it.dest })

        // Snapshot taken before MainActivity opens and reads the inbox.
        val all = notices.allNotifications
        // Unread notices light the home (status, main) and tools tabs; the update the Me tab.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)!!
        waitFor("the update dot", 30) { nav.getBadge(R.id.nav_settings)?.isVisible == true }
        // The home badge counts the status and main notices, 2; tools counts 1; the update shows
        // only as a dot on the Me tab.
        assertEquals(2, nav.getBadge(R.id.nav_home)!!.number)
        assertEquals(1, nav.getBadge(R.id.nav_tools)!!.number)

        // The update notice opens the check-update page; the others open their detail.
        val update = all.single { it.title() == "助手有新版本" }
        assertEquals(CheckUpdateActivity::class.java.name, shadowOf(update.contentIntent).savedIntent.component?.className)
        val status = all.single { it.title() == "光伏生活未登录" }
        val detail = Robolectric.buildActivity(NotificationDetailActivity::class.java, shadowOf(status.contentIntent).savedIntent).setup().get()
        assertTrue(detail.shows("请在电脑上登录光伏生活"))
        detail.click("去平台状态")
        assertEquals(StatusMonitorActivity::class.java.name, shadowOf(detail).nextStartedActivity.component?.className)

        // Each other record of the inbox opens its own detail, whose button goes where the notice points.
        fun goFrom(title: String, button: String): Intent {
            detail.click(title)
            val other = opened<NotificationDetailActivity>(detail)
            other.click(button)
            return shadowOf(other).nextStartedActivity
        }
        assertEquals("tools", goFrom("派单任务完成", "去工具中心").getStringExtra(MainActivity.EXTRA_TAB))
        assertEquals(MainActivity::class.java.name, goFrom("电脑端已更新", "打开助手").component?.className)
        val install = goFrom("助手有新版本", "下载安装")
        assertEquals(CheckUpdateActivity::class.java.name, install.component?.className)
        // The install button also sets EXTRA_INSTALL, so the page goes straight to installing.
        assertTrue(install.getBooleanExtra(CheckUpdateActivity.EXTRA_INSTALL, false))

        // What was read leaves the badges when a tab is tapped.
        nav.selectedItemId = R.id.nav_tools
        assertFalse(nav.getBadge(R.id.nav_home)!!.isVisible)
        assertFalse(nav.getBadge(R.id.nav_tools)!!.isVisible)
    }

    @Test
    fun loginAlertRingsThePickedToneWhenAPlatformIsNotLoggedIn() {
        val page = opened<LoginRemindActivity>(meTile("login_remind"))
        // The times come from the PC, so the page is ready once one shows.
        waitFor("the PC's times", 30) { page.shows("05:00 ›") }
        page.click("提醒登录")
        val tones = ShadowDialog.getLatestDialog() as AlertDialog
        val coin = LoginAlertTones.all.indexOfFirst { it.id == "coin" }
        // The tone is picked by its index in LoginAlertTones.all, then confirmed.
        tones.listView.performItemClick(null, coin, coin.toLong())
        tones.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The row then shows the picked tone's name.
        assertTrue(page.shows("硬币 ›"))
        page.click(ctx.getString(R.string.settings_login_clock_save))

        // Saving runs the alert check at once: 光伏生活 is not logged in on the PC.
        waitFor("the offline alert", 30) { notices.getNotification(2203) != null }
        val alert = notices.getNotification(2203)
        assertEquals("平台不在登录", alert.title())
        assertEquals("光伏生活 没有登录", alert.text())
        val channel = ctx.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(alert.channelId)
        // The alert's channel plays the raw resource of the picked tone.
        assertEquals(Uri.parse("android.resource://${ctx.packageName}/${R.raw.alert_coin}"), channel.sound)
        // Tapping the alert opens the platform status page.
        assertEquals(StatusMonitorActivity::class.java.name, shadowOf(alert.contentIntent).savedIntent.component?.className)
    }

    private fun peek(name: String, bytes: ByteArray?): FilePeekActivity {
        // Files live under cache/peek; null bytes leave the file absent.
        val file = File(ctx.cacheDir, "peek/$name").apply { parentFile!!.mkdirs() }
        bytes?.let { file.writeBytes(it) }
        return Robolectric.buildActivity(FilePeekActivity::class.java, FilePeek.intent(ctx, file, name)).setup().get()
    }

    @Test
    fun filePeekPreviewsTextImageAndTableAndSharesThem() {
        assertTrue(peek("巡检记录.txt", "青山电站 3 号逆变器告警已处理".toByteArray()).shows("青山电站 3 号逆变器告警已处理"))

        val png = ByteArrayOutputStream().also {
            // A 40×30 PNG made with the JVM's ImageIO, so the decoded bitmap size can be checked.
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        val image = find(peek("现场.png", png).window.decorView) { it is ImageView } as ImageView
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        assertEquals(40 to 30, bitmap.width to bitmap.height)

        val sheet = peek("工单.csv", "站名,状态,处理人\n青山电站,已处理,张工\n".toByteArray())
        assertTrue(sheet.shows("处理人") && sheet.shows("青山电站") && sheet.shows("张工"))
        sheet.click("分享")
        // Share goes through a chooser, whose EXTRA_INTENT holds the actual send intent.
        val send = shadowOf(sheet).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/csv", send.type)
        // The stream Uri is the share copy, its name encoded in the path.
        assertEquals("/share/" + Uri.encode("工单.csv"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.encodedPath)

        // A file gone before it is opened shows so, with nothing to save or share.
        val gone = peek("已删除.pdf", null)
        assertTrue(gone.shows("文件不在了"))
        // A missing file shows a note and no share button.
        assertFalse(gone.shows("分享"))
    }

    @Test
    fun filePeekShowsANoteForADamagedArchiveOrDocument() {
        val junk = "not a real file".toByteArray()
        // Bytes that are no real archive or document get a "cannot open" note instead of a
        // preview.
        assertTrue(peek("材料.zip", junk).shows("这份压缩包打不开"))
        assertTrue(peek("合同.docx", junk).shows("这份文档打不开"))
    }
}
