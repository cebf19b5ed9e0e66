/*
 * Holds the environment check page text and the fallback list that EnvCheckActivity renders as
 * unchecked rows when the host report is missing or empty.
 */
package com.melteno.pvops.agent

/**
 * 环境检查页的文案，以及电脑连不上时用的兜底软件清单。
 */
object EnvCheckCopy {
    /**
     * Used both as the on-page heading and as the window title.
     */
    const val TITLE = "检查环境"
    const val HINT = "检查电脑上有没有这些软件。缺了点下载链接，不要打进安装包。"
    const val REFRESH = "重新检查"

    // 电脑连不上时兜底用：名称、下载地址、按钮文字。
    val FALLBACK = listOf(
        Triple("Python 3.12", "https://www.python.org/ftp/python/3.12.10/python-3.12.10-amd64.exe", "下载 Python 3.12（64 位）"),
        Triple("电脑微信", "https://pc.weixin.qq.com/", "下载电脑微信"),
        Triple("VC++ 运行库", "https://aka.ms/vs/17/release/vc_redist.x64.exe", "下载 VC++ 运行库"),
        Triple("登录保持器 Chromium", "https://playwright.dev/python/docs/browsers", "装好 Python 后打开工作台自动装"),
    )
}
