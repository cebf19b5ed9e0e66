/*
 * Passes the full current text to onChange on every change, turning a null sequence into an empty
 * string; the before and after callbacks do nothing.
 */
package com.melteno.pvops.agent

import android.text.Editable
import android.text.TextWatcher

/**
 * 行盒输入监听：取当前文字 → onChange(raw)。before/afterTextChanged 不用。
 */
class LineBoxWatcher(private val onChange: (String) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        onChange(s?.toString().orEmpty())
    }
    override fun afterTextChanged(s: Editable?) {}
}
