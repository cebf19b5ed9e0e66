/*
 * Sends the picked file for bank lookup; showBankResult renders the reply.
 */
package com.melteno.pvops.agent

import android.net.Uri

/** 按 pendingBankKind 上传选中的文件，并展示查询结果。 */
suspend fun NativeFeatureActivity.uploadPickedBankFile(uri: Uri) {
  showBankResult(ApiClient.bankLookupUpload(this, uri, pendingBankKind))
}
