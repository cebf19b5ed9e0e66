/*
 * Stages non-blank input lines under the current job, then starts that job and shows what waitSike
 * returns.
 */
package com.melteno.pvops.agent

import android.widget.Toast

internal suspend fun TableWriteActivity.runSike(lines: String) {
    if (lines.isNotBlank()) {
        val staged = ApiClient.tableWriteSikeLines(this, lines, sikeJobId)
        // A null or not-ok reply stops here, before the run starts.
        if (staged == null || !staged.optBoolean("ok", false)) {
            setBanner("编号没交上")
            Toast.makeText(this, staged?.optString("hint")?.ifBlank { null } ?: "编号没有读到", Toast.LENGTH_SHORT).show()
            return
        }
        // A blank job_id keeps the current one.
        sikeJobId = staged.optString("job_id").ifBlank { sikeJobId }
    }
    val started = ApiClient.tableWriteSikeRun(this, sikeJobId)
    showFilled(waitSike(started))
}
