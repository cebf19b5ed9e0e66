/*
 * Lays out the me menu as one flat list of FloatingTile values, with section entries splitting it
 * into a settings group followed by an account group; each tile's first argument is a string id,
 * the same kind of id MeRowStyle picks icon colors by.
 */
package com.melteno.pvops.agent

/**
 * 我的菜单的分组排版
 */
object MeMenu {

    /**
     * Only three tiles depend on the arguments: night switches the theme tile's text between night
     * and day mode, fontLabel is passed to the font-size tile, and updateBadge is passed only to
     * the check-update tile.
     */
    fun tiles(night: Boolean, fontLabel: String, updateBadge: Int): List<FloatingTile> = listOf(
        FloatingTile.section("设置"),
        FloatingTile("org", "本单位资料", "单位名称、账户、联系人", "企"),
        FloatingTile("templates", "模板中心", "按分类查看、新建办公模板", "模"),
        FloatingTile("defaults", "扣款函默认值", "每天损失、截止日期、税金", "扣"),
        FloatingTile("sources", "数据源管理", "只看有几个，明细在电脑上", "源"),
        FloatingTile("storage", "存储空间", "本机占用", "存"),
        FloatingTile("theme", if (night) "黑夜模式" else "白天模式", "", "色"),
        FloatingTile("login", "登录未登录的平台", "", "登"),
        FloatingTile("login_remind", "通知提醒", "", "铃"),
        FloatingTile("font_scale", "字体大小", fontLabel, "字"),
        FloatingTile("login_password", "修改登录密码", "", "密"),
        FloatingTile("check_update", "检查更新", "", "更", updateBadge),
        FloatingTile.section("账号"),
        FloatingTile("account", "登录", "程序账号和已开通平台", "号"),
        FloatingTile("switch_account", "切换账号", "", "换"),
        FloatingTile("logout", "退出登录", "", "退"),
    )
}
