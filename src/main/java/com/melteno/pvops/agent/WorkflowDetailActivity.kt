/*
 * Shows one workflow item whose id arrives in the EXTRA_ID intent extra. onCreate builds the page
 * chrome and styling, then a coroutine fetches the item through ApiClient and fills the header
 * with WorkflowCopy.rowTitle and rowSub plus the subtitle. It then adds one card per entry in the
 * item's "steps" array. If the response is null or has no "item" object, a toast is shown and the
 * page stays unfilled.
 */
package com.melteno.pvops.agent

import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.melteno.pvops.agent.databinding.ActivityWorkflowDetailBinding
import kotlinx.coroutines.launch
import org.json.JSONArray

class WorkflowDetailActivity : ScaledActivity() {
    companion object {
        /**
         * Callers must put the item id string under this key.
         */
        const val EXTRA_ID = "workflow_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityWorkflowDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        val chrome = ChromeFresh.bar(this, "任务详情")
        binding.wfDetailChrome.addView(chrome.root)
        SoftUi.applyPage(binding.root)
        SoftUi.applyTone(binding.wfDetailHead, null, HierarchyTone.PEER)

        // A missing extra becomes an empty string, which is still passed to getWorkflowItem.
        val itemId = intent.getStringExtra(EXTRA_ID).orEmpty()
        // lifecycleScope runs on the main thread and is cancelled when the activity is destroyed,
        // so the views below are only touched while the activity exists.
        lifecycleScope.launch {
            val obj = ApiClient.getWorkflowItem(this@WorkflowDetailActivity, itemId)
            // A failed fetch and a response without "item" both take the toast path.
            val item = obj?.optJSONObject("item")
            if (item == null) {
                Toast.makeText(this@WorkflowDetailActivity, R.string.wb_need_pc, Toast.LENGTH_SHORT).show()
                return@launch
            }
            binding.wfDetailTitle.text = WorkflowCopy.rowTitle(item)
            binding.wfDetailMeta.text = WorkflowCopy.rowSub(item)
            binding.wfDetailSub.text = item.optString("subtitle")

            // A missing "steps" array simply yields no rows.
            val steps: JSONArray = item.optJSONArray("steps") ?: JSONArray()
            // Clears the container so it holds only the step rows built below.
            binding.wfDetailSteps.removeAllViews()
            for (i in 0 until steps.length()) {
                // Entries that are not objects are skipped, but numbering still uses the array
                // index, so numbers can have gaps.
                val st = steps.optJSONObject(i) ?: continue
                val row = LinearLayout(this@WorkflowDetailActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    background = SoftUi.glassDrawable(
                        this@WorkflowDetailActivity,
                        SoftUi.color(this@WorkflowDetailActivity, R.color.wash_neutral),
                    )
                    setPadding(
                        SoftUi.dp(this@WorkflowDetailActivity, 12),
                        SoftUi.dp(this@WorkflowDetailActivity, 10),
                        SoftUi.dp(this@WorkflowDetailActivity, 12),
                        SoftUi.dp(this@WorkflowDetailActivity, 10),
                    )
                }
                row.addView(
                    TextView(this@WorkflowDetailActivity).apply {
                        // Numbering is 1-based from the index: index 0 titled "Check" shows "1.
                        // Check".
                        text = "${i + 1}. ${st.optString("title")}"
                        setTextColor(SoftUi.color(this@WorkflowDetailActivity, R.color.pv_text))
                        textSize = 14f
                        setTypeface(typeface, Typeface.BOLD)
                    },
                )
                row.addView(
                    TextView(this@WorkflowDetailActivity).apply {
                        // Joins like WorkflowCopy.rowSub, dropping blank parts so there are no
                        // empty separators.
                        text = listOf(
                            st.optString("status_label"),
                            st.optString("time_label"),
                            st.optString("note"),
                        ).filter { it.isNotBlank() }.joinToString(" · ")
                        setTextColor(SoftUi.color(this@WorkflowDetailActivity, R.color.pv_muted))
                        textSize = 12f
                        setPadding(0, SoftUi.dp(this@WorkflowDetailActivity, 4), 0, 0)
                    },
                )
                // The full-width row gets an 8dp bottom margin to separate the step cards.
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = SoftUi.dp(this@WorkflowDetailActivity, 8) }
                binding.wfDetailSteps.addView(row, lp)
            }
        }
    }

    /**
     * Up navigation just finishes this activity and returns to whatever screen started it.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
