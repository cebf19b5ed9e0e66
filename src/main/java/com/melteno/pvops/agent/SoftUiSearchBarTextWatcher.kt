/*
 * Forwards each finished edit of a search field as text plus the cursor position; the other two
 * watcher callbacks do nothing.
 */
package com.melteno.pvops.agent

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/** 搜索栏：文本变化后把内容和光标位置交给 [onChange]。 */
class SoftUiSearchBarTextWatcher(
    private val editText: EditText,
    private val onChange: (String, Int) -> Unit,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        // A null Editable becomes an empty string, and the cursor is read from the EditText, which
        // gives -1 when it has no selection.
        onChange(s?.toString().orEmpty(), editText.selectionStart)
    }
}
