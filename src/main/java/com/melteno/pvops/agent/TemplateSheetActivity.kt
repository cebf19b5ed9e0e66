/*
 * Shows one or more template sheets on a single screen. The launching intent carries either one
 * template id or an area, and loadChoices turns that into the list of (id, name) pairs kept in
 * choices. Each pair gets a chip. Tapping a chip sets current, restyles the chip row and calls
 * paintChoice, which fetches that template's preview off the main thread and draws it into
 * sheetHost. While the screen is started, a polling job rechecks the current preview every 5
 * seconds and swaps in a deleted notice once the template is reported gone.
 */
package com.melteno.pvops.agent

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.graphics.drawable.GradientDrawable

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 模板表格页：顶部一排选表按钮，下面是当前选中的那张表（[TemplateSheetUi]），
 * 表格放在 TemplatePinch 里可缩放。
 */
class TemplateSheetActivity : ScaledActivity() {

    /**
     * The only container that sheet content is drawn into; paintChoice and showGone both clear it
     * before adding views, so it shows one state at a time.
     */
    private lateinit var sheetHost: LinearLayout
    /**
     * Filled once by the coroutine started in onCreate and empty until then, which is why every
     * reader goes through getOrNull.
     */
    private var choices: List<Pair<String, String>> = emptyList()
    /**
     * Index of the selected sheet in choices; the stale-result check in paintChoice and the poller
     * both compare their id against choices[current].
     */
    private var current = 0

    /**
     * Kept so onStart can cancel an earlier polling loop before starting a new one, and so onStop
     * can end it.
     */
    private var watchJob: Job? = null

    // 是否处于横屏全屏，默认竖屏。
    private var wide = false
    private lateinit var wideBtn: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become empty strings; a blank id makes loadChoices use the area path,
        // where a blank area means no area filter.
        val oneId = intent.getStringExtra(EXTRA_ID).orEmpty()
        val oneTitle = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "模板信息" }
        val area = intent.getStringExtra(EXTRA_AREA).orEmpty()

        // 顶栏复用 ChromeFresh。
        val header = ChromeFresh.bar(this, oneTitle)

        // 横屏全屏开关，放在页面底部。
        wideBtn = SoftUi.actionBtn(this, "横屏全屏", true, true) { toggleWide() }

        // 选表按钮横排一行。
        val chips = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(SoftUi.dp(context, 12), SoftUi.dp(context, 8), SoftUi.dp(context, 12), 0)
        }

        sheetHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // 表格放进 TemplatePinch 以便缩放。
        val pinch = TemplatePinch(this).apply {
            addView(sheetHost, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
        val scroll = ScrollView(this).apply {
            addView(pinch)
            setPadding(SoftUi.dp(context, 12), SoftUi.dp(context, 8), SoftUi.dp(context, 12), SoftUi.dp(context, 16))
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            SoftUi.applyPage(this)
            addView(header.root)
            addView(chips)
            // 表格占剩余高度可滚——表比屏长时滚它，整页不滚。
            addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(wideBtn, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginStart = SoftUi.dp(this@TemplateSheetActivity, 12); marginEnd = SoftUi.dp(this@TemplateSheetActivity, 12); topMargin = SoftUi.dp(this@TemplateSheetActivity, 8); bottomMargin = SoftUi.dp(this@TemplateSheetActivity, 12)
            })
        }
        setContentView(root)

        // Runs in lifecycleScope, so loading and chip building stop when the activity is
        // destroyed.
        lifecycleScope.launch {
            choices = loadChoices(oneId, area, oneTitle)
            // Nothing to pick from: a single message replaces the sheet, and no chips are built.
            if (choices.isEmpty()) {
                sheetHost.addView(TextView(this@TemplateSheetActivity).apply {
                    text = "这份模板没有打开。"
                    setTextColor(SoftUi.color(this@TemplateSheetActivity, R.color.pv_text))
                })
                return@launch
            }
            // Each chip captures its own index and id, so a tap selects it without another lookup.
            choices.forEachIndexed { index, (id, name) ->
                chips.addView(TextView(this@TemplateSheetActivity).apply {
                    text = name
                    textSize = 13f
                    gravity = Gravity.CENTER
                    minHeight = SoftUi.dp(context, 36)
                    setPadding(SoftUi.dp(context, 12), 0, SoftUi.dp(context, 12), 0)
                    setOnClickListener {
                        // current must change before paintChoice, because the fetch it launches
                        // checks choices[current] when its result arrives.
                        current = index
                        paintChoice(id, name)
                        refreshChips(chips)
                    }
                })
            }
            refreshChips(chips)
            // current starts at 0, so the first choice is both highlighted and painted on open.
            paintChoice(choices[0].first, choices[0].second)
        }
    }

    /** 选表点站高亮——当前 filled primary，其余 outlined。 */
    private fun refreshChips(chips: LinearLayout) {
        for (i in 0 until chips.childCount) {
            // Skips any child that is not a TextView, so only the chips built above are restyled.
            val t = chips.getChildAt(i) as? TextView ?: continue
            val active = i == current
            t.setTextColor(SoftUi.color(this, if (active) R.color.pv_cta_on else R.color.pv_text))
            t.background = GradientDrawable().apply {
                setColor(SoftUi.color(this@TemplateSheetActivity, if (active) R.color.pv_primary else R.color.pv_surface))
                setStroke(SoftUi.dp(this@TemplateSheetActivity, 1), SoftUi.color(this@TemplateSheetActivity, if (active) R.color.pv_primary else R.color.pv_text))
                cornerRadius = SoftUi.dp(this@TemplateSheetActivity, 8).toFloat()
            }
            // Layout params are replaced on every refresh, giving each chip an 8dp gap at its end.
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = SoftUi.dp(this@TemplateSheetActivity, 8)
            }
            t.layoutParams = lp
        }
    }

    /** 画当前选中的那张表，每次都重新取 preview；结果回来时已切到别的表就丢弃。 */
    private fun paintChoice(templateId: String, title: String) {
        // A placeholder text stays visible until the preview arrives.
        sheetHost.removeAllViews()
        sheetHost.addView(TextView(this).apply {
            text = "正在打开这份模板"
            setTextColor(SoftUi.color(this@TemplateSheetActivity, R.color.pv_muted))
        })
        lifecycleScope.launch {
            val preview = withContext(Dispatchers.IO) { ApiClient.templateShelfPreview(this@TemplateSheetActivity, templateId) }
            // Drops a stale result. Example: tap chip 1, then chip 2 before chip 1's preview
            // returns. When it returns, choices[2].first no longer equals chip 1's id, so it is
            // not painted over chip 2's sheet.
            if (choices.getOrNull(current)?.first != templateId) return@launch
            TemplateSheetUi.paint(this@TemplateSheetActivity, sheetHost, preview, title) { url, name ->
                TemplateSheetUi.openNativeSample(this@TemplateSheetActivity, lifecycleScope, url, name)
            }
        }
    }

    /** 有单表 id 就直接用它；否则按 area 从模板列表里收集 choices（area 为空时收全部）。 */
    private suspend fun loadChoices(oneId: String, area: String, oneTitle: String): List<Pair<String, String>> {
        // A single id short-circuits the list fetch and ignores area entirely.
        if (oneId.isNotBlank()) return listOf(oneId to oneTitle)
        val data = ApiClient.automationTemplates(this) ?: return emptyList()
        // Walks areas → platforms → items and skips any level that is missing or not an object, so
        // malformed entries are dropped rather than failing the load.
        val areas = data.optJSONArray("areas") ?: return emptyList()
        val out = mutableListOf<Pair<String, String>>()
        for (i in 0 until areas.length()) {
            val ar = areas.optJSONObject(i) ?: continue
            // With area "x", only areas whose id is "x" are read; a blank area reads every area.
            if (area.isNotBlank() && ar.optString("id") != area) continue
            val platforms = ar.optJSONArray("platforms") ?: continue
            for (p in 0 until platforms.length()) {
                val pl = platforms.optJSONObject(p) ?: continue
                val items = pl.optJSONArray("items") ?: continue
                for (j in 0 until items.length()) {
                    val it = items.optJSONObject(j) ?: continue
                    // Items without a non-blank id are skipped, since the id is what the preview
                    // fetch needs.
                    val iid = it.optString("id").takeIf { v -> v.isNotBlank() } ?: continue
                    // Name falls back to label, then to the id. An item {id:"t7", name:"",
                    // label:""} shows as "t7".
                    val name = it.optString("name").ifBlank { it.optString("label").ifBlank { iid } }
                    out += iid to name
                }
            }
        }
        return out
    }

    /**
     * 每 5 秒轮询一次当前那份 preview；模板已删除就换成删除提示并停止轮询。
     */
    override fun onStart() {
        super.onStart()
        watchJob?.cancel()
        watchJob = lifecycleScope.launch {
            while (isActive) {
                // The first check happens 5 seconds after start, not immediately.
                delay(5000)
                // Before choices is loaded, getOrNull gives null and the loop just waits for the
                // next tick.
                val (id, _) = choices.getOrNull(current) ?: continue
                val r = withContext(Dispatchers.IO) { ApiClient.templateShelfPreview(this@TemplateSheetActivity, id) }
                // The user switched sheets during the fetch, so this answer is about a sheet no
                // longer shown.
                if (choices.getOrNull(current)?.first != id) continue
                // A null response counts as not gone. Only an explicit gone flag or the exact
                // deleted hint triggers the notice.
                val gone = r?.optBoolean("gone") == true || r?.optString("hint") == "该模板已删除"
                // break ends this loop; polling resumes only when onStart runs again.
                if (gone) { showGone(); break }
            }
        }
    }

    override fun onStop() {
        // Cancelled before super.onStop so no poll runs while the screen is stopped.
        watchJob?.cancel()
        super.onStop()
    }

    private fun showGone() {
        sheetHost.removeAllViews()
        sheetHost.addView(TextView(this).apply {
            text = "该模板已删除"
            textSize = 16f
            setTextColor(SoftUi.color(this@TemplateSheetActivity, R.color.pv_text))
        })
    }

    /** 钮点一次换一次方向：横屏全屏 ↔ 竖屏。系统栏同步隐/显。 */
    private fun toggleWide() {
        wide = !wide
        // Sensor landscape allows either landscape direction; leaving wide mode pins portrait.
        requestedOrientation = if (wide) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val wic = WindowInsetsControllerCompat(window, window.decorView)
        // In wide mode, content is no longer inset for system bars, so it can fill the space the
        // hidden bars leave.
        WindowCompat.setDecorFitsSystemWindows(window, !wide)
        if (wide) {
            wic.hide(WindowInsetsCompat.Type.systemBars())
            wideBtn.text = "退出全屏"
        } else {
            wic.show(WindowInsetsCompat.Type.systemBars())
            wideBtn.text = "横屏全屏"
        }
    }

    companion object {
        private const val EXTRA_ID = "template_id"
        private const val EXTRA_TITLE = "template_title"
        private const val EXTRA_AREA = "template_area"

        /**
         * Opens exactly one sheet. The title becomes the header text and the single chip's name.
         */
        fun openOne(ctx: android.content.Context, id: String, title: String) =
            ctx.startActivity(
                Intent(ctx, TemplateSheetActivity::class.java)
                    .putExtra(EXTRA_ID, id)
                    .putExtra(EXTRA_TITLE, title)
            )

        /**
         * Leaves the id extra unset, so loadChoices collects every item under the given area.
         */
        fun openArea(ctx: android.content.Context, area: String, title: String) =
            ctx.startActivity(
                Intent(ctx, TemplateSheetActivity::class.java)
                    .putExtra(EXTRA_AREA, area)
                    .putExtra(EXTRA_TITLE, title)
            )
    }
}
