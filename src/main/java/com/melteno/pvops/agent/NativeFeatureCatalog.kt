/*
 * Maps a route path to a fixed feature spec by matching substrings against each spec's path hints,
 * and falls back to a generic spec built from the path and title hint. Each spec carries a display
 * title, hint text, a kind and a gate key derived from its id. Several ids share one gate, and ids
 * missing from the gate mapping get an empty gate.
 */
package com.melteno.pvops.agent

object NativeFeatureCatalog {
    enum class Kind {
        BANK, FORMAT_AI, BATCH_PDF, TABLE_WRITE, ANWEI_FILL, UNIVERSAL_FILL,
        DEDUCT, EXPENSES, BILL_UPLOAD, BILL_MAKE, INVOICE_ANNEX, TABLE_FILL,
        TEMPLATES, WORK_ORDER, WORKFLOW, PAYROLL, COMPANY, GENERIC
    }

    data class Spec(
        val id: String,
        val title: String,
        val hint: String,
        val kind: Kind,
        val pathHints: List<String> = emptyList()
    ) {
        /**
         * The gate is computed from id, not kind, on every read. deduct_letter, table_write and
         * table_fill share the table_write gate, and invoice_annex shares bill_make. bank,
         * format_ai, batch_pdf, workflow and generic fall through to an empty string.
         */
        val gate: String
            get() = when (id) {
                "expenses" -> "expenses"
                "bill_make" -> "bill_make"
                "bill_upload" -> "bill_upload"
                "deduct_letter", "table_write", "table_fill" -> "table_write"
                "company" -> "company_lookup"
                "anwei_fill" -> "anwei"
                "payroll" -> "payroll"
                "work_order" -> "platforms"
                "invoice_annex" -> "bill_make"
                "templates" -> "template_use"
                else -> ""
            }
    }

    /**
     * Order matters because resolve returns the first spec with any matching hint. Some hints,
     * such as "format" and "pdf", are short substrings. For example, "/tools/pdf-format" matches
     * format_ai through "format" before batch_pdf is checked.
     */
    private val ALL = listOf(
        Spec("bank", "查开户信息", "卡号查开户行和银联号；银联号查开户行。左侧加号上传文件。", Kind.BANK,
            listOf("/agent/tools/bank", "/tools/bank", "bank")),
        Spec("format_ai", "智能格式调整", "上传即发布需求；确认清单后电脑改文件，手机看预览下载。", Kind.FORMAT_AI,
            listOf("/agent/tools/format-ai", "/tools/format-ai", "format")),
        Spec("batch_pdf", "自动PDF制作", "预览智能命名 · 下载到手机", Kind.BATCH_PDF,
            listOf("/agent/tools/batch-pdf", "/automation/pdf", "/tools/batch-pdf", "pdf")),
        Spec("table_write", "表格填写", "智能填充 / 总表填充 / 四可统计 · 手机预览下载", Kind.TABLE_WRITE,
            listOf("/automation/table-write", "table-write", "table_write")),
        Spec("anwei_fill", "调安规", "名单匹配 · 公司模板 · 预览下载", Kind.ANWEI_FILL,
            listOf("/automation/anwei-fill", "anwei-fill", "anwei_fill")),
        Spec("deduct_letter", "扣款函与代付协议", "电脑按代付协议模板填写。缺户名、订单号、代理商或金额的放在未填写。", Kind.DEDUCT,
            listOf("/automation/deduct-letter", "deduct-letter", "deduct_letter")),
        Spec("expenses", "发票整理", "手机上传发票和报销单，电脑按人归类并核对。", Kind.EXPENSES,
            listOf("/tools-center/expenses", "expenses")),
        Spec("bill_upload", "结算单、对账单上传", "不用分平台。丢进去电脑识别匹配，对得上的自动传。", Kind.BILL_UPLOAD,
            listOf("/automation/bill-upload", "bill-upload", "bill_upload", "/automation/om-bill", "om-bill", "om_bill", "/automation/hyyw-bill", "hyyw-bill", "hyyw_bill")),
        Spec("bill_make", "对账单结算单", "华夏三家锦江表样 · 金堂德阳广元8月份+", Kind.BILL_MAKE,
            listOf("/automation/bill-make", "bill-make", "bill_make")),
        Spec("invoice_annex", "下载发票附件", "地区 + 开票时间 · 电脑存桌面 · 手机发微信", Kind.INVOICE_ANNEX,
            listOf("/automation/invoice-annex", "invoice-annex", "invoice_annex")),
        Spec("table_fill", "表格填写", "在线表 / 文件仍走这一页", Kind.TABLE_FILL,
            listOf("/automation/table-fill", "table-fill", "table_fill")),
        Spec("templates", "模板中心", "按分类查看模板，点一个分类看里面的模板。", Kind.TEMPLATES,
            listOf("/automation/templates", "/agent/automation/templates", "/automation/office-fill", "templates")),
        Spec("work_order", "自动审核发电曲线", "", Kind.WORK_ORDER,
            listOf("/automation/work-order", "work-order")),
        Spec("payroll", "工资台账", "导入或加人，填写应发和扣款，实发自动算，导出到电脑桌面。", Kind.PAYROLL,
            listOf("/tools-center/payroll", "/agent/tools/payroll")),
        Spec("company", "资方归属", "先查本机已经查过的记录，没有再问工商股东。", Kind.COMPANY,
            listOf("/tools-center/company", "/agent/tools/company")),
        Spec("workflow", "工作流监控", "系统自动完成的任务也在这里", Kind.WORKFLOW,
            listOf("/automation/workflow", "workflow-monitor")),
    )

    fun resolve(path: String?, titleHint: String? = null): Spec {
        // A null path becomes empty and case is folded, so "/Agent/Tools/Bank" matches
        // "/agent/tools/bank". An empty path matches nothing, because no hint here is empty.
        val normalized = path.orEmpty().lowercase()
        ALL.firstOrNull { spec -> spec.pathHints.any { normalized.contains(it.lowercase()) } }?.let {
            return it
        }
        // The fallback is built anew on each call. A null or blank titleHint gives the default
        // title, and the raw path is kept as its only hint.
        return Spec(
            id = "generic",
            title = titleHint?.takeIf { it.isNotBlank() } ?: "功能",
            hint = "本页为手机原生入口；数据由电脑提供。",
            kind = Kind.GENERIC,
            pathHints = listOf(path.orEmpty())
        )
    }

    /**
     * Returns the same list resolve searches, in match order.
     */
    fun getALL(): List<Spec> = ALL
}
