/*
 * Lists the work items that await human review, as returned by ApiClient.listHumanReviews, and
 * rebuilds the rows in code on every load. Loads run in lifecycleScope from onCreate, from each
 * onResume and from the refresh menu item. A null result is drawn as an empty list, which shows
 * the empty view. Tapping a row opens HumanReviewDetailActivity with the review id and the item
 * serialized to JSON.
 */
package com.melteno.pvops.agent

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.melteno.pvops.agent.databinding.ActivityWorkflowApprovalsBinding
import kotlinx.coroutines.launch

/** 待审核子页：拉取待人工审核列表并逐行展示。 */
class WorkflowApprovalsActivity : ScaledActivity() {

    /**
     * Assigned in onCreate before the first load; render reads the list and empty views through
     * it.
     */
    private lateinit var binding: ActivityWorkflowApprovalsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWorkflowApprovalsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.wfToolbar.setNavigationOnClickListener { finish() }
        // Returning true consumes the refresh item; any other id returns false so default menu
        // handling still runs.
        binding.wfToolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.menu_wf_refresh) {
                load(showToast = true)
                true
            } else {
                false
            }
        }
        load(showToast = false)
    }

    override fun onResume() {
        super.onResume()
        // The list is fetched again on every resume, including after coming back from the detail
        // screen.
        load(showToast = false)
    }

    /**
     * Each call launches its own coroutine, and render clears the list first. When loads overlap,
     * the last one to finish decides what is shown.
     */
    private fun load(showToast: Boolean) {
        lifecycleScope.launch {
            val items = ApiClient.listHumanReviews(this@WorkflowApprovalsActivity)
            // A failure toast appears only for the manual refresh; automatic loads fail silently
            // and show the empty state.
            if (items == null && showToast) {
                Toast.makeText(this@WorkflowApprovalsActivity, R.string.workflow_approvals_load_fail, Toast.LENGTH_SHORT).show()
            }
            render(items ?: emptyList())
        }
    }

    private fun render(items: List<ApiClient.HumanReviewItem>) {
        val list = binding.wfList
        // The list is cleared first so that repeated loads replace the rows rather than append to
        // them.
        list.removeAllViews()
        if (items.isEmpty()) {
            binding.wfEmpty.visibility = View.VISIBLE
            return
        }
        binding.wfEmpty.visibility = View.GONE
        // dp values are converted to pixels by density: 16 at density 2.0 gives 32 px.
        val padH = (16 * resources.displayMetrics.density).toInt()
        val padV = (12 * resources.displayMetrics.density).toInt()
        for (hr in items) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(padH, padV, padH, padV)
                setBackgroundColor(SoftUi.color(this@WorkflowApprovalsActivity, R.color.pv_surface))
                isClickable = true
                isFocusable = true
                // Each listener captures the hr of its own loop pass, so a tap opens the matching
                // review.
                setOnClickListener {
                    startActivity(
                        Intent(this@WorkflowApprovalsActivity, HumanReviewDetailActivity::class.java)
                            .putExtra("review_id", hr.id)
                            .putExtra("review_json", HumanReviewLogic.itemJson(hr).toString()),
                    )
                }
            }

            val kindTv = TextView(this).apply {
                text = HumanReviewLogic.kindLabel(hr.kind)
                // order_review gets one fixed color; every other kind, including unknown ones,
                // gets the other.
                val color = when (hr.kind) {
                    "order_review" -> 0xFF0369A1.toInt()
                    else -> 0xFFB45309.toInt()
                }
                setTextColor(color)
                textSize = 12f
                setTypeface(typeface, Typeface.BOLD)
                minWidth = (72 * resources.displayMetrics.density).toInt()
            }
            val col = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // A width of 0 with weight 1 lets the text column fill the space between the kind
                // label and the chevron.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply {
                        marginStart = (10 * resources.displayMetrics.density).toInt()
                        marginEnd = (8 * resources.displayMetrics.density).toInt()
                    }
            }
            val title = TextView(this).apply {
                text = HumanReviewLogic.rowTitle(hr.title, hr.summary)
                setTextColor(SoftUi.color(this@WorkflowApprovalsActivity, R.color.pv_text))
                textSize = 15f
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
            }
            col.addView(title)
            val meta = HumanReviewLogic.rowMeta(hr.where, hr.timeLabel)
            // The meta line is added only when rowMeta returns non-blank text; otherwise the row
            // shows the title alone.
            if (meta.isNotBlank()) {
                col.addView(
                    TextView(this).apply {
                        text = meta
                        setTextColor(0xFF64748B.toInt())
                        textSize = 12f
                        maxLines = 1
                        ellipsize = android.text.TextUtils.TruncateAt.END
                        setPadding(0, (2 * resources.displayMetrics.density).toInt(), 0, 0)
                    },
                )
            }
            val chev = TextView(this).apply {
                text = "›"
                setTextColor(0xFF94A3B8.toInt())
                textSize = 20f
            }
            row.addView(kindTv)
            row.addView(col)
            row.addView(chev)

            val divider = View(this).apply {
                setBackgroundColor(0xFFE5E5EA.toInt())
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    maxOf(1, (1 * resources.displayMetrics.density).toInt()),
                )
            }
            list.addView(row)
            list.addView(divider)
        }
    }
}
