/*
 * After a file is picked, this only posts instructions; nothing is uploaded here.
 */
package com.melteno.pvops.agent

fun NativeFeatureActivity.onFilePicked() {
  setDataBanner("文件已记录，请用下方说明在电脑侧完成，或稍后增强上传通道")
  resultBox.append("\n（当前版本：点选后请配合电脑工具中心完成重处理）")
}
