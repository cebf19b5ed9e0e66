/*
 * Builds the phone's floating tool tiles from FeatureCatalog.phoneTools() and opens a tapped tile
 * by routing its id to a native feature path. tiles() supplies the id and title that go() later
 * dispatches on. open() hands tiles that LoginCollectGuard flags to promptIfNeeded, with go() as
 * the callback. It calls go() directly for every other tile. go() maps known ids to fixed paths
 * and copy, and lets a MainActivity host handle the PDF route.
 */
package com.melteno.pvops.agent

import android.content.Context

object PhoneTools {
    fun tiles(context: Context): List<FloatingTile> {
        return FeatureCatalog.phoneTools().map {
            // Only "format_ai" and "bank" take their titles from string resources; every other
            // tile keeps the catalog title.
            val title = when (it.id) {
                "format_ai" -> context.getString(R.string.tool_format_ai)
                "bank" -> context.getString(R.string.tool_bank_lookup)
                else -> it.title
            }
            // The catalog id is kept unchanged because go() matches on it.
            FloatingTile(it.id, title)
        }
    }

    /**
     * host is optional and is used only by the auto_pdf route.
     */
    fun open(context: Context, tile: FloatingTile, host: MainActivity? = null) {
        // The early return means a flagged tile opens only through the guard's callback, never
        // directly as well.
        if (LoginCollectGuard.isCollect(tile.id)) {
            LoginCollectGuard.promptIfNeeded(context) { go(context, tile, host) }
            return
        }
        go(context, tile, host)
    }

    private fun go(context: Context, tile: FloatingTile, host: MainActivity?) {
        // table_write and table_fill open the same page with identical hints. Several routes pass
        // an empty title and fixed hint text instead of the tile's own title and subtitle.
        // auto_pdf falls back to the router whenever the host call yields null, which includes a
        // null host.
        when (tile.id) {
            "expenses" -> NativeFeatureRouter.open(context, "/tools-center/expenses", tile.title, tile.subtitle)
            "payroll" -> NativeFeatureRouter.open(context, "/tools-center/payroll", tile.title, tile.subtitle)
            "company" -> NativeFeatureRouter.open(context, "/tools-center/company", tile.title, tile.subtitle)
            "templates" -> NativeFeatureRouter.open(context, "/automation/templates", "", "按分类查看、新建办公模板")
            "invoice_annex" -> NativeFeatureRouter.open(context, "/automation/invoice-annex", "下载发票附件", "上传带二维码的文件，或输入地区名。电脑识别二维码并取回发票附件，可暂停。在手机上点下载，文件存到这台手机；在电脑上点下载，文件留在电脑。只有对话里说放到桌面，才写到电脑桌面。")
            "bill_upload" -> NativeFeatureRouter.open(context, "/automation/bill-upload", BillUploadCopy.spec("auto").title, BillUploadCopy.spec("auto").hint)
            "bank" -> NativeFeatureRouter.open(context, "/agent/tools/bank", "", "卡号或银联号；加号上传文件。")
            "table_write" -> NativeFeatureRouter.open(context, "/automation/table-write", "", "智能填充、总表填充和四可安装统计都在这一页")
            "table_fill" -> NativeFeatureRouter.open(context, "/automation/table-write", "", "智能填充、总表填充和四可安装统计都在这一页")
            "anwei_fill" -> NativeFeatureRouter.open(context, "/automation/anwei-fill", "", "先上传待处理名单。模板变了就重新上传，按新表头自动匹配填写。")
            "sike" -> NativeFeatureRouter.open(context, "/automation/table-write/sike", tile.title, tile.subtitle)
            "bill_make" -> NativeFeatureRouter.open(context, "/automation/bill-make", "对账单结算单", "上传总表后先分析地区和公司。勾要做的地区，每家可以单独出对账单、结算单或两个都出，不必全表一模一样。电量只取上网电量。发电量为0的户整份材料都不出。不含税=上网电费÷1.13。额外汇总结算单只给这三家全称：样例甲号单位、样例乙号单位、样例丙号单位。样例乙号、样例丙号用月份+公司全称；样例丁号必须带-示例市区。样例戊号不是这三家。其余只要原件版结算单+对账单，命名地区+公司+月份。桌面只放一个对账单结算单文件夹，里面按地区再分对账单和结算单，旁边直接一份压缩包，含全部材料，方便转发。D盘存档固定覆盖同一份表和压缩包.zip，并按日期再留一份分类。")
            "dispatch" -> NativeFeatureRouter.open(context, "/automation/dispatch", tile.title, tile.subtitle)
            "curve" -> NativeFeatureRouter.open(context, "/automation/work-order", tile.title, tile.subtitle)
            "auto_pdf" -> host?.openAgentPath("/automation/pdf", "", "") ?: NativeFeatureRouter.open(context, "/automation/pdf", "", "")
            // 自定义办公入口按目录登记的路径打开，否则走 /automation/ 下同名页面
            else -> FeatureCatalog.customOffice.find { it.id == tile.id }?.let { feature ->
                NativeFeatureRouter.open(context, feature.path, feature.title, feature.desc)
            } ?: NativeFeatureRouter.open(context, "/automation/${tile.id}", tile.title, tile.subtitle)
        }
    }
}
