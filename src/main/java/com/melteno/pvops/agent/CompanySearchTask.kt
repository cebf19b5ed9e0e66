/*
 * Looks up each plan name in turn and paints the parsed groups, then reloads and paints the saved
 * owners before setting the found or not-found banner.
 */
package com.melteno.pvops.agent

internal suspend fun NativeFeatureActivity.runCompanySearchTask(plan: CompanyOwnershipLogic.QueryPlan) {
    try {
        val groups = plan.names.map { name ->
            CompanyOwnershipLogic.parseLookup(name, ApiClient.companyLookup(this, name))
        }
        companyGroups = groups
        paintCompanyResults()
        companySaved = CompanyOwnershipLogic.parseSaved(ApiClient.companyOwners(this))
        paintCompanySaved()
        setDataBanner(if (groups.any { it.ok }) "已查到" else "没有查到")
    } finally {
        // This runs even when a lookup throws, so the query button is re-enabled after failures
        // too.
        companyBusy = false
        companyQueryBtn?.text = "查询"
        companyQueryBtn?.isEnabled = true
    }
}
