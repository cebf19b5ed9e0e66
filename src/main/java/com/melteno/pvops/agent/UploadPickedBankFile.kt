package com.melteno.pvops.agent

import android.net.Uri
import org.json.JSONObject

/** 按 pendingBankKind 上传选中的文件，并展示查询结果。 */
suspend fun NativeFeatureActivity.uploadPickedBankFile(uri: Uri) {
  // Uses pendingBankKind as it stands when the upload starts.
  val r: JSONObject? = ApiClient.bankLookupUpload(this, uri, pendingBankKind)
  showBankResult(r)
}
