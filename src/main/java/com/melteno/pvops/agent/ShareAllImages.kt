/*
 * Downloads each annex image, saves it to the phone, then shares every fetched image in one go,
 * updates the banner and logs the action.
 */
package com.melteno.pvops.agent

import android.widget.Toast

/** 下载全部发票二维码图片，存到手机并一次分享出去。 */
internal suspend fun shareAllImages(
    images: List<InvoiceAnnexActivity.AnnexFile>,
    activity: InvoiceAnnexActivity
) {
    val pairs = mutableListOf<Pair<String, ByteArray>>()
    for (f in images) {
        // 把每张图取回本机
        val bytes = ApiClient.downloadPvAgentFile(activity, f.url)
        // A failed download is skipped, so only fetched images are saved and shared.
        if (bytes != null) {
            activity.writeDownload(f.folder, f.name, bytes, InvoiceAnnexCopy.mimeFor(f.name))
            pairs.add(f.name to bytes)
        }
    }
    // Stops with a failure banner only when every download failed.
    if (pairs.isEmpty()) {
        activity.setBanner("下载失败")
        return
    }
    // The returned text describes how the sharing went and is shown in a long toast.
    val how = WeChatShare.sendManyBytes(activity, pairs, "image/png")
    activity.setBanner("已保存 ${pairs.size} 张到手机")
    Toast.makeText(activity, how, Toast.LENGTH_LONG).show()
    ApiClient.logFileAction(activity, "invoice_annex", "${pairs.size} 张发票二维码", activity.region, true)
}
