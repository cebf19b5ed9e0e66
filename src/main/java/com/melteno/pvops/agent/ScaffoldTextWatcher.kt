/*
 * Hides the bound view while the watched text is empty or starts with one of three fixed prompt
 * prefixes, and shows it otherwise. Only afterTextChanged acts.
 */
package com.melteno.pvops.agent

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

class ScaffoldTextWatcher(private val view: TextView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // A null Editable becomes an empty string and so hides the view.
        val t = s?.toString()?.trim().orEmpty()
        val hide = t.isBlank() ||
            t.startsWith("名单出现在上面") ||
            t.startsWith("查询后，股东公司") ||
            t.startsWith("历史成表")
        view.visibility = if (hide) View.GONE else View.VISIBLE
    }
}
