/*
 * Shows a single end-aligned, fully opaque line in a TextView, truncating overflow with an
 * ellipsis; persist simply forwards to bind.
 */
package com.melteno.pvops.agent

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.TextView

/** 顶栏单行提示，右对齐。 */
object FreshnessBar {

    fun bind(view: TextView, text: String, persist: Boolean, announce: Boolean) {
        view.text = text
        view.visibility = View.VISIBLE
        view.alpha = 1f
        view.gravity = Gravity.END
        view.maxLines = 1
        view.ellipsize = TextUtils.TruncateAt.END
    }

    fun persist(view: TextView, text: String) = bind(view, text, true, true)
}
