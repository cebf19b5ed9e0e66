/*
 * Holds the readiness dialog's text and builds its message body, with each labelled item shown as
 * its label and, when present, its reason on the next line, and items separated by a blank line.
 */
package com.melteno.pvops.agent

/** 可用性弹卡文案。 */
object UseReadyCopy {
    const val TITLE = "现在还用不了"
    const val DONE = "我知道了"

    const val SERVER_LABEL = "服务器未连接"
    const val SERVER_WHY = "连不上官网枢纽，手机找不到这台电脑。"
    const val PHONE_LABEL = "手机未连接"
    const val PHONE_WHY = "手机助手要打开并填同一个号，经服务器连回这台电脑。"
    const val PC_DOWN_LABEL = "电脑后台还没起来"
    const val PC_DOWN_WHY = "先在电脑打开工作台，手机再点要用的功能。"
    const val BIND_LABEL = "未绑定电话号码"
    const val BIND_WHY = "首页「已连接」是手机已经连上这台电脑。电脑开通页也要填同一个 11 位号，才能构建工作环境。"

    /** 引导句加上有 label 的缺项（label 与 why 分行）；没有缺项时只返回引导句。 */
    fun body(items: List<ApiClient.UseReadyItem>): String {
        val shown = items.filter { it.label.isNotBlank() }
        val list = shown.joinToString("\n\n") { item ->
            if (item.why.isBlank()) item.label else "${item.label}\n${item.why}"
        }
        // With no labelled items only the lead sentence is returned, and that sentence repeats the
        // text of LEAD.
        return if (list.isBlank())
            "页面都可以看。要用这个功能，还缺下面这些："
        else
            "页面都可以看。要用这个功能，还缺下面这些：\n\n$list"
    }

    const val LEAD = "页面都可以看。要用这个功能，还缺下面这些："
}
