/*
 * Callback that hands the text typed into kmInput, or an empty string when there is none, to
 * StationMapUi.applyKm with the shared holders, then clears focus and hides the soft keyboard.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import kotlin.jvm.internal.Ref

private class ApplyKmAction(
    private val kmInput: EditText,
    private val ctx: Context,
    private val kmNow: Ref.DoubleRef,
    private val nearIssue: Ref.ObjectRef<String>,
    private val priority: Ref.ObjectRef<String>,
    private val loadNear: Ref.ObjectRef<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        StationMapUi.applyKm(kmNow, nearIssue, priority, loadNear, kmInput.text?.toString().orEmpty())
        kmInput.clearFocus()
        ctx.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(kmInput.windowToken, 0)
    }
}
