/*
 * Gathers the activity's fill sources, its selected items and the id from the last inspection,
 * sends them with the URL to tableFillOnline, and shows the response.
 */
package com.melteno.pvops.agent

/** 用已选来源在线填表并显示结果。 */
class TableFillOnlineRoutine(
    private val activity: NativeFeatureActivity,
    private val url: String,
) {

    suspend fun execute() {
        // toList takes new lists, so later changes to the activity's collections don't alter what
        // is sent.
        val sources = activity.fillSources.toList()
        val inspectId = activity.tableFillInspectId
        val selected = activity.tableFillSelected.toList()

        val resp = ApiClient.tableFillOnline(
            activity,
            url,
            "",
            sources,
            inspectId,
            selected
        )
        activity.showFillResult(resp)
    }

}
