/*
 * Maps a column index to its header text; out-of-range indexes give empty text.
 */
package com.melteno.pvops.agent

import org.json.JSONArray

private class PreviewHeaderText(private val headers: JSONArray) : (Int) -> CharSequence {
    override fun invoke(index: Int): CharSequence = headers.optString(index)
}
