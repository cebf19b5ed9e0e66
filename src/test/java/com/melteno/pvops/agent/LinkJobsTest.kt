/*
 * Exercises the phone's link to its hub and PC from the app's own start screens. Coverage runs
 * from connecting and signing out, through the link's fallback, the version and hold dialogs and a
 * password changed elsewhere, to first run and the keep-alive watchdog. Most tests start
 * StandInServer at BuildConfig.HUB_URL, pair through pair, then build MainActivity or
 * ConnectActivity and wait on their asynchronous work with waitFor. reset runs both before and
 * after every test, since the server, ConnectionMonitor, WorkshopHealth and VersionGate all keep
 * process-wide state.
 */
package com.melteno.pvops.agent

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Connect, keeping the link, first run and the keep-alive watch, each from the app's start against the stand-in.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class LinkJobsTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val phone = "13800138000"
    private val base = BuildConfig.HUB_URL

    /** The link's state lives in process-wide objects: each test starts from none. */
    @Before
    @After
    fun reset() {
        StandInServer.stop()
        ConnectionMonitor.stop()
        // Cleared so that a password changed in one test does not send the next test back to
        // connect.
        WorkshopHealth.passwordChanged = false
        WorkshopHealth.clearAccountHold()
        // A backend reply with every check true resets VersionGate, so no version prompt carries
        // over.
        VersionGate.note(WorkshopHealth.Inspect(true, true, true), 1)
    }

    /**
     * Depth-first search that returns the first view the predicate accepts, the root included.
     */
    private fun find(v: View, hit: (View) -> Boolean): View? = when {
        hit(v) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), hit) }
        else -> null
    }

    /** Taps the view holding the text [label], or the row around it that takes the tap. */
    private fun click(root: View, label: String) {
        var v: View? = find(root) { it is TextView && it.text.toString() == label }
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        // v!! fails the test when no ancestor takes clicks, and idling afterwards runs what the
        // click posted.
        v!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * True only for a showing AlertDialog whose full view text contains s; a dialog of any other
     * kind gives false.
     */
    private fun dialogShows(s: String) =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { d -> d.isShowing && shadowOf(d.window!!.decorView).innerText().contains(s) } == true

    private fun confirmLatest(button: Int = AlertDialog.BUTTON_POSITIVE) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The activities [from] started until now, oldest first. */
    private fun started(from: Activity): List<Intent> =
        generateSequence { shadowOf(from).nextStartedActivity }.toList()

    private inline fun <reified A : Activity> opened(next: Intent?): A {
        // A null intent fails here, with the expected class name in the message.
        assertEquals(A::class.java.name, next?.component?.className)
        return Robolectric.buildActivity(A::class.java, next).setup().get()
    }

    private fun deadPort(): Int = ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }

    /**
     * A phone paired with the stand-in account through the app's connect, past its first run; a test whose point is
     * the route writes it: [public] is the pipe, [lan] the PC on the LAN.
     */
    private fun pair(lan: String? = null, public: String? = null) {
        // With no LAN address the pairing goes through the app's own connect. Otherwise the token
        // comes from a real hub login and the pairing is written by hand, using the pipe as
        // backend when one is given and the LAN address when not.
        if (lan == null) connectStandIn(ctx) else {
            Prefs.setBindPhone(ctx, phone)
            Prefs.saveUserToken(ctx, phone, ApiClient.loginForJoin(ctx, phone, emptyList(), "pvops2024").token)
            Prefs.savePairing(ctx, "127.0.0.1",
                PairInfo("127.0.0.1", public ?: lan, "${public ?: lan}/agent", "standin-agent-token", lanBackendUrl = lan, publicBackendUrl = public, pairPin = "4321"))
        }
        // Password, finished guide and battery prompt are all set, so MainActivity shows no
        // first-run steps.
        Prefs.setConnectionPassword(ctx, "pvops2024")
        Prefs.markNoviceGuideDone(ctx)
        Prefs.setBatteryPrompted(ctx, true)
    }

    /** A fresh install starts MainActivity, which sends it on to ConnectActivity. */
    private fun connectScreen(): ConnectActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // Without a pairing, MainActivity finishes during create and starts the connect screen.
        assertTrue(main.isFinishing)
        return opened(shadowOf(main).nextStartedActivity)
    }

    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)

    private fun Activity.status() = findViewById<TextView>(R.id.statusText).text.toString()

    private fun Activity.press(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun connectRefusesATenDigitPhoneAndWrongPasswordsThenLocksUntilTheCountdownEnds() {
        StandInServer.startAt(base, null)
        val c = connectScreen()
        c.type(R.id.editPhone, "1380013800")
        c.type(R.id.editPassword, "wrong-pass")
        c.press(R.id.btnConnect)
        // The ten-digit phone is refused by toast on the phone, before any request is sent.
        assertEquals(ctx.getString(R.string.connect_need_phone), ShadowToast.getTextOfLatestToast())

        c.type(R.id.editPhone, phone)
        c.press(R.id.btnConnect)
        // The button is enabled again once the hub's reply has landed.
        waitFor("the hub's refusal") { c.findViewById<View>(R.id.btnConnect).isEnabled }
        assertEquals("密码不对，还可以再试 4 次", c.status())
        // Five wrong in a row lock it; a sign-in left running by an earlier test may restart the count.
        var tries = 1
        // Presses until the lock message shows; tries++ < 15 bounds this at 14 more presses, so a
        // count that never locks fails the test instead of hanging.
        while (c.status() != "密码错误次数太多，已锁定" && tries++ < 15) {
            c.press(R.id.btnConnect)
            waitFor("a refusal") { c.status().startsWith("密码") }
        }
        // The hub's own words stay up while the lock counts down.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals("密码错误次数太多，已锁定", c.status())
        assertFalse(c.findViewById<View>(R.id.editPassword).isEnabled)
        assertFalse(c.findViewById<View>(R.id.btnConnect).isEnabled)
        // Switching to the code and back leaves the countdown running, and its end opens the field.
        c.press(R.id.modeSwitch)
        c.press(R.id.modeSwitch)
        // 301 seconds of looper time runs the countdown through to its end.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(301))
        assertEquals("可以重新输入密码", c.status())
        assertTrue(c.findViewById<View>(R.id.editPassword).isEnabled)
        assertTrue(c.findViewById<View>(R.id.btnConnect).isEnabled)
    }

    @Test
    fun connectWithTheRightPasswordPairsAndOpensTheWorkbenchWithThePcsCounts() {
        StandInServer.startAt(base, null)
        val c = connectScreen()
        c.type(R.id.editPhone, phone)
        c.type(R.id.editPassword, "pvops2024")
        c.press(R.id.btnConnect)
        // A successful connect finishes ConnectActivity after starting MainActivity.
        waitFor("the connect") { c.isFinishing }
        val main = opened<MainActivity>(shadowOf(c).nextStartedActivity)
        // A badge that is not shown reads as empty, so waitFor holds until both counts are
        // visible.
        fun badge(id: Int) = main.findViewById<TextView>(id).let { if (it.isShown) it.text.toString() else "" }
        waitFor("the home counts") { badge(R.id.progressBadge).isNotEmpty() && badge(R.id.alarmBadge).isNotEmpty() }
        assertEquals("5单", badge(R.id.progressBadge))
        assertEquals("3条", badge(R.id.alarmBadge))
        assertEquals(phone, Prefs.bindPhone(ctx))
    }

    @Test
    fun smsCodeResetsThePasswordOnlyWhenBothNewOnesMatch() {
        StandInServer.startAt(base, null)
        val c = connectScreen()
        c.press(R.id.modeSwitch)
        c.type(R.id.editPhone, phone)
        c.press(R.id.btnSendCode)
        waitFor("the code sent") { c.status() == "验证码已发出" }
        c.type(R.id.editCode, "246810")
        c.type(R.id.editNewPassword, "solar2025")
        c.type(R.id.editNewPasswordAgain, "solar2026")
        // Mismatched new passwords are refused on the phone, by toast.
        c.press(R.id.btnConnect)
        assertEquals(ctx.getString(R.string.connect_password_mismatch), ShadowToast.getTextOfLatestToast())

        c.type(R.id.editNewPasswordAgain, "solar2025")
        c.press(R.id.btnConnect)
        waitFor("the reset") { ShadowToast.getTextOfLatestToast() == "密码已改好。请用新密码重新登录。" }
        // After the reset the screen is back in password mode and shows the relogin dialog.
        assertEquals(View.VISIBLE, c.findViewById<View>(R.id.passwordBox).visibility)
        assertEquals("账号密码不对，请重新输入账号密码。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // A new login with the new password gets a token, so the reset reached the hub.
        assertTrue(ApiClient.loginForJoin(ctx, phone, emptyList(), "solar2025").token.isNotBlank())
    }

    private fun meTile(id: String): AppCompatActivity {
        val me = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        me.supportFragmentManager.beginTransaction().add(android.R.id.content, ProfileFragment() as Fragment).commitNow()
        val list = me.findViewById<RecyclerView>(R.id.profileGrid)
        // The tiles' order in MeMenu is the grid's order, so a tile's index there is its adapter
        // position.
        val pos = MeMenu.tiles(false, "", 0).indexOfFirst { it.id == id }
        // RecyclerView binds only the rows near its scroll position, so scrolling and idling make
        // the holder exist before it is looked up.
        list.scrollToPosition(pos)
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(R.id.tileRoot).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return me
    }

    private fun assertSignedOut(next: Intent?) {
        opened<ConnectActivity>(next)
        // Signing out leaves EXTRA_FORCE set and clears the bound phone, the password and the user
        // token.
        assertTrue(next!!.getBooleanExtra(ConnectActivity.EXTRA_FORCE, false))
        assertEquals("", Prefs.bindPhone(ctx))
        assertEquals("", Prefs.connectionPassword(ctx))
        assertEquals("", Prefs.userTokenFor(ctx, phone))
    }

    @Test
    fun switchingAccountAndSigningOutLandOnConnect() {
        StandInServer.startAt(base, null)
        pair()
        val switch = opened<ConnectActivity>(shadowOf(meTile("switch_account")).nextStartedActivity)
        // Switching account opens connect with empty fields but keeps the bound phone.
        assertEquals("", switch.findViewById<EditText>(R.id.editPhone).text.toString())
        assertEquals("", switch.findViewById<EditText>(R.id.editPassword).text.toString())
        assertEquals(phone, Prefs.bindPhone(ctx))

        val me = meTile("logout")
        // Signing out asks twice, so both confirmations are pressed.
        confirmLatest()
        confirmLatest()
        assertSignedOut(shadowOf(me).nextStartedActivity)

        // Paired again, because the sign-out above cleared everything.
        pair()
        val settings = opened<SettingsHostActivity>(shadowOf(meTile("account")).nextStartedActivity)
        click(settings.window.decorView, "退出登录")
        confirmLatest()
        confirmLatest()
        assertTrue(settings.isFinishing)
        assertSignedOut(shadowOf(settings).nextStartedActivity)
    }

    private fun chip(main: MainActivity) = main.findViewById<TextView>(R.id.toolbarConnStatus).text.toString()

    @Test
    fun chipAndServiceNotificationFollowTheLinkWhichFallsBackFromLanToThePipe() {
        StandInServer.startAt(base, null)
        // The pipe reuses the hub's port, so the numeric host reaches the same server.
        val pipe = "http://2130706433:" + java.net.URI.create(base).port
        val lan = "http://127.0.0.1:${deadPort()}"
        pair(lan = lan, public = pipe)
        // The phone last reached its PC on the LAN, which is gone now: only the pipe can bring the chip online.
        ApiClient.rememberWorkspaceBase(lan)
        val run = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = run.get()
        waitFor("online") { chip(main) == "已连接" }
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        waitFor("the service notice") { nm.getNotification(1001) != null }
        assertEquals("已连接", nm.getNotification(1001).extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        StandInServer.stop()
        // Pausing and resuming makes MainActivity probe again, now with no server to answer.
        run.pause().resume()
        waitFor("the failed probe") { !Prefs.isOnline(ctx) }
        assertEquals("正在连接PC端", chip(main))
    }

    @Test
    fun olderPhoneThanThePcWantsGetsTheVersionGate() {
        StandInServer.startAt(base, "stubs/standin-newer-pc.json")
        pair()
        // The process start (PvOpsApp) sets the monitor going before any screen.
        ProcessRelay.ensure(ctx)
        waitFor("the PC's version") { VersionGate.message.isNotBlank() }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("the gate") { dialogShows("两边的程序版本对不上") }
        assertTrue(dialogShows("9000"))
    }

    @Test
    fun heldAccountShowsTheHoldDialogAndTheAdminContact() {
        StandInServer.startAt(base, "stubs/standin-hold.json")
        // Paired before the account went on hold.
        pair(lan = base)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the hold") { dialogShows("这个账号的可用时长已结束，请联系管理员续期") }
        assertTrue(dialogShows("可用时长已结束"))
        // The toolbar chip shows the hold's label in place of the link state.
        assertEquals("可用时长已结束", chip(main))
        click((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView, "联系管理员")
        assertTrue(dialogShows("管理员联系方式：admin@site.example"))
    }

    @Test
    fun passwordChangedElsewhereSendsThePhoneBackToConnect() {
        StandInServer.startAt(base, null)
        pair()
        runBlocking {
            ApiClient.sendConnectSms(phone, "reset")
            // Resetting through the hub makes the password stored on the phone stale.
            assertTrue(ApiClient.resetConnectPassword(phone, "246810", "solar2025").ok)
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val seen = mutableListOf<Intent>()
        // started drains the shadow's queue on every poll, so the intents are gathered into seen
        // instead of read once.
        waitFor("connect again") { seen += started(main); seen.any { it.component?.className == ConnectActivity::class.java.name } }
        val next = seen.first { it.component?.className == ConnectActivity::class.java.name }
        // The extra marks why connect was opened, and the stored password has been cleared.
        assertTrue(next.getBooleanExtra(ConnectActivity.EXTRA_PASSWORD_CHANGED, false))
        assertEquals("", Prefs.connectionPassword(ctx))
        opened<ConnectActivity>(next)
        assertEquals("账号密码不对，请重新输入账号密码。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun firstRunAsksForNotificationsAndBatteryAndGuidesTheBinding() {
        // Another class's MainActivity may have left the guide's one-at-a-time flag set, its dialog never dismissed.
        NoviceGuide::class.java.getDeclaredField("showing").run { isAccessible = true; setBoolean(null, false) }
        // A phone and PIN are bound, but no guide, password or battery prompt is done, so
        // MainActivity runs its first-run steps.
        Prefs.setBindPhone(ctx, phone)
        Prefs.setPairPin(ctx, "4321")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(main).lastRequestedPermission.requestedPermissions)
        assertTrue(started(main).any { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS })
        assertTrue(Prefs.batteryPrompted(ctx))

        val guide = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialogShows(ctx.getString(R.string.connect_phone_hint)))
        val fields = listOfNotNull(find(guide.window!!.decorView) { it is EditText })
        // The phone and password fields share a parent, so its EditTexts in order give the phone
        // first and the password second.
        val (phoneIn, passwordIn) = (fields.first().parent as ViewGroup).let { g ->
            (0 until g.childCount).map { g.getChildAt(it) }.filterIsInstance<EditText>()
        }
        phoneIn.setText("1380013800")
        passwordIn.setText("pvops2024")
        guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(ctx.getString(R.string.connect_need_phone), ShadowToast.getTextOfLatestToast())
        // After the refusal the guide is still open and not yet done.
        assertFalse(Prefs.noviceGuideDone(ctx))
        phoneIn.setText(phone)
        guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(Prefs.noviceGuideDone(ctx))
        assertFalse(guide.isShowing)
    }

    @Test
    fun reloginRemindSettingsReadBackAsSaved() {
        assertTrue(Prefs.reloginRemindEnabled(ctx))
        // The default reminder is minute of day 960, that is 16:00.
        assertEquals(16 * 60, Prefs.reloginRemindMinuteOfDay(ctx))
        Prefs.setReloginRemindEnabled(ctx, false)
        // 7:30 is stored as minutes since midnight: 7 × 60 + 30 = 450.
        Prefs.setReloginRemindMinuteOfDay(ctx, 7 * 60 + 30)
        assertFalse(Prefs.reloginRemindEnabled(ctx))
        assertEquals(7 * 60 + 30, Prefs.reloginRemindMinuteOfDay(ctx))
    }

    @Test
    fun watchdogArmsOnlyForABoundPhoneWhichBootStartsTheLinkServiceFor() {
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        val app = shadowOf(ctx)
        KeepAliveWatchdog.arm(ctx)
        // With no bound phone, arm schedules nothing, and boot starts no service.
        assertNull(alarms.peekNextScheduledAlarm())
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(app.nextStartedService)

        Prefs.setBindPhone(ctx, phone)
        KeepAliveWatchdog.arm(ctx)
        // Once a phone is bound, the alarm repeats every fifteen minutes.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarms.peekNextScheduledAlarm()!!.intervalMs)
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LinkKeepService::class.java.name, app.nextStartedService?.component?.className)
        // Still only one alarm after the boot broadcast.
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}
