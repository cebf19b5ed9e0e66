/*
 * Takes the trimmed text from the edit box and, if it is non-empty and the fragment still has a
 * context, starts the revise request through launchUi.
 */
package com.melteno.pvops.agent

import android.widget.EditText
import org.json.JSONObject

internal class EditMessageAction(
    private val box: EditText,
    private val fragment: PvAgentFragment,
    private val message: JSONObject,
) : () -> Unit {
    override fun invoke() {
        val text = box.text?.toString()?.trim().orEmpty()
        val app = fragment.context?.applicationContext
        if (text.isNotEmpty() && app != null) fragment.launchUi { EditMessageCoroutine(app, message, text, fragment).run() }
    }
}
