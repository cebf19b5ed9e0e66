/*
 * Fixed user-facing text: product name, welcome title and body, and a capability list.
 */
package com.melteno.pvops.agent

/** 集中文案 */
object PvAgentCopy {
    /**
     * Session remarks equal to this are ignored when choosing the header title.
     */
    const val DISPLAY = "PV agent"

    const val WELCOME_TITLE = "我是 PV agent"

    const val WELCOME_BODY =
        "办公电脑是执行端；你在手机下发需求，结果回传到本会话。"

    val CAPS = listOf(
        "查电站 / 工单信息（由办公 PC 拉平台数据）",
        "待办与情况处理：说明需求，PC 侧推进",
        "环境异常时引导「状态监控」；平台登录在电脑登录页完成",
        "自动化专区任务可文字下发",
        "可发图片、文件、语音条；附件先保存到电脑"
    )
}
