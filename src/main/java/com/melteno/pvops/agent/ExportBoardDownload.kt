/*
 * Downloads an export file by URL through the API client, passing the activity along.
 */
package com.melteno.pvops.agent

suspend fun SearchResultActivity.downloadExportBoard(url: String) = ApiClient.downloadPvAgentFile(this, url)
