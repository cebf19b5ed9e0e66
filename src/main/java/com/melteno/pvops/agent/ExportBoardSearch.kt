/*
 * Asks the API client for a search export built from the activity's last query and cardsJson().
 */
package com.melteno.pvops.agent

suspend fun SearchResultActivity.exportBoardSearch() = ApiClient.exportSearch(this, lastQuery, cardsJson())
