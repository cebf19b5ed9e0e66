package com.melteno.pvops.agent

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat

/** 按材质给视图铺玻璃底；带图标时同时给图标上色、配底井。 */
object IosGlass {

    fun apply(view: View, material: IosMaterial, icon: TextView? = null) {
        val ctx = view.context
        view.background = ContextCompat.getDrawable(ctx, when (material) {
            IosMaterial.CHROME -> R.drawable.bg_ios_glass_chrome
            IosMaterial.REGULAR -> R.drawable.bg_ios_glass_regular
            IosMaterial.FILL -> R.drawable.bg_glass_primary
        })
        // Glass draws its own rim, so no shadow is cast under it.
        view.elevation = 0f
        icon ?: return
        // On the solid fill the icon turns light on a tinted well; on glass it keeps the text
        // colour on the plain well.
        if (material == IosMaterial.FILL) {
            val ink = SoftUi.color(ctx, R.color.pv_cta_on)
            icon.setTextColor(ink)
            icon.background = SoftUi.glassWell(ctx, ink)
        } else {
            icon.setTextColor(SoftUi.color(ctx, R.color.pv_text))
            icon.background = ContextCompat.getDrawable(ctx, R.drawable.bg_ios_well)
        }
    }
}
