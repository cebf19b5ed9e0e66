/*
 * Holds the fixed text for a one-time guide: a storage key, a title, button labels and a list of
 * heading-and-text steps that body() joins into one string.
 */
package com.melteno.pvops.agent

/** 新手指引文案（只出现一次）。 */
object NoviceGuideCopy {
    const val KEY = "novice_guide_v2"
    const val TITLE = "新手指引"
    const val DONE = "确认绑定并进入"
    const val BIND = "绑定并继续"
    const val BIND_HINT = "先输入账号和密码，才能连上对应电脑。"

    // 每条：小标 + 一句正文
    val STEPS = listOf(
        "同一个电话号" to "电脑和手机填同一个 11 位号，经服务器一对一连接。",
        "一台电脑一部手机" to "同一个 11 位号就连。手机不收、不转验证码，只负责连接电脑。",
        "构建工作环境" to "电脑程序打开已开通平台登录页，账号、密码和图形验证码会填好。短信验证码在电脑的登录页上自己点「获取验证码」、自己填写。",
        "手动登录" to "登录在电脑的平台页面上完成，登完点「我已手动登录」。",
        "之后是干净页面" to "各页只留按钮，不再写用法。这段指引只出现一次。先在弹窗里绑定电话号，才能连上对应电脑。",
    )

    /**
     * Each step becomes its heading, a newline, then its text, and steps are separated by a blank
     * line, so two steps give "h1\nd1\n\nh2\nd2".
     */
    fun body(): String = STEPS.joinToString("\n\n") { (h, d) -> "$h\n$d" }
}
