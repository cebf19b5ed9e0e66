package com.melteno.pvops.agent

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

/**
 * Base activity that applies the user's font scale and keeps the account watermark on screen.
 *
 * `attachBaseContext` wraps the context before the layout inflates, so the factor flows to all
 * sp in that activity. The account watermark is attached to the decor view rather than repeated
 * in each layout.
 */
open class ScaledActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(FontScale.wrap(newBase))
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        attachAccountWatermark()
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        attachAccountWatermark()
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        attachAccountWatermark()
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        super.setContentView(view, params)
        attachAccountWatermark()
    }

    override fun onResume() {
        super.onResume()
        attachAccountWatermark()
    }

    private fun attachAccountWatermark() {
        val decor = runCatching { window?.decorView as? ViewGroup }.getOrNull() ?: return
        val existing = decor.findViewWithTag<AccountWatermarkOverlay>("account-watermark")
        if (existing != null) {
            existing.refresh()
            existing.bringToFront()
            return
        }
        val overlay = AccountWatermarkOverlay(this).apply { tag = "account-watermark" }
        decor.addView(
            overlay,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        overlay.bringToFront()
    }
}
