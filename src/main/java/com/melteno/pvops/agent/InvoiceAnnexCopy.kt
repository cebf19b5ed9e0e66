/*
 * Two helpers for the invoice-attachment page: a path test, and a MIME lookup that passes the file
 * name straight to WeChatShare.mimeFor.
 */
package com.melteno.pvops.agent

/** 下载发票附件页的路径判断与文件类型。 */
object InvoiceAnnexCopy {

    /** 不分大小写，连字符和下划线两种写法都认。 */
    fun isPath(path: String): Boolean {
        val p = path.lowercase()
        return "invoice-annex" in p || "invoice_annex" in p
    }

    /** 发票附件（二维码图片、PDF、OFD、XML 等）存进下载目录时的 MIME。 */
    fun mimeFor(name: String): String = WeChatShare.mimeFor(name)
}
