/*
 * Builds a scrolling page with two ways to set a new login password: with the current password, or
 * with an SMS code. Each button reads its fields when clicked, checks them locally, then calls
 * ApiClient in a lifecycleScope coroutine and toasts the returned message. On r.ok both paths end
 * in leaveForLogin, and the SMS path calls lockWorkshopAfterPasswordChange first.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import kotlinx.coroutines.launch

/**
 * 连接账号登录密码：用当前密码修改，或用短信验证码重置。
 */
class LoginPasswordActivity : ScaledActivity() {

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped before the activity attaches to it, so views built here from
        // this activity use the wrapped context.
        super.attachBaseContext(FontScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        val page = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(SoftUi.dp(ctx, 16), SoftUi.dp(ctx, 16), SoftUi.dp(ctx, 16), SoftUi.dp(ctx, 24))
        }
        SoftUi.applyPage(page)
        val primary = SoftUi.color(ctx, R.color.pv_text)

        // 1. 用当前密码修改
        val oldEt = passwordBox(page, "当前密码")
        // passwordBox adds each field to page itself, so the call order here is the order on
        // screen.
        val newEt = passwordBox(page, "新密码")
        val dupEt = passwordBox(page, "再输入一次新密码")
        page.addView(SoftUi.actionBtn(ctx, "用当前密码修改", accent = true, fill = true) {
            changeWithOld(oldEt, newEt, dupEt)
        })

        // 2. 短信验证码重置
        page.addView(TextView(ctx).apply {
            text = "短信验证码重置"
            setTextColor(primary); textSize = 16f
            setPadding(0, SoftUi.dp(ctx, 16), 0, SoftUi.dp(ctx, 8))
        })
        // Unlike passwordBox, box does not add its view, so it is added on the next line; number =
        // true gives a numeric keyboard.
        val codeEt = box("短信验证码", number = true)
        page.addView(codeEt)
        val npEt = passwordBox(page, "新密码")
        page.addView(SoftUi.actionBtn(ctx, "获取验证码", accent = false, fill = false) { sendCode() })
        page.addView(SoftUi.actionBtn(ctx, "用验证码重置", accent = true, fill = true) {
            resetWithSms(codeEt, npEt)
        })

        setContentView(ScrollView(ctx).apply { addView(page) })
    }

    private fun box(hint: String, number: Boolean = false): EditText = EditText(this).apply {
        this.hint = hint
        inputType = if (number) InputType.TYPE_CLASS_NUMBER
        else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        setTextColor(SoftUi.color(this@LoginPasswordActivity, R.color.pv_text))
        minHeight = SoftUi.dp(this@LoginPasswordActivity, 48)
    }

    /** 带「显示密码」切换的密码框，加入 [page] 后返回输入框 */
    private fun passwordBox(page: LinearLayout, hintText: String): EditText {
        val ctx = this
        val et = TextInputEditText(ctx).apply {
            hint = hintText
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setTextColor(SoftUi.color(ctx, R.color.pv_text))
            minHeight = SoftUi.dp(ctx, 48)
        }
        val layout = TextInputLayout(ctx).apply {
            endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
            setEndIconContentDescription("显示密码")
            // With the layout hint off, the hint set on the EditText is the one shown.
            isHintEnabled = false
            addView(et)
        }
        page.addView(layout)
        return et
    }

    private fun phone(): String = Prefs.bindPhone(this)

    private fun changeWithOld(oldEt: EditText, newEt: EditText, dupEt: EditText) {
        val old = oldEt.text?.toString() ?: ""
        val np = newEt.text?.toString() ?: ""
        val dup = dupEt.text?.toString() ?: ""
        // Only the new password is checked here. It must have at least 8 chars and equal the
        // repeat, so "abcdefg" fails on length and "abcdefgh" against "abcdefgH" fails on
        // mismatch. The current password goes out as typed, even when empty.
        if (np.length < 8 || np != dup) {
            Toast.makeText(this, "新密码至少 8 位，两次要一样", Toast.LENGTH_SHORT).show()
            return
        }
        // The coroutine is cancelled with the activity's lifecycle, and the server message is
        // shown whether or not r.ok.
        lifecycleScope.launch {
            val r = ApiClient.changeLoginPassword(this@LoginPasswordActivity, old, np)
            Toast.makeText(this@LoginPasswordActivity, r.message, Toast.LENGTH_LONG).show()
            if (r.ok) leaveForLogin()
        }
    }

    private fun sendCode() {
        val p = phone()
        // The bound phone must be exactly 11 characters, otherwise no request is sent.
        if (p.length != 11) {
            Toast.makeText(this, "先登录账号", Toast.LENGTH_SHORT).show(); return
        }
        lifecycleScope.launch {
            val r = ApiClient.sendConnectSms(p, "reset")
            Toast.makeText(this@LoginPasswordActivity, r.message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun resetWithSms(codeEt: EditText, npEt: EditText) {
        val p = phone()
        val np = npEt.text?.toString() ?: ""
        // Only length is checked here, since there is no repeat field. The code is only trimmed,
        // so an empty code is still sent.
        if (np.length < 8) {
            Toast.makeText(this, "新密码至少 8 位", Toast.LENGTH_SHORT).show(); return
        }
        lifecycleScope.launch {
            val r = ApiClient.resetConnectPassword(p, (codeEt.text?.toString() ?: "").trim(), np)
            Toast.makeText(this@LoginPasswordActivity, r.message, Toast.LENGTH_LONG).show()
            if (r.ok) {
                // Only the SMS reset path calls this; changeWithOld goes straight to
                // leaveForLogin.
                ApiClient.lockWorkshopAfterPasswordChange(this@LoginPasswordActivity)
                leaveForLogin()
            }
        }
    }

    /**
     * 修改或重置成功后回登录页，带「密码已变更」标记，并清空原任务栈。
     */
    fun leaveForLogin() {
        // NEW_TASK with CLEAR_TASK clears the task ConnectActivity would join before starting it,
        // so Back cannot return to this form.
        startActivity(
            Intent(this, ConnectActivity::class.java)
                .putExtra("force_reconnect", true)
                .putExtra("password_changed", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }
}
