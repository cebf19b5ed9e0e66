package com.melteno.pvops.agent

/**
 * 图表「点选后气泡提示」的纯排版算法。
 *
 * 这里把「布局」从「绘制」里抽出来：气泡不覆盖点、不越出图表区域。
 */
object ChartTipLayout {

    /**
     * 把提示文案按最大宽度逐字折行，每行起始的空白去掉。
     * 用注入的 [measure] 测宽，方便单测不用真文字画布。
     */
    fun wrap(text: String, maxWidth: Float, measure: (String) -> Float): List<String> {
        val t = text.trim()
        if (t.isEmpty()) return emptyList()
        // A non-positive width keeps the text on one line.
        if (maxWidth <= 0f || measure(t) <= maxWidth) return listOf(t)
        val lines = mutableListOf<String>()
        var rest = t
        while (rest.isNotEmpty()) {
            var end = rest.length
            // Stops at one character, so an over-wide glyph still gets its own line and the loop
            // always advances; at 4 per char and maxWidth 10, lines hold 2 chars.
            while (end > 1 && measure(rest.substring(0, end)) > maxWidth) end--
            val slice = rest.substring(0, end)
            lines += slice
            rest = rest.substring(end).trimStart()
        }
        return lines
    }

    /**
     * 放置气泡矩形。
     *
     * @param anchorX 被点选值的像素横坐标
     * @param anchorY 被点选值的像素纵坐标（于此点上方放置）
     * @param boxW    气泡宽（会被限制不超过视口内宽，避免横向裁切）
     * @param boxH    气泡高（会被限制不超过视口内高）
     * @param viewW   视口宽（图表区域）
     * @param viewH   视口高（图表区域）
     * @param margin  四边内缩边距
     * @param gap     气泡底到点顶的间隙
     *
     * 规则：
     * 1. 横向以点 x 为中心，钳到 [margin, viewW - margin] → 不越出左右边。
     * 2. 优先放点上方（y = anchorY - boxH - gap）；上方放不下就改放点下方。
     * 3. 纵向再钳一次 → 不越出上下边。
     */
    fun place(
        anchorX: Float,
        anchorY: Float,
        boxW: Float,
        boxH: Float,
        viewW: Float,
        viewH: Float,
        margin: Float,
        gap: Float,
    ): Box {
        val maxW = (viewW - 2 * margin).coerceAtLeast(0f)
        val maxH = (viewH - 2 * margin).coerceAtLeast(0f)
        val w = boxW.coerceAtMost(maxW)
        val h = boxH.coerceAtMost(maxH)

        // 横向居中于点，钳到边内
        var x0 = anchorX - w / 2f
        if (x0 < margin) x0 = margin
        if (x0 + w > viewW - margin) x0 = (viewW - margin - w).coerceAtLeast(margin)

        // 优先上方；不够则下方
        var y0 = anchorY - h - gap
        // Below is used without checking room; the clamp after it handles any overflow. anchorY
        // 20, h 30, gap 4, margin 8 gives -14, so 24.
        if (y0 < margin) y0 = anchorY + gap
        // 纵向兜底钳制（即便放下方仍可能越底）
        if (y0 + h > viewH - margin) y0 = (viewH - margin - h).coerceAtLeast(margin)

        return Box(x0, y0, w, h)
    }

    data class Box(val left: Float, val top: Float, val width: Float, val height: Float)
}
