/*
 * Binds one template id to the activity's replaceTemplate call, the same as ReplaceTemplateAction
 * does.
 */
package com.melteno.pvops.agent

internal class SecondReplaceTemplateAction(
    private val activity: TableWriteActivity,
    private val id: String
) : () -> Unit {
    override fun invoke() {
        activity.replaceTemplate(id)
    }
}
