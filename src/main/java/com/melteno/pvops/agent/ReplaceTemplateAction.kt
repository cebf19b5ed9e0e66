/*
 * Callback binding one template id to the activity's replaceTemplate call.
 */
package com.melteno.pvops.agent

internal class ReplaceTemplateAction(
    private val activity: TableWriteActivity,
    private val id: String
) : () -> Unit {
    override fun invoke() {
        activity.replaceTemplate(id)
    }
}
