/*
 * Saves one payroll body, reports the net pay, then reloads data.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

/** payrollSave 后的提示文案由 `person.net_pay` 拼接，然后刷新数据。 */
suspend fun NativeFeatureActivity.savePayrollAndRefresh(body: JSONObject) {
  val o = ApiClient.payrollSave(this, body)
  val person = o?.optJSONObject("person")
  // A null reply or missing person leaves net null, so nothing follows 实发 in the message.
  val net   = person?.optString("net_pay")
  showToolResult(o, "已保存。实发 " + (net ?: ""))
  refreshData()
}
