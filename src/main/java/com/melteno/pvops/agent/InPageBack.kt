/*
 * The callback is tied to the activity's lifecycle, so it is removed on destroy; while enabled it
 * replaces the default back behaviour.
 */
package com.melteno.pvops.agent

import android.widget.ImageButton
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

/**
 * Wires a page's in-page back button (if present) and the system back press to the same [onBack] action.
 */
object InPageBack {
    fun bind(activity: AppCompatActivity, onBack: () -> Unit) {
        // Looked up as nullable, so pages without btnBack still get system back handling.
        activity.findViewById<ImageButton?>(R.id.btnBack)?.setOnClickListener { onBack() }
        activity.onBackPressedDispatcher.addCallback(activity, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onBack()
        })
    }
}
