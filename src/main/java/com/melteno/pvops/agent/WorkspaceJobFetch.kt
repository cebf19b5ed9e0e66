/*
 * Fetches one workspace job's JSON by appending the job id to the jobs path.
 */
package com.melteno.pvops.agent

suspend fun SearchResultActivity.fetchWorkspaceJob(job: String) = ApiClient.getWorkspaceJsonPublic(this, "/api/agent/workspace/jobs/" + job)
