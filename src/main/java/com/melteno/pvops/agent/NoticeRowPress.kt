/*
 * Gives the pressed and released background colors for a notice row.
 */
package com.melteno.pvops.agent

/** 消息中心行点击反馈 */
object NoticeRowPress {
    /** 按下底色略深（各颜色通道取 92%，透明度不变）；[afterClick] 返回原底色 */
    fun deepened(color: Int): Int {
        // Integer division floors, so a channel of 128 becomes 117.
        fun ch(shift: Int): Int = (((color ushr shift) and 0xFF) * 92 / 100).coerceIn(0, 255)
        return (color and 0xFF000000.toInt()) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    fun afterClick(rest: Int): Int = rest
}
