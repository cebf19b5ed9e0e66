/*
 * Opens the dossier of the selected row, or shows a short toast when nothing is selected yet.
 */
package com.melteno.pvops.agent

import android.app.Activity
import android.content.Context
import android.widget.Toast
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** “档案”：还没选中一户时先提示；否则打开选中那户的档案。 */
internal class OpenDossierAction(private val currentRow: Ref.ObjectRef<JSONObject?>, private val ctx: Context) : () -> Unit {
    override fun invoke() {
        val row = currentRow.element
        if (row == null) { Toast.makeText(ctx, "先点一户", Toast.LENGTH_SHORT).show(); return }
        // Needs ctx to be an Activity; otherwise the cast throws.
        PersonListUi.openDossier(ctx as Activity, row)
    }
}
