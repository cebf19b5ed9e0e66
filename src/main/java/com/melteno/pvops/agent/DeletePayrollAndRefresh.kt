/*
 * Deletes one payroll record, reports the outcome, and refreshes even on failure.
 */
package com.melteno.pvops.agent

suspend fun NativeFeatureActivity.deletePayrollAndRefresh(existingId: String) {
  val r = ApiClient.payrollDelete(this, existingId)
  showToolResult(r, "已删除")
  refreshData()
}
