package com.melteno.pvops.agent

import org.json.JSONObject

/** "分享表格" 命名 action — shares a data table as Excel. */
internal class ShareTableAction(
    private val adapter: PvAgentFragment.ChatAdapter,
    private val m: JSONObject,
) : () -> Unit {
    /**
     * Passes the whole message object; no table is extracted here.
     */
    override fun invoke() { adapter.onShareExcel(m) }
}
