/*
 * Edits the PC's login-clock and overnight settings. load fetches both on Dispatchers.IO, take
 * copies the clock answer into the draft fields with every time held as minutes of day, and paint
 * rebuilds the whole form from those drafts. Each switch or picker changes a draft and repaints.
 * save sends all drafts in one request and, on success, seeds the drafts again from the answer and
 * mirrors the reminder switch and time into Prefs. The overnight switch is sent on its own the
 * moment it is toggled.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 通知提醒：电脑定时退出 / 登录平台的时间、每天到点提醒登录、掉线提醒与提示音（可试听），以及通宵保持登录。
 * 设置存在电脑上（login-clock、overnight），提示音另存一份在本机，供 PlatformLoginAlerts 响铃。
 */
class LoginRemindActivity : ScaledActivity() {

    /**
     * Holds the whole form; paint empties and refills it.
     */
    private lateinit var form: LinearLayout
    private lateinit var ptr: SwipeRefreshLayout
    /**
     * Null until the first answer; the offline banner shows only for a non-null answer that is not
     * ok.
     */
    private var clock: ApiClient.LoginClockInfo? = null
    /**
     * The overnight switch reads as off while this is null.
     */
    private var night: ApiClient.OvernightInfo? = null
    /**
     * True from the save tap until the answer; the button then shows 正在保存… and ignores taps.
     */
    private var saving = false

    // The form's draft, seeded from the PC's answer.
    private var enabled = true
    /**
     * Times are minutes from midnight: 4 * 60 = 240 is 04:00 and 16 * 60 is 16:00; these defaults
     * show until the PC answers.
     */
    private var logout = 4 * 60
    private var login = 5 * 60
    private var remindOn = true
    private var remind = 16 * 60
    private var offlineOn = true
    private var vibrate = true
    /**
     * Not editable here; it only feeds the offline row's text and is sent back unchanged on save.
     */
    private var repeatMin = 15
    /**
     * Tone id per alert kind; the keys match the three 提示音 rows.
     */
    private val sounds = linkedMapOf("login" to "ding", "logout" to "drop", "done" to "chime")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        val chrome = ChromeFresh.bar(this, "通知提醒")
        form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(SoftUi.dp(this@LoginRemindActivity, 12), SoftUi.dp(this@LoginRemindActivity, 8),
                SoftUi.dp(this@LoginRemindActivity, 12), SoftUi.dp(this@LoginRemindActivity, 16))
        }
        // Pull-to-refresh reloads from the PC.
        ptr = PullRefresh.page(this, form) { load() }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            SoftUi.applyPage(this)
            addView(chrome.root)
            addView(ptr, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // Painted once with the defaults so the form shows before the network answers.
        paint()
        load()
    }

    private fun load() {
        val app = applicationContext
        lifecycleScope.launch {
            try {
                // Both fetches run on IO; the clock answer is copied into the drafts before the
                // overnight one is read.
                take(withContext(Dispatchers.IO) { fetchLoginClock(app) })
                night = withContext(Dispatchers.IO) { fetchOvernight(app) }
                paint()
            } finally {
                // Stops the spinner even when a fetch throws.
                PullRefresh.stop(ptr)
            }
        }
    }

    /**
     * Overwrites every draft field from the answer, turning each hour and minute into minutes of
     * day, e.g. 16:30 → 16 * 60 + 30 = 990.
     */
    private fun take(info: ApiClient.LoginClockInfo) {
        clock = info
        enabled = info.enabled
        logout = info.logoutHour * 60 + info.logoutMinute
        login = info.loginHour * 60 + info.loginMinute
        remindOn = info.remindEnabled
        remind = info.remindHour * 60 + info.remindMinute
        offlineOn = info.offlineAlert
        vibrate = info.vibrate
        repeatMin = info.offlineRepeatMin
        // The tone this phone rings with wins over the PC's copy, as PlatformLoginAlerts reads it.
        sounds["login"] = PlatformLoginAlerts.savedSound(this, "login", info.sound)
        sounds["logout"] = PlatformLoginAlerts.savedSound(this, "logout", info.soundLogout)
        sounds["done"] = PlatformLoginAlerts.savedSound(this, "done", info.soundDone)
    }

    private fun paint() {
        val ctx = this
        form.removeAllViews()
        val info = clock
        if (info != null && !info.ok) {
            form.addView(SoftUi.banner(ctx).apply {
                text = info.hint.ifBlank { "电脑没连上，下面是默认时间，连上后下拉刷新。" }
            })
        }
        form.addView(SoftUi.sectionLabel(ctx, getString(R.string.settings_login_clock)))
        form.addView(SoftUi.edgeGroup(ctx).apply {
            addView(SoftUi.switchRow(ctx, getString(R.string.settings_login_clock_switch),
                getString(R.string.settings_login_clock_hint), enabled) { enabled = it; paint() })
            addView(SoftUi.edgeDivider(ctx))
            addView(timeRow(getString(R.string.settings_login_clock_logout), logout, enabled) { logout = it })
            addView(SoftUi.edgeDivider(ctx))
            addView(timeRow(getString(R.string.settings_login_clock_login), login, enabled) { login = it })
        })
        form.addView(SoftUi.sectionLabel(ctx, "到点提醒"))
        form.addView(SoftUi.edgeGroup(ctx).apply {
            addView(SoftUi.switchRow(ctx, "每天提醒登录平台",
                LoginRemindCopy.notice(remind / 60, remind % 60, Prefs.openPlatformKeys(ctx)), remindOn) {
                remindOn = it; paint()
            })
            addView(SoftUi.edgeDivider(ctx))
            addView(timeRow("提醒时间", remind, remindOn) { remind = it })
            addView(SoftUi.edgeDivider(ctx))
            addView(SoftUi.switchRow(ctx, "平台掉线提醒", "没登录时每 $repeatMin 分钟提醒一次", offlineOn) {
                offlineOn = it; paint()
            })
            addView(SoftUi.edgeDivider(ctx))
            addView(SoftUi.switchRow(ctx, "提醒时振动", "", vibrate) { vibrate = it; paint() })
        })
        form.addView(SoftUi.sectionLabel(ctx, "提示音"))
        form.addView(SoftUi.edgeGroup(ctx).apply {
            listOf("login" to "提醒登录", "logout" to "到点退出", "done" to "登录完成").forEachIndexed { i, (key, label) ->
                if (i > 0) addView(SoftUi.edgeDivider(ctx))
                addView(pickRow(label, LoginAlertTones.of(sounds.getValue(key)).label) { pickTone(key, label) })
            }
        })
        form.addView(SoftUi.actionBtn(ctx, if (saving) "正在保存…" else getString(R.string.settings_login_clock_save), true, true) {
            // Taps while a save is running do nothing.
            if (!saving) save()
        })
        form.addView(SoftUi.sectionLabel(ctx, getString(R.string.settings_overnight)))
        val n = night
        form.addView(SoftUi.edgeGroup(ctx).apply {
            addView(SoftUi.switchRow(ctx, getString(R.string.settings_overnight),
                n?.hint?.ifBlank { null } ?: getString(R.string.settings_overnight_hint), n?.enabled == true, n != null) {
                toggleNight(it)
            })
        })
    }

    /**
     * The picker opens only while the controlling switch is on; a pick of 5:00 is stored as 5 * 60
     * + 0 = 300 and the form is repainted.
     */
    private fun timeRow(title: String, minute: Int, on: Boolean, set: (Int) -> Unit) =
        pickRow(title, LoginRemindCopy.clockLabel(minute / 60, minute % 60)) {
            if (on) TimePickSheet.show(this, minute / 60, minute % 60) { h, m -> set(h * 60 + m); paint() }
        }

    private fun pickRow(title: String, value: String, onClick: () -> Unit) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        minimumHeight = SoftUi.dp(this@LoginRemindActivity, 52)
        gravity = android.view.Gravity.CENTER_VERTICAL
        setPadding(SoftUi.dp(this@LoginRemindActivity, 16), 0, SoftUi.dp(this@LoginRemindActivity, 16), 0)
        isClickable = true
        setOnClickListener { onClick() }
        // The title takes the spare width (weight 1), which pushes the value and its › to the
        // right edge.
        addView(TextView(this@LoginRemindActivity).apply {
            text = title
            textSize = 16f
            setTextColor(SoftUi.color(this@LoginRemindActivity, R.color.pv_text))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(TextView(this@LoginRemindActivity).apply {
            text = "$value ›"
            textSize = 15f
            setTextColor(SoftUi.color(this@LoginRemindActivity, R.color.pv_muted))
        })
    }

    /** 选提示音：点一条先试听，按「用这个」才换。 */
    private fun pickTone(key: String, label: String) {
        val tones = LoginAlertTones.all
        // An id not in the list gives -1, which is coerced to the first tone.
        var picked = tones.indexOfFirst { it.id == sounds[key] }.coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(label)
            .setSingleChoiceItems(tones.map { "${it.group} · ${it.label}" }.toTypedArray(), picked) { _, which ->
                picked = which
                // Each tap previews that tone; nothing is kept until 用这个.
                PlatformLoginAlerts.play(applicationContext, tones[which].id)
            }
            .setPositiveButton("用这个") { _, _ ->
                sounds[key] = tones[picked].id
                // Stored on the phone under sound_<key> in login_alert; the PC gets the new tone
                // only with the next save.
                getSharedPreferences("login_alert", Context.MODE_PRIVATE).edit().putString("sound_$key", tones[picked].id).apply()
                paint()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun save() {
        val app = applicationContext
        saving = true
        paint()
        lifecycleScope.launch {
            // Each minutes-of-day draft is split back into hour and minute, e.g. 300 → 5 and 0.
            val result = loginClockRequest(
                enabled, logout / 60, logout % 60, login / 60, login % 60,
                remindOn, remind / 60, remind % 60, offlineOn, vibrate,
                sounds["login"], sounds["logout"], sounds["done"], repeatMin, context = app,
            )
            // Cleared before the repaint on both outcomes, so the button comes back.
            saving = false
            if (result.ok) {
                take(result)
                // Only after a successful save are the reminder switch and time mirrored into
                // Prefs.
                Prefs.setReloginRemindEnabled(app, remindOn)
                Prefs.setReloginRemindMinuteOfDay(app, remind)
                // The alert check runs at once with the new times instead of waiting for its next turn.
                PlatformLoginAlerts.kick(app)
            }
            paint()
            // A failed save with a blank message shows 保存失败.
            val msg = if (result.ok) "已保存" else result.message.takeIf { it.isNotBlank() } ?: "保存失败"
            Toast.makeText(app, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends the new overnight state at once, separately from save.
     */
    private fun toggleNight(enable: Boolean) {
        val app = applicationContext
        lifecycleScope.launch {
            val result = overnightRequest(app, enable)
            // An ok answer, or a failure without a message, is taken as the new state. Otherwise
            // the error is shown and the real state is read back from the PC, so the switch
            // matches it.
            if (result.ok || result.message.isNullOrBlank()) {
                night = result
                Toast.makeText(app, if (result.enabled) "通宵已开启" else "通宵已关闭", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(app, NetErrorCopy.userMessage(result.message, "设置失败"), Toast.LENGTH_LONG).show()
                night = withContext(Dispatchers.IO) { fetchOvernight(app) }
            }
            paint()
        }
    }
}
