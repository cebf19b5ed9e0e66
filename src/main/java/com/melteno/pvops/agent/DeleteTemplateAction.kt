/*
 * Callback binding one template id to the activity's delete call.
 */
package com.melteno.pvops.agent

internal class DeleteTemplateAction(
    private val activity: TableWriteActivity,
    private val id: String
) : () -> Unit {
    override fun invoke() {
        activity.deleteTemplate(id)
    }
}
