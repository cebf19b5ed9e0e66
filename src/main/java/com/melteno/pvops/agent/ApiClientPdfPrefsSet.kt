/*
 * Saves the PDF export preferences by posting a JSON body to the same path that pdfPrefsGet reads,
 * with the post run on the IO dispatcher.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * POST /api/agent/workspace/automation/pdf/prefs. `page_order` is only sent
 * when not blank.
 */
internal suspend fun ApiClient.pdfPrefsSet(
    context: Context,
    exportDir: String,
    naming: String,
    pageOrder: String = "",
): JSONObject = withContext(Dispatchers.IO) {
    // naming is sent under the key naming_rule, and both it and export_dir are always included,
    // even when blank.
    val body = JSONObject().put("export_dir", exportDir).put("naming_rule", naming)
    // A whitespace-only pageOrder such as "  " also counts as blank and is left out.
    if (pageOrder.isNotBlank()) {
        body.put("page_order", pageOrder)
    }
    ApiClient.postWorkspaceJson(
        context,
        "/api/agent/workspace/automation/pdf/prefs",
        body
    )
}
