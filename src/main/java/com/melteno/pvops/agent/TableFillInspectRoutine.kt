/*
 * Sends the URL to ApiClient.tableFillInspect and passes its response straight to
 * activity.showInspectResult.
 */
package com.melteno.pvops.agent

/**
 * 检查在线表格并显示结果。
 */
class TableFillInspectRoutine(
    private val activity: NativeFeatureActivity,
    private val url: String,
) {

    suspend fun execute() {
        val resp = ApiClient.tableFillInspect(activity, url)
        activity.showInspectResult(resp)
    }

}
