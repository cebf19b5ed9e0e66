package com.melteno.pvops.agent

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/** 页面场景：窗口底色和壁纸。 */
object IosScene {

    /**
     * The window gets the page colour, so the moments before the wallpaper and the transparent
     * pages draw show no white flash.
     */
    fun ensure(activity: Activity) {
        activity.window.setBackgroundDrawable(ColorDrawable(SoftUi.pageColor(activity)))
    }

    /** 整页壁纸，随日/夜间主题取色。 */
    fun pageDrawable(ctx: Context): Drawable? = ContextCompat.getDrawable(ctx, R.drawable.bg_ios_wallpaper)
}
