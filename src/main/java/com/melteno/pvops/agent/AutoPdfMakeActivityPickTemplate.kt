/*
 * Saves exportDir and namingRule through ApiClient.pdfPrefsSet. It names the chosen label only
 * when the reply has ok true, then re-renders either way.
 */
package com.melteno.pvops.agent

import android.widget.Toast

/** 保存所选命名模板，提示结果后刷新界面。 */
internal suspend fun AutoPdfMakeActivity.saveTemplateChoice(labels: Array<String>, which: Int) {
    val o = ApiClient.pdfPrefsSet(this, exportDir, namingRule)
    Toast.makeText(
        this,
        if (o != null && o.optBoolean("ok")) "已用${labels[which]}" else "没保存上",
        Toast.LENGTH_SHORT,
    ).show()
    render()
}
