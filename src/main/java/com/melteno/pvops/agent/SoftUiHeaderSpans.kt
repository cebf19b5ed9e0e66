/*
 * Makes header positions fill the whole row, for example all 3 cells when span is 3, while every
 * other item takes one cell.
 */
package com.melteno.pvops.agent

import androidx.recyclerview.widget.GridLayoutManager

/** 标题行占满一行，其余项单列。 */
class SoftUiHeaderSpans(
    private val adapter: FloatingTileAdapter,
    private val span: Int,
) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int = if (adapter.isHeader(position)) span else 1
}
