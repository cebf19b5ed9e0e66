/*
 * Adapts a string callback to Android's TextWatcher, so callers see the full text after each edit.
 */
package com.melteno.pvops.agent

import android.text.Editable
import android.text.TextWatcher

internal class SikeLineTextWatcher(private val onChange: (String) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Passes the whole current text, not just the edited span; null text becomes an empty
        // string.
        onChange(s?.toString().orEmpty())
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
