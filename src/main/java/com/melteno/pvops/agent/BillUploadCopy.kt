package com.melteno.pvops.agent

import org.json.JSONObject

/** 结算单、对账单上传页的文案与路径规则。 */
object BillUploadCopy {

    data class Spec(val title: String, val hint: String)

    /** 页面标题与说明：不分平台（auto）用功能目录里的文案；指定平台时标题带上平台名。 */
    fun spec(platform: String): Spec {
        val base = NativeFeatureCatalog.resolve("/automation/bill-upload")
        return when (platform) {
            "om", "hyyw" -> Spec(
                "${PlatformLabels.ofSystem(platform)}结算单上传",
                "只传这个平台的结算单、对账单。丢进去电脑识别匹配，对得上的自动传。",
            )
            else -> Spec(base.title, base.hint)
        }
    }

    /** 一份已识别文件的说明：文件名，下一行是平台（不分平台时）和状态，再下一行是电脑的提示。 */
    fun fileLine(platform: String, f: JSONObject): String {
        val name = f.optString("name").ifBlank { f.optString("filename") }.ifBlank { "未命名文件" }
        val state = f.optString("status_label").ifBlank {
            when (f.optString("status")) {
                "matched" -> "已匹配，等上传"
                "uploaded", "done" -> "已上传"
                "unmatched" -> "没对上"
                "failed", "error" -> "上传失败"
                else -> ""
            }
        }
        val plat = if (platform == "auto") PlatformLabels.ofSystem(f.optString("platform")) else ""
        val meta = listOf(plat, state).filter { it.isNotBlank() }.joinToString(" · ")
        return listOf(name, meta, f.optString("hint").trim()).filter { it.isNotBlank() }.joinToString("\n")
    }

    /** 只收 xlsx 一类的表格（.xlsx / .xlsm / .xltx），老的 .xls 不收。 */
    fun isSpreadsheetName(name: String): Boolean = BillMakeCopy.isSpreadsheetName(name)

    /**
     * 从路径认平台：om-bill → om，hyyw-bill → hyyw，bill-upload → auto（下划线写法同样认）；
     * 不是上传结算单的路径为 null。
     */
    fun platformOf(path: String): String? {
        val p = path.lowercase()
        return when {
            "hyyw-bill" in p || "hyyw_bill" in p -> "hyyw"
            "om-bill" in p || "om_bill" in p -> "om"
            "bill-upload" in p || "bill_upload" in p -> "auto"
            else -> null
        }
    }

    fun isPath(path: String): Boolean = platformOf(path) != null
}
