package com.melteno.pvops.agent

/**
 * 登录提醒提示音的"声音库"——单一来源。
 *
 * 每条音带 use（用户可读用途）+ group（下拉分组标题）。
 */
object LoginAlertTones {

    /** 一条可选音：id 入 pref；label 下拉显示名；raw 资源（在 res/raw/）；use 用户可读用途；group 分组。 */
    data class Tone(val id: String, val label: String, val raw: Int, val use: String, val group: String)

    /** 一个分组：name 与 tone.group 一致。 */
    data class Group(val name: String, val tones: List<Tone>)

    /** 全部分组（含组内条目）。 */
    val groups: List<Group> = listOf(
        Group(
            "通知", listOf(
                Tone("ding",   "消息",     R.raw.alert_ding,   "通知", "通知"),
                Tone("chime",  "完成",     R.raw.alert_chime,  "通知", "通知"),
                Tone("drop",   "落下",     R.raw.alert_drop,   "通知", "通知"),
                Tone("ping",   "叮",       R.raw.alert_ping,   "通知", "通知"),
                Tone("mail",   "来信",     R.raw.alert_mail,   "通知", "通知"),
                Tone("note",   "提示",     R.raw.alert_note,   "通知", "通知"),
                Tone("twice",  "两声",     R.raw.alert_twice,  "通知", "通知"),
                Tone("high",   "高音",     R.raw.alert_high,   "通知", "通知"),
                Tone("low",    "低音",     R.raw.alert_low,    "通知", "通知"),
                Tone("yes",    "确认",     R.raw.alert_yes,    "通知", "通知"),
            )
        ),
        Group(
            "清脆", listOf(
                Tone("bell",    "钟响",    R.raw.alert_bell,   "清脆", "清脆"),
                Tone("frog",    "玻璃",    R.raw.alert_frog,   "清脆", "清脆"),
                Tone("knock",   "拨弦",    R.raw.alert_knock,  "清脆", "清脆"),
                Tone("tick",    "滴答",    R.raw.alert_tick,   "清脆", "清脆"),
                Tone("crystal", "水晶",    R.raw.alert_crystal,"清脆", "清脆"),
                Tone("pluck",   "轻拨",    R.raw.alert_pluck,  "清脆", "清脆"),
                Tone("spark",   "火星",    R.raw.alert_spark,  "清脆", "清脆"),
                Tone("coin",    "硬币",    R.raw.alert_coin,   "清脆", "清脆"),
                Tone("chink",   "轻击",    R.raw.alert_chink,  "清脆", "清脆"),
                Tone("bright",  "亮音",    R.raw.alert_bright, "清脆", "清脆"),
            )
        ),
        Group(
            "界面", listOf(
                Tone("pulse",  "开关",     R.raw.alert_pulse,  "界面", "界面"),
                Tone("soft",   "轻点",     R.raw.alert_soft,   "界面", "界面"),
                Tone("rise",   "展开",     R.raw.alert_rise,   "界面", "界面"),
                Tone("tap",    "轻敲",     R.raw.alert_tap,    "界面", "界面"),
                Tone("click",  "点击",     R.raw.alert_click,  "界面", "界面"),
                Tone("pop",    "弹出",     R.raw.alert_pop,    "界面", "界面"),
                Tone("toggle", "拨动",     R.raw.alert_toggle, "界面", "界面"),
                Tone("slide",  "滑动",     R.raw.alert_slide,  "界面", "界面"),
                Tone("press",  "按下",     R.raw.alert_press,  "界面", "界面"),
                Tone("lift",   "松开",     R.raw.alert_lift,   "界面", "界面"),
            )
        ),
        Group(
            "搞怪", listOf(
                Tone("boing",   "弹一下",   R.raw.alert_boing,  "搞怪", "搞怪"),
                Tone("chuckle", "轻笑",     R.raw.alert_chuckle,"搞怪", "搞怪"),
                Tone("spring",  "弹簧",     R.raw.alert_spring, "搞怪", "搞怪"),
                Tone("wobble",  "摇一下",   R.raw.alert_wobble, "搞怪", "搞怪"),
                Tone("bubble",  "气泡",     R.raw.alert_bubble, "搞怪", "搞怪"),
                Tone("squeak",  "吱一声",   R.raw.alert_squeak, "搞怪", "搞怪"),
                Tone("bounce",  "弹跳",     R.raw.alert_bounce, "搞怪", "搞怪"),
                Tone("wow",     "上扬",     R.raw.alert_wow,    "搞怪", "搞怪"),
                Tone("blip",    "电子",     R.raw.alert_blip,   "搞怪", "搞怪"),
                Tone("honk",    "短喇叭",   R.raw.alert_honk,   "搞怪", "搞怪"),
            )
        ),
    )

    /** 扁平化（按分组顺序），供 of() 查找。 */
    val all: List<Tone> = groups.flatMap { it.tones }

    /** 按 id 取音；找不到回退第一条。 */
    fun of(id: String): Tone = all.firstOrNull { it.id == id } ?: all.first()
}
