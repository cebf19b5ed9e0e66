/*
 * Logs a file action tagged search_export with the file name, the activity's last query and the
 * share flag.
 */
package com.melteno.pvops.agent

suspend fun SearchResultActivity.exportBoardFileLog(name: String, share: Boolean) =
  ApiClient.logFileAction(this, "search_export", name, lastQuery, share)
