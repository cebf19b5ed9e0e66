/*
 * Builds a screen with a toolbar and a vertical list of cards, one per FeatureCatalog.automation
 * entry, each opening its path through NativeFeatureRouter. onCreate must assign list before
 * renderList runs, because renderList clears and refills that container. onResume renders at once
 * from the current catalog, then fetches account features in lifecycleScope, stores them and
 * renders again. With no entries, the list shows a single muted hint text in place of cards.
 */
package com.melteno.pvops.agent

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

class AutomationCenterActivity : ScaledActivity() {

    /**
     * This is lateinit, so renderList can be called only after onCreate has assigned it.
     */
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ui = this
        val root = LinearLayout(ui).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(SoftUi.color(ui, R.color.pv_bg))
        }

        val toolbar = MaterialToolbar(ui).apply {
            title = "自动化中心"
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            setNavigationOnClickListener { finish() }
            setTitleTextColor(SoftUi.color(ui, R.color.pv_text))
        }
        root.addView(toolbar)

        val px = SoftUi.dp(ui, 16)
        list = LinearLayout(ui).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px, px, px, px)
        }
        renderList()
        root.addView(list)
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        renderList()
        lifecycleScope.launch {
            FeatureCatalog.remember(ApiClient.accountFeatures(applicationContext))
            // Skips the second render once the activity is finishing, for example after the
            // toolbar's navigation click has called finish().
            if (!isFinishing) renderList()
        }
    }

    private fun renderList() {
        list.removeAllViews()
        val tiles = FeatureCatalog.automation
        if (tiles.isEmpty()) {
            list.addView(TextView(this).apply {
                // Shows accountHoldHint when it is not blank, and otherwise the fixed text.
                text = WorkshopHealth.accountHoldHint.ifBlank { "这个功能没给你开通" }
                setTextColor(SoftUi.color(this@AutomationCenterActivity, R.color.pv_muted))
                textSize = 14f
            })
            return
        }
        tiles.forEach { t ->
            val card = SoftUi.module(this, t.badge, t.title, t.desc) {
                NativeFeatureRouter.open(this, t.path, t.title, t.desc)
            }
            list.addView(card, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = SoftUi.dp(this@AutomationCenterActivity, 12) })
        }
    }
}
