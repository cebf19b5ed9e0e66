/*
 * A vertical LinearLayout that holds rows of chips, with layout params taken from
 * SoftUi.matchWrap.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.widget.LinearLayout

/** 多行标签条的竖向容器。 */
class SoftUiWrapChips(context: Context) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        layoutParams = SoftUi.matchWrap(context, 8)
    }
}
