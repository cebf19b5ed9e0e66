/*
 * Callable that copies one person's work-order rows through WoCopy.copyPerson when invoked.
 */
package com.melteno.pvops.agent

import org.json.JSONArray
import org.json.JSONObject

/** 复制某人名下的工单 */
class AddPersonRowsAction internal constructor(
    private val person: JSONObject,
    private val activity: TodoRecommendActivity,
    private val sla: Boolean,
) : () -> Unit {
    override fun invoke() {
        // A missing or non-array items value falls back to an empty JSONArray.
        WoCopy.copyPerson(activity, person.optJSONArray("items") ?: JSONArray(),
            activity.personDossiers, sla, activity.slaKind)
    }
}
