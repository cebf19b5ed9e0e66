/*
 * Shows a dialog that cannot be cancelled and asks for a phone number and a connection password,
 * only while FirstBindPolicy says the guide is still needed. Fields are prefilled from Prefs. The
 * confirm handler is attached only once the dialog is shown, so invalid input leaves it open with
 * a toast. On success it saves the phone, password and guide-done and sync flags before calling
 * onPhoneBound with the normalized phone and password.
 */
package com.melteno.pvops.agent

import android.app.Activity
import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/** 首次连接引导：绑定手机号并填写连接密码。 */
object NoviceGuide {

    /**
     * Stops a second dialog from being stacked over an open one; both the confirm path and the
     * dismiss listener clear it.
     */
    @Volatile
    private var showing = false

    fun maybeShow(activity: Activity, onPhoneBound: ((String, String) -> Unit)? = null) {
        // An activity that is finishing or destroyed cannot host the dialog window.
        if (activity.isFinishing || activity.isDestroyed) return
        val context = activity
        val phone = Prefs.bindPhone(context)
        val hasPhone = phone.isNotBlank()
        if (!FirstBindPolicy.shouldShow(Prefs.noviceGuideDone(context), hasPhone)) return
        if (showing) return
        showing = true

        val d = activity.resources.displayMetrics.density
        // Converts dp to pixels at the screen density; at density 2.75, dp(20) = 55.
        fun dp(n: Int) = (n * d).toInt()

        val body = NoviceGuideCopy.body()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), 0)
        }

        val phoneHint = TextView(context).apply {
            text = activity.getString(R.string.connect_phone_hint)
            textSize = 13f
        }
        val phoneInput = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_PHONE
            // Input stops at 11 characters, before PhoneBindLogic normalizes it.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(11))
            minHeight = dp(48)
            if (hasPhone) setText(phone)
        }

        val passwordHint = TextView(context).apply {
            text = activity.getString(R.string.connect_password_hint)
            textSize = 13f
            setPadding(0, dp(12), 0, 0)
        }
        val passwordInput = EditText(context).apply {
            // Masked entry; up to 64 characters, and a saved password is shown again so it can be
            // confirmed.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(64))
            minHeight = dp(48)
            val saved = Prefs.connectionPassword(context)
            if (saved.isNotBlank()) setText(saved)
        }

        root.addView(
            TextView(context).apply {
                text = body
                textSize = 14f
                setPadding(0, 0, 0, dp(12))
            },
        )
        root.addView(phoneHint)
        root.addView(phoneInput)
        root.addView(passwordHint)
        root.addView(passwordInput)

        val scroll = ScrollView(context).apply { addView(root) }
        val dialog = AlertDialog.Builder(context)
            .setTitle(activity.getString(R.string.connect_title))
            .setView(scroll)
            .setCancelable(false)
            .setPositiveButton(if (hasPhone) "确认绑定并进入" else "绑定并继续", null)
            .create()

        // getButton only returns the button after the dialog is shown, which is why the handler is
        // attached here.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val normalized = PhoneBindLogic.normalize(phoneInput.text?.toString())
                val accountPassword = passwordInput.text?.toString()?.trim().orEmpty()
                // Each failed check returns early and leaves the dialog open for correction.
                if (!FirstBindPolicy.canConfirm(hasPhone, normalized)) {
                    Toast.makeText(activity, R.string.connect_need_phone, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (!HubAccount.readyToConnect(normalized, accountPassword)) {
                    Toast.makeText(activity, R.string.connect_need_password, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // Values are stored before the callback runs, so code reached from onPhoneBound
                // sees the new phone and password.
                Prefs.setBindPhone(context, normalized)
                Prefs.setConnectionPassword(context, accountPassword)
                Prefs.markNoviceGuideDone(context)
                Prefs.setWechatSyncAck(context, true)
                showing = false
                dialog.dismiss()
                onPhoneBound?.invoke(normalized, accountPassword)
            }
        }
        // Covers every way the dialog can close, including when its activity goes away.
        dialog.setOnDismissListener { showing = false }
        dialog.show()
    }
}
