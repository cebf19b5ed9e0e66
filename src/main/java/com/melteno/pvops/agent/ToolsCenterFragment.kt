package com.melteno.pvops.agent

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.melteno.pvops.agent.databinding.FragmentToolsCenterBinding
import kotlinx.coroutines.launch

class ToolsCenterFragment : Fragment(R.layout.fragment_tools_center) {
    private var _binding: FragmentToolsCenterBinding? = null
    /**
     * Throws if read while _binding is null, i.e. before onViewCreated or after onDestroyView.
     */
    private val binding get() = _binding!!
    private lateinit var adapter: FloatingTileAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentToolsCenterBinding.bind(view)
        SoftUi.applyPage(binding.toolsRefresh)

        adapter = FloatingTileAdapter { tile ->
            PhoneTools.open(requireContext(), tile, activity as? MainActivity)
        }
        binding.toolsGrid.isNestedScrollingEnabled = false
        val span = GridLayoutManager(requireContext(), 3)
        // The span count passed here must match the grid's 3 columns, or header rows will not fill
        // a full row.
        span.spanSizeLookup = SoftUi.headerSpans(adapter, 3)
        binding.toolsGrid.layoutManager = span
        binding.toolsGrid.adapter = adapter
        adapter.submit(toolTiles())
        PullRefresh.attach(binding.toolsRefresh) { refreshTools() }
    }

    /** Re-fill the grid from the current feature picks. */
    fun reloadTiles() {
        // Can be called when there is no view, so it skips the submit if the view is gone or the
        // fragment is detached.
        if (_binding != null && isAdded) adapter.submit(toolTiles())
    }

    /**
     * Pull-to-refresh: fetch the account features, then the template hub's office kinds, re-drawing
     * the grid after each step. The refresh indicator is stopped whether or not the fetches succeed.
     */
    private fun refreshTools() {
        val ctx = context ?: return
        // Tied to the view lifecycle, so destroying the view cancels the fetches. The finally
        // block still runs after that.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                FeatureCatalog.remember(ApiClient.accountFeatures(ctx.applicationContext))
                // Shows the feature picks without waiting for the template hub fetch.
                if (_binding != null && isAdded) adapter.submit(toolTiles())
                FeatureCatalog.rememberOfficeKinds(ApiClient.templateHub(ctx.applicationContext))
                if (_binding != null && isAdded) adapter.submit(toolTiles())
            } finally {
                // By now the view may be gone, so this stops the indicator only if a binding still
                // exists.
                _binding?.let { PullRefresh.stop(it.toolsRefresh) }
            }
        }
    }

    /** The phone tool tiles for the current context, ready for the grid. */
    private fun toolTiles(): List<FloatingTile> =
        PhoneTools.tiles(requireContext()).map { t ->
            // Where a custom office plugin has more than one sub-option, show its description as the subtitle.
            val plugin = FeatureCatalog.customOffice.firstOrNull { it.id == t.id }
            if (plugin != null && plugin.subs.size > 1) t.copy(subtitle = plugin.desc) else t
        }

    override fun onResume() {
        super.onResume()
        reloadTiles()
        // Redraws right away from the cached picks, then starts a network refresh. This happens on
        // every resume.
        refreshTools()
    }

    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
