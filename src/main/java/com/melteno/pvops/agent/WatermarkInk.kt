package com.melteno.pvops.agent

/** 水印墨色：白天深字、夜间浅字，透明度压低到不挡内容。 */
object WatermarkInk {

    /**
     * For example, the day account ink over the page is 0x1A000000 and the night one 0x1FFFFFFF.
     * The plain text mode is a step fainter than the account mask, and ink drawn under content
     * rather than over it is stronger.
     */
    fun color(night: Boolean, overlay: Boolean, mode: String): Int {
        var alpha = if (overlay) 0x1A else 0x2A
        if (night) alpha += 0x05
        if (mode == "text") alpha -= 0x04
        val rgb = if (night) 0xFFFFFF else 0x000000
        return (alpha shl 24) or rgb
    }

    /** logo 平铺的画笔透明度（0–255）。 */
    fun logoAlpha(night: Boolean): Int = if (night) 0x22 else 0x1C
}
