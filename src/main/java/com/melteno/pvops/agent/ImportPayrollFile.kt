package com.melteno.pvops.agent

suspend fun NativeFeatureActivity.importPayrollFile(uri: android.net.Uri) {
  val r = ApiClient.payrollImport(this, uri)
  val hint = r?.optString("hint") ?: ""
  val n = r?.optInt("imported") ?: 0
  val text: String = when {
    r == null -> "电脑没连上，名单没有导入。"
    // A missing ok counts as success, but a non-blank error still reports failure.
    r.optBoolean("ok", true) -> {
      val err = r.optString("error")
      if (err.isBlank()) "已导入 $n 人。" else if (hint.isBlank()) "导入失败" else hint
    }
    else -> if (hint.isBlank()) "导入失败" else hint
  }
  resultBox.text = text
  // Same rule as the result box: a missing ok counts as done unless an error is given.
  val dbMsg = if (r != null && r.optBoolean("ok", true) && r.optString("error").isBlank()) "已导入" else "导入没有完成"
  setDataBanner(dbMsg)
  refreshData()
}
