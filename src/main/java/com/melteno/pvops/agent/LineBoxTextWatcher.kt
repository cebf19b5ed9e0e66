/*
 * Forwards every text change to onChange, turning a null sequence into an empty string.
 */
package com.melteno.pvops.agent

import android.text.Editable
import android.text.TextWatcher

/** 输入框：字变了就把新文字交给 onChange（空时给空串） */
class LineBoxTextWatcher internal constructor(
    private val onChange: (String) -> Unit,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Only onTextChanged reports, so each edit delivers the whole current text.
        onChange(s?.toString() ?: "")
    }
    override fun afterTextChanged(s: Editable?) {}
}
