/*
 * Shows the detail page for one work order the system left for a person, built entirely in code
 * from the JSON passed by the list screen. The page paints at once with no preview. For a
 * curve_hold kind or the skyworth platform with a guid, it then fetches a curve-audit preview and
 * repaints with the numbers, curve reasons and chart. paint always rebuilds the body from scratch
 * and stores lastPreview, so the background curve warm-up can repaint with the same preview once
 * cached points exist. paintAudit adds reject and pass buttons only when showsCurveAudit agrees,
 * and both buttons go through submitCurve, which blocks a second submit while one is in flight.
 */
package com.melteno.pvops.agent

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 人工工单详情要不要显示“查看曲线审核”: 本身就是曲线待审 kind, 或预览 ok 且带了 curve 图。 */
fun showsCurveAudit(kind: String, preview: JSONObject?): Boolean {
    // "cond && return true" returns early when cond holds; e.g. kind "dispatch_fail" with a
    // preview that has ok=true and a curve object still yields true.
    kind == "curve_hold" && return true
    preview != null && preview.optBoolean("ok") &&
        preview.optJSONObject("curve") != null && return true
    return false
}

/** 把 backend 内部原因码翻成工人看得懂的中文。未知代码返回空串。 */
fun pendingReasonText(code: String): String = when (code) {
    "voltage_dead" -> "电压是 0 或接近 0，系统不能自动通过"
    "no_energy" -> "有曲线，但当天发电量不够，系统不能自动通过"
    "uncertain_shape" -> "白天功率峰值不够，系统不能自动通过"
    "missing_wcId" -> "详情里没有审核原因，系统没法自动提交"
    "curve_missing_or_sample" -> "当天没有真实发电曲线，系统不能当已恢复"
    "current_dead" -> "电流是 0 或接近 0，系统不能自动通过"
    else -> ""
}

/**
 * A private alias, so the screen's code calls a short name for the public translator.
 */
private fun reasonText(code: String): String = pendingReasonText(code)

/** 返回第一个非空、又不是笼统说法的文本; 都没有时返回空串。 */
private fun firstSpecific(vararg xs: String): String {
    // Generic phrases count as empty; e.g. firstSpecific("需要人工处理", "", "电压低") returns "电压低".
    val generic = setOf("没法按标准自动通过", "无法按标准自动通过", "需要人工处理")
    for (x in xs) {
        if (x.isNotBlank() && x !in generic) return x
    }
    return ""
}

class PendingHumanDetailActivity : ScaledActivity() {
    companion object {
        /**
         * Must match the key the list screen passes to putBig.
         */
        const val EXTRA_ITEM = "pending_item"
    }

    private lateinit var body: LinearLayout
    private lateinit var actions: LinearLayout
    private lateinit var banner: TextView
    /**
     * Replaced in onCreate by the parsed extra; every read goes through opt*, so missing keys give
     * empty values.
     */
    private var item = JSONObject()
    /**
     * Set while a submit request is in flight, so repeated taps cannot send a second audit.
     */
    private var submitting = false
    /**
     * Set once per activity, so a repaint that still has no points does not start the curve
     * warm-up again.
     */
    private var curveWarming = false
    /**
     * Remembers the last preview painted, so the warm-up repaint keeps the audit data on screen.
     */
    private var lastPreview: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = finish()
        })
        // A missing, blank or malformed extra becomes an empty object, so the page falls back to
        // its default texts.
        item = try {
            JSONObject(intent.getBig(EXTRA_ITEM).ifBlank { "{}" })
        } catch (_: Exception) {
            JSONObject()
        }
        val name = item.optString("name").ifBlank { "这一单" }
        val shell = ChromeFresh.bar(this, name)
        banner = shell.fresh
        banner.visibility = View.VISIBLE

        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(this).apply {
            addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            setPadding(dp(16), dp(8), dp(16), dp(24))
        }
        actions = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            setPadding(dp(16), dp(8), dp(16), dp(12))
        }
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        SoftUi.applyPage(page)
        page.addView(shell.root)
        // Height 0 with weight 1 lets the scroll area take the remaining space, which keeps the
        // action bar pinned at the bottom.
        page.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        page.addView(actions, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(page)
        // Paints before any fetch, so the order's own fields and reason appear right away.
        paint(null)
        val guid = item.optString("guid")
        val kind = item.optString("kind")
        val platform = item.optString("platform")
        // The preview is fetched only when there is a guid and the order is curve_hold or on the
        // skyworth platform; otherwise the banner just titles the reason.
        if (guid.isNotBlank() && (kind == "curve_hold" || platform == "skyworth")) {
            banner.text = "正在核对为什么没自动通过"
            lifecycleScope.launch {
                val preview = ApiClient.previewOmCurveAudit(this@PendingHumanDetailActivity, guid)
                // Skips all UI work if the activity was destroyed while the preview was loading.
                if (isDestroyed) return@launch
                if (preview?.optBoolean("ok") == true) {
                    banner.text = "已核对"
                    paint(preview)
                } else {
                    banner.text = "电脑没对上这条审核"
                    paint(null)
                }
            }
        } else {
            banner.text = "这一单的原因"
        }
    }

    /**
     * Sections go in this order: reason, checked numbers, curve reasons, missing items, order
     * fields, chart; the audit buttons are rebuilt last.
     */
    private fun paint(preview: JSONObject?) {
        lastPreview = preview
        body.removeAllViews()
        heading("为什么没自动通过")
        paragraph(reasonOf(preview))
        val numbers = numbersOf(preview)
        if (numbers.isNotEmpty()) {
            heading("核对到的数")
            numbers.forEach { (label, value) -> row(label, value) }
        }
        val review = reviewReasons(preview)
        if (review.isNotBlank()) {
            heading("曲线上看到的")
            paragraph(review)
        }
        val missing = item.optJSONArray("missing")
        if (missing != null && missing.length() > 0) {
            heading("缺的资料")
            paragraph((0 until missing.length()).joinToString("、") { missing.optString(it) })
        }
        heading("这一单")
        listOf(
            "姓名" to item.optString("name"),
            "工单号" to item.optString("wo_no"),
            "订单号" to item.optString("order_no"),
            "电话" to item.optString("phone"),
            "地址" to item.optString("address"),
            "平台" to item.optString("platform_label"),
            "状态" to item.optString("status_label"),
        ).forEach { (label, value) ->
            if (value.isNotBlank() && value != "—") row(label, value)
        }
        val points = shownPoints(preview)
        heading("当天发电曲线")
        val chart = GenerationChartView(this).apply {
            this.points = points
            style = "line"
            unit = "kW"
            yLabel = "功率"
            xLabel = "时刻"
        }
        body.addView(chart, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(280)).apply { topMargin = dp(12) })
        // An empty chart starts the warm-up; when points arrive it calls paint again, and
        // curveWarming stops a second warm-up from starting.
        if (points.isEmpty()) warmOpenedCurve()
        paintAudit(preview)
    }

    private fun paintAudit(preview: JSONObject?) {
        actions.removeAllViews()
        val kind = item.optString("kind")
        // Both the buttons and the bar are hidden unless the kind or the preview calls for a curve
        // audit.
        if (!showsCurveAudit(kind, preview)) {
            actions.visibility = View.GONE
            return
        }
        actions.visibility = View.VISIBLE
        // The decision remark pre-fills the reject dialog. The guid prefers the preview's over the
        // item's, and wc_id is kept only when positive, otherwise null.
        val remark = preview?.optJSONObject("decision")?.optString("remark").orEmpty()
        val guid = preview?.optString("guid").orEmpty().ifBlank { item.optString("guid") }
        val wcId = preview?.optInt("wc_id", 0)?.takeIf { it > 0 }
        actions.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(SoftUi.actionBtn(this@PendingHumanDetailActivity, "驳回", false, true) {
                askReject(remark, guid, wcId)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(8) })
            addView(SoftUi.actionBtn(this@PendingHumanDetailActivity, "审核通过", true, true) {
                submitCurve("pass", "", guid, wcId)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        })
    }

    private fun askReject(remark: String, guid: String, wcId: Int?) {
        val input = EditText(this).apply {
            hint = "驳回理由"
            if (remark.isNotBlank()) setText(remark)
        }
        SoftUi.dialogField(input)
        // The positive button starts with no listener; onShowListener sets one afterwards, so an
        // empty reason keeps the dialog open instead of dismissing it.
        val dialog = AlertDialog.Builder(this)
            .setTitle("驳回")
            .setView(input)
            .setPositiveButton("确认驳回", null)
            .setNegativeButton("取消驳回", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val text = input.text?.toString()?.trim().orEmpty()
                if (text.isEmpty()) {
                    Toast.makeText(this, "驳回要填理由", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                dialog.dismiss()
                submitCurve("reject", text, guid, wcId)
            }
        }
        SoftUi.showChoices(dialog)
    }

    private fun submitCurve(action: String, remark: String, guid: String, wcId: Int?) {
        // A submit in progress or a blank guid stops here before any request is sent.
        if (submitting) return
        if (guid.isBlank()) {
            Toast.makeText(this, "这一单对不上", Toast.LENGTH_SHORT).show()
            return
        }
        submitting = true
        lifecycleScope.launch {
            val response = ApiClient.submitOmCurveAudit(
                this@PendingHumanDetailActivity,
                guid,
                action,
                true,
                remark,
                wcId
            )
            // The flag is cleared before the destroyed check, so a failed submit can be retried.
            submitting = false
            if (isDestroyed) return@launch
            // Success requires ok=true and no needs_confirm; a needs_confirm reply takes the error
            // path and the page stays open.
            if (response?.optBoolean("ok") == true && !response.optBoolean("needs_confirm")) {
                Toast.makeText(this@PendingHumanDetailActivity, response.optString("msg").ifBlank { "已提交" }, Toast.LENGTH_LONG).show()
                finish()
            } else {
                // Shows error, else hint, else "没提交成"; a null response goes straight to the last
                // fallback.
                val why = response?.optString("error")
                    ?.ifBlank { response?.optString("hint") }
                    ?.ifBlank { null }
                    ?: "没提交成"
                Toast.makeText(this@PendingHumanDetailActivity, why, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun reasonOf(preview: JSONObject?): String {
        val decision = preview?.optJSONObject("decision")
        // Sources in priority order: decision hint, decision remark, preview hint, translated
        // reason code, curve error, then the item's reject_reason and hint.
        return firstSpecific(
            decision?.optString("hint").orEmpty(),
            decision?.optString("remark").orEmpty(),
            preview?.optString("hint").orEmpty(),
            reasonText(decision?.optString("reason").orEmpty()),
            preview?.optJSONObject("curve")?.optString("error").orEmpty(),
            item.optString("reject_reason"),
            item.optString("hint")
        ).ifBlank {
            // With no preview but with a guid, the text reports a pending check; otherwise it says
            // no specific reason was given.
            if (preview == null) {
                if (item.optString("guid").isNotBlank()) "正在向电脑核对这一单为什么没自动通过" else "电脑没有给出更具体的原因"
            } else {
                "电脑没有给出更具体的原因"
            }
        }
    }

    private fun numbersOf(preview: JSONObject?): List<Pair<String, String>> {
        val curve = preview?.optJSONObject("curve") ?: return emptyList()
        val out = mutableListOf<Pair<String, String>>()
        // Drops blank values and the literal "null"; e.g. daily_kwh 12.5 gives the pair ("当天发电量",
        // "12.5 kWh").
        fun add(label: String, raw: String, unit: String) {
            val value = raw.trim()
            if (value.isNotBlank() && value != "null") out += label to if (unit.isNotBlank()) "$value $unit" else value
        }
        add("当天发电量", num(curve, "daily_kwh"), "kWh")
        add("电压", num(curve, "uac_peak"), "V")
        add("电流", num(curve, "ipv_peak"), "A")
        add("功率峰值", num(curve, "peak_kw"), "kW")
        when {
            // An explicit real_curve=false wins over the point count, and the count shows only
            // when it is above 0.
            curve.has("real_curve") && !curve.optBoolean("real_curve") -> out += "曲线" to "当天没有真实发电曲线"
            curve.optInt("points") > 0 -> out += "曲线" to "${curve.optInt("points")} 个点"
        }
        return out
    }

    private fun reviewReasons(preview: JSONObject?): String {
        val reasons = preview?.optJSONObject("review")?.optJSONArray("reasons") ?: return ""
        // Each reason is trimmed, blank ones are dropped, and the rest go one per line.
        return (0 until reasons.length()).map { reasons.optString(it).trim() }.filter { it.isNotBlank() }.joinToString("\n")
    }

    // Loads today's curve in the background and repaints once cached points exist.
    private fun warmOpenedCurve() {
        if (curveWarming) return
        // An item that WoWarm cannot turn into a row does nothing, and the flag stays unset.
        val row = WoWarm.fromItem(item) ?: return
        curveWarming = true
        WoWarm.boost(row)
        lifecycleScope.launch {
            WoWarm.ensureDetail(this@PendingHumanDetailActivity, row)
            WoWarm.ensureCurve(this@PendingHumanDetailActivity, row, WoWarm.today())
            // Repaints only when the cached curve for today actually has points, reusing
            // lastPreview.
            if (!isDestroyed && WoWarm.curveHasPoints(WoPrep.curve(this@PendingHumanDetailActivity, row.platform, row.id, WoWarm.today()))) {
                paint(lastPreview)
            }
        }
    }

    private fun shownPoints(preview: JSONObject?): List<GenerationChartView.Pt> {
        // Audit preview points win. Otherwise the cached curve's grains.day.points are used,
        // reading "v" first, then "p_kw", then 0.0.
        val audit = chartPoints(preview)
        if (audit.isNotEmpty()) return audit
        val row = WoWarm.fromItem(item) ?: return emptyList()
        val curve = WoPrep.curve(this, row.platform, row.id, WoWarm.today()) ?: return emptyList()
        val points = curve.optJSONObject("grains")?.optJSONObject("day")?.optJSONArray("points") ?: return emptyList()
        return (0 until points.length()).mapNotNull { i ->
            val point = points.optJSONObject(i) ?: return@mapNotNull null
            GenerationChartView.Pt(point.optString("t"), point.optDouble("v", point.optDouble("p_kw", 0.0)))
        }
    }

    private fun chartPoints(preview: JSONObject?): List<GenerationChartView.Pt> {
        val curve = preview?.optJSONObject("curve") ?: return emptyList()
        // A preview without real_curve=true gives no points, even when it has a series.
        if (!curve.optBoolean("real_curve")) return emptyList()
        val series = curve.optJSONArray("series") ?: return emptyList()
        return (0 until series.length()).mapNotNull { i ->
            val point = series.optJSONObject(i) ?: return@mapNotNull null
            GenerationChartView.Pt(point.optString("t"), point.optDouble("p_kw", 0.0))
        }
    }

    private fun heading(text: String) {
        body.addView(TextView(this).apply {
            this.text = text
            textSize = 13f
            setTextColor(SoftUi.color(this@PendingHumanDetailActivity, R.color.pv_muted))
            setPadding(0, dp(14), 0, dp(4))
        })
    }

    private fun paragraph(text: String) {
        body.addView(TextView(this).apply {
            this.text = text
            textSize = 16f
            setTextColor(SoftUi.color(this@PendingHumanDetailActivity, R.color.pv_text))
        })
    }

    private fun row(label: String, value: String) {
        body.addView(TextView(this).apply {
            text = "$label  $value"
            textSize = 15f
            setTextColor(SoftUi.color(this@PendingHumanDetailActivity, R.color.pv_text))
            setPadding(0, dp(4), 0, 0)
        })
    }

    private fun dp(value: Int) = SoftUi.dp(this, value)

    /**
     * A missing key or JSON null gives "", and any other value is stringified; e.g. 230 gives
     * "230".
     */
    private fun num(o: JSONObject, k: String): String =
        if (o.has(k) && !o.isNull(k)) o.opt(k)?.toString() ?: "" else ""
}
