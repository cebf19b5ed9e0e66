/*
 * Runs the phone-account sign-in screen, which has three modes: password, SMS code and password
 * reset via SMS code. The mode decides which handler the main button calls, and each handler
 * checks its input before it reaches startConnect or the reset call. startConnect saves the phone,
 * calls ApiClient and then does one of three things: on success it opens the main screen, on a
 * server lock it starts a lock countdown, and on a "waiting" result it polls for a connection.
 * Three coroutine jobs, for the SMS resend, the lock and the polling, are each cancelled before
 * they restart and again in onDestroy. Intent extras decide whether saved credentials are
 * prefilled, whether the screen may skip straight to the main screen, and where it goes once
 * connected.
 */
package com.melteno.pvops.agent

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.lifecycle.lifecycleScope
import com.melteno.pvops.agent.databinding.ActivityConnectBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ConnectActivity : ScaledActivity() {

    companion object {
        const val EXTRA_FROM_SETTINGS = "from_settings"
        const val EXTRA_SWITCH = "switch_account"
        const val EXTRA_PASSWORD_CHANGED = "password_changed"
        const val EXTRA_FORCE = "force_reconnect"

        /**
         * Clears the sign-in state first, then starts a fresh task with FORCE and SWITCH set, so
         * the auto-open in onCreate is skipped and no saved phone or password is prefilled.
         */
        fun openAfterSignOut(context: Context) {
            Prefs.signOut(context)
            context.startActivity(
                Intent(context, ConnectActivity::class.java)
                    .putExtra(EXTRA_FORCE, true)
                    .putExtra(EXTRA_SWITCH, true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            )
        }

        /**
         * Same flags as openAfterSignOut plus FROM_SETTINGS, so after a successful connect
         * openMainOrFinish only finishes and returns to the caller. It does not sign out first.
         */
        fun openToSwitch(context: Context) {
            context.startActivity(
                Intent(context, ConnectActivity::class.java)
                    .putExtra(EXTRA_FORCE, true)
                    .putExtra(EXTRA_SWITCH, true)
                    .putExtra(EXTRA_FROM_SETTINGS, true),
            )
        }
    }

    private lateinit var binding: ActivityConnectBinding
    /**
     * Each of the three jobs is cancelled before it is restarted, and all of them are cancelled in
     * onDestroy.
     */
    private var waitPcJob: Job? = null
    private var countdownJob: Job? = null
    private var lockJob: Job? = null
    /**
     * Read by onConnect to choose between the reset, SMS and password handlers.
     */
    private var mode = Mode.PASSWORD
    /**
     * Set only while showMode changes modeSwitch itself, so the change listener does not call
     * showMode again.
     */
    private var switchQuiet = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityConnectBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.connect_title)

        val switching = intent.getBooleanExtra(EXTRA_SWITCH, false)
        // In switch mode both the phone and the password start empty and are not read from Prefs.
        val savedPhone = if (switching) "" else Prefs.bindPhone(this)
        if (savedPhone.isNotBlank()) {
            binding.editPhone.setText(savedPhone)
        }
        val rememberedPassword = if (switching) "" else Prefs.connectionPassword(this)
        // A stored password shorter than 8 characters is not put in the field.
        if (rememberedPassword.length >= 8) binding.editPassword.setText(rememberedPassword)
        // The box starts unchecked only when a phone is saved but no password is, which means the
        // user earlier chose not to remember it. In every other case, including a first run with
        // nothing saved, it starts checked.
        binding.chkRememberPassword.isChecked = !(rememberedPassword.isBlank() && savedPhone.isNotBlank())
        binding.btnConnect.setOnClickListener { onConnect() }
        binding.btnSendCode.setOnClickListener { onSendCode() }
        binding.modeSwitch.setOnCheckedChangeListener { _, checked ->
            if (switchQuiet) return@setOnCheckedChangeListener
            showMode(if (checked) Mode.RESET else Mode.PASSWORD)
        }
        showMode(Mode.PASSWORD)
        binding.btnSkipConnect.visibility = View.GONE
        // Any exception from the update check is swallowed so that it cannot break the sign-in
        // screen.
        lifecycleScope.launch {
            try {
                AppUpdatePoller.discoverAndNotify(applicationContext)
            } catch (e: Exception) {
            }
        }

        // The rejected password is cleared from both the field and Prefs before the notice is
        // shown.
        val changedPassword = intent.getBooleanExtra(EXTRA_PASSWORD_CHANGED, false)
        if (changedPassword) {
            binding.editPassword.setText("")
            Prefs.setConnectionPassword(this, "")
            showNotice("账号密码不对，请重新输入账号密码。")
        }

        // Skips this screen only when the device is paired, the saved phone and password are ready
        // to use, and no forced reconnect was asked for.
        val shouldOpenMain = Prefs.isPaired(this) &&
            HubAccount.readyToConnect(Prefs.bindPhone(this), Prefs.connectionPassword(this)) &&
            !intent.getBooleanExtra(EXTRA_FORCE, false)
        if (shouldOpenMain) {
            openMainOrFinish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        handleExitPress()
        return true
    }

    override fun onBackPressed() {
        handleExitPress()
    }

    private fun showNotice(message: String) {
        SoftUi.showChoices(
            AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .create(),
        )
    }

    /**
     * Uses the same test as the auto-open in onCreate, so back or up returns to the main screen
     * only when that screen could have opened on its own.
     */
    fun showsReturnBar(): Boolean =
        !intent.getBooleanExtra(EXTRA_FORCE, false) &&
            Prefs.isPaired(this) &&
            HubAccount.readyToConnect(Prefs.bindPhone(this), Prefs.connectionPassword(this))

    private fun handleExitPress() {
        if (showsReturnBar()) {
            openMainOrFinish()
        } else {
            finish()
        }
    }

    private fun showMode(next: Mode) {
        // Any pending resend countdown is stopped and the send-code button is reset, so a mode
        // change never leaves the button disabled.
        countdownJob?.cancel()
        binding.btnSendCode.text = getString(R.string.connect_send_code)
        binding.btnSendCode.isEnabled = true
        mode = next
        val codeMode = next == Mode.SMS || next == Mode.RESET
        binding.passwordBox.visibility = if (next == Mode.PASSWORD) View.VISIBLE else View.GONE
        binding.codeBox.visibility = if (codeMode) View.VISIBLE else View.GONE
        binding.newPasswordBox.visibility = if (next == Mode.RESET) View.VISIBLE else View.GONE
        binding.btnConnect.text = if (next == Mode.RESET) {
            getString(R.string.connect_reset_button)
        } else {
            getString(R.string.connect_button)
        }
        binding.statusText.text = if (next == Mode.RESET) {
            getString(R.string.connect_reset_hint)
        } else {
            ""
        }
        // Wrapping the change in switchQuiet keeps this programmatic isChecked change from
        // reaching the listener, which would call showMode again.
        switchQuiet = true
        binding.modeSwitch.isChecked = next != Mode.PASSWORD
        switchQuiet = false
        val active = SoftUi.color(this, R.color.pv_primary)
        val inactive = SoftUi.color(this, R.color.pv_muted)
        binding.labelPasswordLogin.setTextColor(if (next == Mode.PASSWORD) active else inactive)
        binding.labelSmsReset.setTextColor(if (next == Mode.PASSWORD) inactive else active)
    }

    private fun typedPhone(): String = PhoneBindLogic.normalize(binding.editPhone.text?.toString())

    private fun typedCode(): String = binding.editCode.text?.toString()?.trim().orEmpty()

    private fun toast(@StringRes res: Int) {
        Toast.makeText(this, res, Toast.LENGTH_SHORT).show()
    }

    /**
     * The else branch covers PASSWORD. The mode switch only ever selects PASSWORD or RESET.
     */
    private fun onConnect() {
        when (mode) {
            Mode.RESET -> onResetPassword()
            Mode.SMS -> onSmsLogin()
            else -> onBindPhone()
        }
    }

    /**
     * The SMS purpose sent is "reset" in reset mode and "login" in every other mode.
     */
    private fun onSendCode() {
        val phone = typedPhone()
        if (phone.isBlank()) {
            toast(R.string.connect_need_phone)
            return
        }
        // Stays disabled until the countdown started with the server's wait time runs to zero.
        binding.btnSendCode.isEnabled = false
        lifecycleScope.launch {
            val result = ApiClient.sendConnectSms(phone, if (mode == Mode.RESET) "reset" else "login")
            binding.statusText.text = result.message
            startCountdown(result.waitSec)
        }
    }

    /**
     * The button text counts down once per second. With waitSec 60 it shows 60 down to 1 over
     * about 60 s and then turns back on, and with 0 or a negative value it turns back on at once.
     */
    private fun startCountdown(waitSec: Int) {
        countdownJob?.cancel()
        countdownJob = lifecycleScope.launch {
            var left = waitSec
            while (left > 0) {
                binding.btnSendCode.text = getString(R.string.connect_resend_wait, left)
                delay(1000)
                left -= 1
            }
            binding.btnSendCode.text = getString(R.string.connect_send_code)
            binding.btnSendCode.isEnabled = true
        }
    }

    private fun onSmsLogin() {
        val phone = typedPhone()
        val code = typedCode()
        if (phone.isBlank()) {
            toast(R.string.connect_need_phone)
            return
        }
        // A code shorter than 4 characters is refused here, before any request.
        if (code.length < 4) {
            toast(R.string.connect_need_code)
            return
        }
        binding.btnConnect.isEnabled = false
        lifecycleScope.launch {
            val login = ApiClient.loginConnectBySms(applicationContext, phone, code)
            binding.btnConnect.isEnabled = true
            if (!login.ok) {
                binding.statusText.text = login.message
                return@launch
            }
            // SMS login drops any remembered password and calls startConnect with the default
            // empty password and remember = true.
            Prefs.setConnectionPassword(this@ConnectActivity, "")
            startConnect(phone)
        }
    }

    private fun onResetPassword() {
        val phone = typedPhone()
        val code = typedCode()
        val pwd = binding.editNewPassword.text?.toString()?.trim().orEmpty()
        val pwd2 = binding.editNewPasswordAgain.text?.toString()?.trim().orEmpty()
        if (phone.isBlank()) {
            toast(R.string.connect_need_phone)
            return
        }
        if (code.length < 4) {
            toast(R.string.connect_need_code)
            return
        }
        // Allows only letters and digits, at least 8 of them, with at least one of each. For
        // example "abc12345" passes, while "abcdefgh" (no digit) and "abc_1234" (underscore) fail.
        val strong = Regex("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{8,}$")
        if (!strong.matches(pwd)) {
            Toast.makeText(this, getString(R.string.connect_need_new_password), Toast.LENGTH_SHORT).show()
            return
        }
        if (pwd != pwd2) {
            toast(R.string.connect_password_mismatch)
            return
        }
        binding.btnConnect.isEnabled = false
        lifecycleScope.launch {
            val result = ApiClient.resetConnectPassword(phone, code, pwd)
            binding.btnConnect.isEnabled = true
            if (!result.ok) {
                binding.statusText.text = result.message
                return@launch
            }
            Toast.makeText(this@ConnectActivity, "密码已改好。请用新密码重新登录。", Toast.LENGTH_SHORT).show()
            // After a successful reset the workshop link is locked and the fields are cleared,
            // then the screen goes back to password mode so the user signs in with the new
            // password.
            ApiClient.lockWorkshopAfterPasswordChange(this@ConnectActivity)
            binding.editPassword.setText("")
            binding.editNewPassword.setText("")
            binding.editNewPasswordAgain.setText("")
            showMode(Mode.PASSWORD)
            showNotice("账号密码不对，请重新输入账号密码。")
        }
    }

    private fun onBindPhone() {
        val phone = typedPhone()
        val password = binding.editPassword.text?.toString()?.trim().orEmpty()
        if (phone.isBlank()) {
            toast(R.string.connect_need_phone)
            return
        }
        if (!HubAccount.readyToConnect(phone, password)) {
            toast(R.string.connect_need_password)
            return
        }
        val remember = binding.chkRememberPassword.isChecked
        // Outside switch mode the password is saved or blanked now, following the checkbox. In
        // switch mode it is saved only after a successful connect.
        if (!intent.getBooleanExtra(EXTRA_SWITCH, false)) Prefs.setConnectionPassword(this, if (remember) password else "")
        startConnect(phone, password, remember)
    }

    private fun startConnect(phone: String, password: String = "", remember: Boolean = true) {
        val switching = intent.getBooleanExtra(EXTRA_SWITCH, false)
        // In switch mode the phone is not written to Prefs here.
        if (!switching) Prefs.setBindPhone(this, phone)
        binding.btnConnect.isEnabled = false
        binding.statusText.text = getString(R.string.connecting)
        lifecycleScope.launch {
            // A thrown exception becomes a failed result carrying its message, or the Wi-Fi
            // failure text if there is none.
            val result = try {
                ApiClient.connectAndSaveByPhone(this@ConnectActivity, phone, password)
            } catch (e: Exception) {
                ApiClient.ConnectResult(false, e.message ?: getString(R.string.connect_fail_wifi))
            }
            // The activity may have been destroyed while the call was suspended, and in that case
            // the views are left alone.
            if (isDestroyed) return@launch

            // Success clears the password-changed flag, any account hold and the relogin state,
            // starts LinkKeepService and then leaves this screen.
            if (result.ok && result.info != null) {
                if (switching && remember) Prefs.setConnectionPassword(this@ConnectActivity, password)
                WorkshopHealth.passwordChanged = false
                WorkshopHealth.clearAccountHold()
                ConnectionMonitor.clearReloginState()
                LinkKeepService.start(this@ConnectActivity)
                openMainOrFinish()
                return@launch
            }

            binding.btnConnect.isEnabled = true
            if (result.retryAfter > 0) {
                startLockCountdown(result.retryAfter, result.message)
                return@launch
            }
            binding.statusText.text = result.message?.takeIf { it.isNotBlank() } ?: getString(R.string.connect_offline_hint)
            // A "waiting" result starts background polling, which repeats the connect for the same
            // phone.
            if (result.waiting) {
                startWaitPc(phone)
            }
        }
    }

    private fun startLockCountdown(retryAfterSec: Int, serverMessage: String?) {
        lockJob?.cancel()
        // At least one second, so a lock always shows a countdown tick.
        var left = retryAfterSec.coerceAtLeast(1)
        binding.editPassword.isEnabled = false
        binding.btnConnect.isEnabled = false
        // A non-blank server message replaces the computed countdown text for the whole lock, so
        // the remaining time is shown only when the server sends no message.
        binding.statusText.text = serverMessage?.takeIf { it.isNotBlank() } ?: lockText(left)
        lockJob = lifecycleScope.launch {
            while (left > 0 && !isDestroyed) {
                binding.statusText.text = serverMessage?.takeIf { it.isNotBlank() } ?: lockText(left)
                delay(1000)
                left -= 1
            }
            if (isDestroyed) return@launch
            binding.editPassword.isEnabled = true
            binding.btnConnect.isEnabled = true
            binding.statusText.text = "可以重新输入密码"
        }
    }

    /**
     * Formats seconds by size, for example 90061 → 1 天 1 小时, 7200 → 2 小时, 3700 → 1 小时 1 分, 65 → 1
     * 分 05 秒. Negative input is treated as 0.
     */
    private fun lockText(seconds: Int): String {
        val total = seconds.coerceAtLeast(0)
        val unitText = when {
            total >= 86_400 -> {
                val days = total / 86_400
                val hours = (total % 86_400) / 3_600
                if (hours > 0) "$days 天 $hours 小时" else "$days 天"
            }
            total >= 3_600 -> {
                val hours = total / 3_600
                val minutes = (total % 3_600) / 60
                if (minutes > 0) "$hours 小时 $minutes 分" else "$hours 小时"
            }
            else ->
                "${total / 60} 分 ${(total % 60).toString().padStart(2, '0')} 秒"
        }
        return "密码已锁定，$unitText 后再试"
    }

    private fun startWaitPc(phone: String) {
        waitPcJob?.cancel()
        waitPcJob = lifecycleScope.launch {
            val app = this@ConnectActivity
            // Up to 40 tries 3 s apart, about 120 s in all, each with no password. After the last
            // failed try the loop ends and leaves the waiting status text in place.
            repeat(40) {
                delay(3000)
                val retry = try {
                    ApiClient.connectAndSaveByPhone(app, phone)
                } catch (e: Exception) {
                    ApiClient.ConnectResult(false, e.message ?: getString(R.string.connect_fail_wifi))
                }
                if (retry.ok && retry.info != null) {
                    LinkKeepService.start(app)
                    Toast.makeText(app, retry.message, Toast.LENGTH_SHORT).show()
                    openMainOrFinish()
                    return@launch
                }
                binding.statusText.text = "已保存号码，等待电脑连接"
            }
        }
    }

    /**
     * Stops all three loops so that none of them touches views after the activity is gone.
     */
    override fun onDestroy() {
        waitPcJob?.cancel()
        countdownJob?.cancel()
        lockJob?.cancel()
        super.onDestroy()
    }

    /**
     * When opened from settings the screen just finishes and goes back to the caller. Otherwise
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of stacking
     * another one.
     */
    private fun openMainOrFinish() {
        if (intent.getBooleanExtra(EXTRA_FROM_SETTINGS, false)) {
            finish()
            return
        }
        startActivity(Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
        ))
        finish()
    }

    private enum class Mode { PASSWORD, SMS, RESET }
}
