/*
 * Lists curve work orders that need manual review, or reviews a single one, depending on whether a
 * guid extra arrives. onCreate picks the mode: with a guid it builds a scrolling body and calls
 * loadDetail, then paintDetail; without one it builds platform chips and a list, then calls
 * loadList. The fetched items array is shared by the chip counts and the list rendering, so a chip
 * change redraws from it without fetching again. In detail mode the pass and reject buttons feed
 * submit, and the screen finishes only when the server reports a completed submission.
 */
package com.melteno.pvops.agent

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** 需人工审核的曲线工单：无 guid 时列出工单，有 guid 时审核单条曲线。 */
class CurveReviewActivity : ScaledActivity() {

    /**
     * Intent keys: EXTRA_GUID switches the screen into detail mode, and EXTRA_PLATFORM preselects
     * a chip in list mode.
     */
    companion object {
        const val EXTRA_GUID = "guid"
        const val EXTRA_PLATFORM = "platform"
    }

    /**
     * Each pair is a filter key and a chip label. The blank key means no filter, and only
     * "skyworth" is treated as an open platform elsewhere in this class.
     */
    private val platforms = listOf(
        "" to "全部",
        "ops" to "华夏惠租",
        "hyyw" to "光伏生活",
        "skyworth" to "电力小维",
    )

    /**
     * A blank guid means list mode, and a non-blank one means detail mode for that order. The
     * value is trimmed in onCreate.
     */
    private var guid: String = ""
    /**
     * The selected chip key. It is lowercased on intake, so an extra such as "SKYWORTH" still
     * matches the keys.
     */
    private var current: String = ""
    /**
     * The last fetched list. It starts empty, so count and showList work before the first response
     * arrives.
     */
    private var items = JSONArray()
    /**
     * Only assigned in list mode. Detail mode returns before this point, so paintTabs, loadList
     * and showList must never run there.
     */
    private lateinit var tabs: LinearLayout
    private lateinit var empty: TextView
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        guid = intent.getStringExtra(EXTRA_GUID)?.trim().orEmpty()
        current = intent.getStringExtra(EXTRA_PLATFORM)?.trim()?.lowercase() ?: ""

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(SoftUi.color(this@CurveReviewActivity, R.color.pv_bg))
        }
        val toolbar = MaterialToolbar(this).apply {
            title = if (guid.isBlank()) "需人工审核工单" else "审核曲线"
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            setNavigationOnClickListener { finish() }
            setTitleTextColor(SoftUi.color(this@CurveReviewActivity, R.color.pv_text))
        }
        root.addView(toolbar)

        // Detail mode builds its own body and returns early, which leaves tabs, empty and list
        // uninitialised.
        if (guid.isNotBlank()) {
            val body = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(12), dp(16), dp(16))
            }
            // Height 0 with weight 1 lets the scroll view fill everything below the toolbar.
            root.addView(ScrollView(this).apply { addView(body) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            setContentView(root)
            loadDetail(body)
            return
        }

        tabs = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(tabs, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
            it.marginStart = dp(12); it.marginEnd = dp(12); it.topMargin = dp(8)
        })

        empty = TextView(this).apply {
            text = "正在读取"
            setTextColor(SoftUi.color(this@CurveReviewActivity, R.color.pv_muted))
            setPadding(dp(16), dp(24), 0, 0)
        }
        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(16))
        }
        root.addView(ScrollView(this).apply {
            addView(LinearLayout(this@CurveReviewActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(empty)
                addView(list)
            })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)

        paintTabs()
        loadList()
    }

    private fun dp(v: Int) = SoftUi.dp(this, v)

    /**
     * Resets the placeholder and clears old cards before the request, then repaints the chips so
     * their counts reflect the new items. A null response becomes an empty array.
     */
    private fun loadList() {
        empty.visibility = View.VISIBLE
        empty.text = "正在读取"
        list.removeAllViews()
        lifecycleScope.launch {
            val data = ApiClient.getOmCurveHuman(this@CurveReviewActivity, false)
            items = data?.optJSONArray("items") ?: JSONArray()
            paintTabs()
            showList(data)
        }
    }

    /**
     * Chip counts are driven by the single fetched list. For example, with 5 items the blank key
     * and "skyworth" both show 5, while "ops" and "hyyw" show 0.
     */
    private fun count(key: String) = when {
        key.isBlank() -> items.length()
        key == "skyworth" -> items.length()
        else -> 0
    }

    /**
     * Rebuilds every chip with the current selection marked. A tap stores the key and redraws from
     * the cached items rather than refetching.
     */
    private fun paintTabs() {
        FilterChips.paint(this, tabs, platforms.map { (key, label) ->
            FilterChips.Item(key, "$label ${count(key)}", key == current)
        }) {
            current = it
            paintTabs()
            showList(null)
        }
    }

    /**
     * A non-blank key other than "skyworth" shows a not-open notice instead of cards. When items
     * is empty, the text falls back from data's "blocked" to "error" to a default. If data is
     * null, as after a chip tap, only the default is shown.
     */
    private fun showList(data: JSONObject?) {
        list.removeAllViews()
        if (current.isNotBlank() && current != "skyworth") {
            empty.visibility = View.VISIBLE
            empty.text = "这一平台的曲线审核还没开放"
            return
        }
        if (items.length() == 0) {
            empty.visibility = View.VISIBLE
            empty.text = data?.optString("blocked").orEmpty().ifBlank { data?.optString("error").orEmpty() }
                .ifBlank { "当前没有待人工审核的工单" }
            return
        }
        empty.visibility = View.GONE
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            // The card opens a new instance of this activity in detail mode, using "guid" and
            // falling back to "id". No platform extra is passed along.
            val id = item.optString("guid").ifBlank { item.optString("id") }
            // A blank name and a literal "—" both end up as "未命名".
            val name = item.optString("station_name").ifBlank { "—" }.let { if (it == "—") "未命名" else it }
            // Joins type and fault type, skipping blanks and "—". If both are dropped, the
            // subtitle becomes "待审核".
            val sub = listOf(item.optString("type_name"), item.optString("fault_type"))
                .filter { it.isNotBlank() && it != "—" }.joinToString(" · ").ifBlank { "待审核" }
            list.addView(WoLine.card(this, name, sub, item.optString("wo_no")) {
                startActivity(Intent(this, CurveReviewActivity::class.java)
                    .putExtra(EXTRA_GUID, id))
            })
        }
    }

    /**
     * Shows a loading line, then replaces the whole body with either an error text or the detail.
     * Anything other than a non-null response with ok true counts as failure.
     */
    private fun loadDetail(body: LinearLayout) {
        body.addView(TextView(this).apply {
            text = "正在读取曲线"
            setTextColor(SoftUi.color(this@CurveReviewActivity, R.color.pv_muted))
        })
        lifecycleScope.launch {
            val data = ApiClient.previewOmCurveAudit(this@CurveReviewActivity, guid)
            body.removeAllViews()
            if (data == null || !data.optBoolean("ok", false)) {
                body.addView(TextView(this@CurveReviewActivity).apply {
                    text = data?.optString("error").orEmpty().ifBlank { "这一单的曲线没读到" }
                    setTextColor(SoftUi.color(this@CurveReviewActivity, R.color.pv_text))
                })
                return@launch
            }
            paintDetail(body, data)
        }
    }

    private fun paintDetail(body: LinearLayout, data: JSONObject) {
        val item = data.optJSONObject("item")
        val curve = data.optJSONObject("curve")
        val review = data.optJSONObject("review")
        val decision = data.optJSONObject("decision")
        val station = item?.optString("station_name").orEmpty().ifBlank { "未命名" }
        // Local helpers. line drops blank text so optional fields add no empty rows, and fact also
        // drops the "—" placeholder and prefixes a label.
        fun line(text: String) {
            if (text.isBlank()) return
            body.addView(TextView(this@CurveReviewActivity).apply {
                this.text = text
                textSize = 14f
                setPadding(0, dp(6), 0, 0)
                setTextColor(SoftUi.color(this@CurveReviewActivity, R.color.pv_text))
            })
        }
        fun fact(label: String, value: String?) {
            val text = value.orEmpty().trim()
            if (text.isNotBlank() && text != "—") line("$label $text")
        }

        body.addView(TextView(this@CurveReviewActivity).apply {
            text = station
            textSize = 18f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(SoftUi.color(this@CurveReviewActivity, R.color.pv_text))
        })
        // Joins type and fault type with " · ". If both are blank or "—", line adds no row.
        line(listOf(item?.optString("type_name"), item?.optString("fault_type"))
            .filter { !it.isNullOrBlank() && it != "—" }.joinToString(" · "))
        line("工单 ${item?.optString("wo_no").orEmpty()}")
        // Falls back to "mobile" when "phone" is blank.
        fact("电话", item?.optString("phone").orEmpty().ifBlank { item?.optString("mobile").orEmpty() })
        fact("地址", item?.optString("address"))
        fact("订单", item?.optString("order_no"))
        fact("电站编号", item?.optString("station_no"))
        fact("发电户号", item?.optString("grid_account_no"))

        // Compared with true because curve may be null, in which case optBoolean is never called.
        val realCurve = curve?.optBoolean("real_curve") == true
        line(if (realCurve)
            "${curve?.optInt("points")} 点 · 峰值 ${curve?.opt("peak_kw")} · 日电量 ${curve?.opt("daily_kwh")}"
        else
            "当天没有真实发电曲线")
        line("电压 ${curve?.opt("uac_peak")} V · 电流 ${curve?.opt("ipv_peak")} A")
        line(decision?.optString("hint").orEmpty())
        review?.optJSONArray("reasons")?.let { arr ->
            for (i in 0 until arr.length()) line(arr.optString(i))
        }

        val series = curve?.optJSONArray("series")
        val pts = arrayListOf<GenerationChartView.Pt>()
        // Series points are read only for a real curve. Non-object entries are skipped, and a
        // missing p_kw plots as 0.0.
        if (realCurve && series != null) {
            for (i in 0 until series.length()) {
                val point = series.optJSONObject(i) ?: continue
                pts.add(GenerationChartView.Pt(point.optString("t"), point.optDouble("p_kw", 0.0)))
            }
        }
        // The chart is added only when at least one point was collected, at a fixed height of 280
        // dp.
        if (pts.isNotEmpty()) {
            body.addView(GenerationChartView(this@CurveReviewActivity).apply {
                points = pts
                style = "line"
                unit = "kW"
                xLabel = "时刻"
                yLabel = "功率（kW）"
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(280)).also {
                it.topMargin = dp(20)
            })
        }

        // The decision's remark is prefilled as the suggested reject reason.
        val remark = decision?.optString("remark").orEmpty()
        // Zero, negative or missing wc_id becomes null, so submit receives no decision id.
        val decisionId = data.optInt("wc_id", 0).takeIf { it > 0 }
        body.addView(SoftUi.actionBtn(this@CurveReviewActivity, "通过", true, true) {
            submit("pass", "", decisionId)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
            it.topMargin = dp(12)
        })
        body.addView(SoftUi.actionBtn(this@CurveReviewActivity, "驳回", false, true) {
            askReject(remark, decisionId)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
            it.topMargin = dp(8)
        })
        // Warns that passing an order with no real curve still submits it.
        if (!realCurve) {
            body.addView(TextView(this@CurveReviewActivity).apply {
                text = "系统没检出可自动通过的曲线。人工点通过后，电脑按协议提交这一单。"
                setTextColor(Color.parseColor("#B45309"))
                textSize = 13f
                setPadding(0, dp(8), 0, 0)
            })
        }
    }

    /**
     * Prefills the suggested reason when one exists. Empty input is refused with a toast, and only
     * a non-empty reason dismisses the dialog and submits.
     */
    private fun askReject(suggested: String, decisionId: Int?) {
        val input = EditText(this).apply {
            hint = "驳回理由"
            if (suggested.isNotBlank()) setText(suggested)
            SoftUi.dialogField(this)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("驳回")
            .setView(input)
            .setPositiveButton("确认驳回", null)
            .setNegativeButton("取消驳回", null)
            .create()
        // Override the positive button so an empty reason keeps the dialog open
        dialog.setOnShowListener {
            // AlertDialog.getButton returns a button only after the dialog is shown, so the
            // listener is replaced inside the show callback.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val remark = input.text?.toString()?.trim().orEmpty()
                if (remark.isEmpty()) {
                    Toast.makeText(this, "驳回要填理由", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                dialog.dismiss()
                submit("reject", remark, decisionId)
            }
        }
        SoftUi.showChoices(dialog)
    }

    /**
     * Posts the action for this guid. Success needs ok true and needs_confirm false, and then the
     * screen closes. Any other result toasts error, then hint, then a default, and the screen
     * stays open so the reviewer can try again.
     */
    private fun submit(action: String, remark: String, decisionId: Int?) {
        lifecycleScope.launch {
            val data = ApiClient.submitOmCurveAudit(
                this@CurveReviewActivity, guid, action, true, remark, decisionId
            )
            if (data != null && data.optBoolean("ok") && !data.optBoolean("needs_confirm")) {
                Toast.makeText(
                    this@CurveReviewActivity,
                    data.optString("msg").ifBlank { "已提交" }, Toast.LENGTH_LONG
                ).show()
                finish()
            } else {
                val message = data?.optString("error").orEmpty()
                    .ifBlank { data?.optString("hint").orEmpty() }
                    .ifBlank { "没提交成" }
                Toast.makeText(this@CurveReviewActivity, message, Toast.LENGTH_LONG).show()
            }
        }
    }
}
