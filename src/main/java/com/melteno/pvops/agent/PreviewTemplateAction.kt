/*
 * Callback binding a template id and name to the activity's preview call.
 */
package com.melteno.pvops.agent

internal class PreviewTemplateAction(
    private val activity: TableWriteActivity,
    private val id: String,
    private val name: String
) : () -> Unit {
    override fun invoke() {
        activity.previewTemplate(id, name)
    }
}
