/*
 * Search box helpers: the query must be non-blank after trimming, and the clear button shows for
 * any text.
 */
package com.melteno.pvops.agent

object WorkbenchSearchCopy {
    fun canSearch(query: String) = query.trim().isNotEmpty()

    fun showClear(text: CharSequence?) = !text.isNullOrEmpty()
}
