/*
 * Draws a see-through layer that tiles a watermark diagonally over the page: a masked phone
 * number, a fixed text, or a logo bitmap, picked from Prefs. refresh reads the settings, works out
 * the string to show and redraws only when something changed. Attaching to a window runs refresh
 * and registers two preference listeners that post refresh back onto the view's thread, and
 * detaching unregisters them. onDraw rotates the canvas -25° about the centre and tiles rows over
 * a square much larger than the view, so the rotated corners stay covered. Touch handlers always
 * return false, so events reach the views below.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View

// 防录屏水印覆盖层：斜向平铺手机号掩码 / 文字 / 图标，铺在页面最顶层，不拦点击。
class AccountWatermarkOverlay(context: Context) : View(context) {

    /**
     * With centred alignment the x given to drawText is the middle of the text, not its left edge.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    /**
     * The string onDraw tiles; empty means draw nothing, and in logo mode it only needs to be
     * non-empty.
     */
    private var masked: String = ""
    private var mode: String = "account" // 水印模式：account / text / logo
    private var enabled: Boolean = true
    /**
     * Stays false until the first refresh, so the first call always invalidates even when every
     * value still equals its default.
     */
    private var seen = false
    private var watch: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private var watchMark: SharedPreferences.OnSharedPreferenceChangeListener? = null

    /** logo 模式用的缓存图标 */
    private var logoBitmap: Bitmap? = null
    private val logoPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    init {
        // 不拦事件：点击直接透到下面
        isClickable = false
        isFocusable = false
        isFocusableInTouchMode = false
        isLongClickable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        setWillNotDraw(false) // View 默认不画，主动放行 onDraw
    }

    /**
     * Must run on the view's thread because it calls invalidate; the listeners reach it through
     * post.
     */
    fun refresh() {
        val on = Prefs.watermarkOn(context)
        val watermarkMode = Prefs.watermarkMode(context)
        val bind = Prefs.bindPhone(context)
        // 账号模式下，连接页没有令牌时不显示手机号
        val unbound = watermarkMode == "account" && context is ConnectActivity &&
            Prefs.userTokenFor(context, bind).isBlank()
        // A mode other than text or logo falls through to the account mask, and a disabled
        // watermark or an unbound connect page yields an empty string.
        val shown = if (!on || unbound) ""
        else when (watermarkMode) {
            "text" -> "pv_agent"
            "logo" -> "__logo__"
            else -> PhonePairCopy.mask(bind)   // account：手机号掩码
        }
        // Skips invalidate when enabled state, mode and string all match the last call, so
        // repeated preference events do not redraw.
        if (seen && on == enabled && mode == watermarkMode && masked == shown) return
        seen = true; enabled = on; mode = watermarkMode; masked = shown
        invalidate()
    }

    /**
     * Returns the cached bitmap unless it was recycled, otherwise decodes and caches a new one, or
     * null when every decode fails or throws.
     */
    private fun ensureLogoBitmap(): Bitmap? {
        logoBitmap?.let { if (!it.isRecycled) return it }
        val density = resources.displayMetrics.density
        // 缩放到 36dp，至少 52px
        val size = (36f * density).toInt().coerceAtLeast(52)
        // Only the first decode uses this 1/4 subsampling; the two fallbacks decode at full size.
        val opts = BitmapFactory.Options().apply { inSampleSize = 4 }
        val raw = try {
            BitmapFactory.decodeResource(
                resources, R.drawable.ic_pv_agent_avatar, opts)
                ?: BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_brand)
                ?: BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        } catch (_: Throwable) { null } ?: return null
        // The result is always a size×size square, whatever the source aspect ratio.
        val scaled = if (raw.width == size && raw.height == size)
            raw else Bitmap.createScaledBitmap(raw, size, size, true)
        logoBitmap = scaled
        return scaled
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        refresh()
        // 回调切回主线程再刷新
        if (watch == null) watch = Prefs.watchBindPhone(context) { post { refresh() } }
        // 水印设置变化时同步刷新
        if (watchMark == null) watchMark = Prefs.watchWatermark(context) { post { refresh() } }
    }
    override fun onDetachedFromWindow() {
        watch?.let { Prefs.unwatchBindPhone(context, it) }; watch = null
        watchMark?.let { Prefs.unwatchBindPhone(context, it) }; watchMark = null
        super.onDetachedFromWindow()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean = false
    override fun onTouchEvent(event: MotionEvent): Boolean = false

    override fun onDraw(canvas: Canvas) {
        // Reads the preference again at draw time, so drawing stops even before a refresh has run.
        if (!enabled || !Prefs.watermarkOn(context) || masked.isEmpty()) return
        val w = width.toFloat(); val h = height.toFloat()
        if (w < 1f || h < 1f) return
        val density = resources.displayMetrics.density
        val night = SoftUi.night(context)
        // Tiling runs from -diag to 2·diag on both axes. For a 1080×1920 view, diag ≈ 2203, so a
        // 6609 px square surrounds the rotated view.
        val diag = Math.hypot(w.toDouble(), h.toDouble()).toFloat()
        val deg = -25f

        if (mode == "logo") {
            // logo 模式：图标斜向平铺
            val logo = ensureLogoBitmap() ?: return
            logoPaint.alpha = WatermarkInk.logoAlpha(night)
            val gapX = 68f * density
            val gapY = 64f * density
            val stepX = logo.width + gapX
            val stepY = logo.height + gapY
            canvas.save()
            canvas.rotate(deg, w / 2f, h / 2f)
            var y = -diag; var row = 0
            while (y < diag * 2) {
                // Odd rows start half a step later, so the tiles form a staggered brick pattern.
                var x = -diag + (if (row % 2 == 0) 0f else stepX / 2f)
                while (x < diag * 2) {
                    canvas.drawBitmap(logo, x - logo.width / 2f, y - logo.height / 2f, logoPaint)
                    x += stepX
                }
                y += stepY; row++
            }
            canvas.restore()
            return
        }

        // text / account：文字斜向平铺
        val color = WatermarkInk.color(night, true, mode)
        // A colour of 0 is fully transparent, so drawing is skipped.
        if (color == 0) return
        paint.color = color
        paint.textSize = (if (mode == "text") 15f else 14f) * density
        val gapX = 56f * density
        val gapY = 78f * density
        val tw = paint.measureText(masked)
        val stepX = tw + gapX
        val stepY = gapY
        // A step under one pixel would barely advance x or y and make the loops run almost
        // forever.
        if (stepX < 1f || stepY < 1f) return
        canvas.save()
        canvas.rotate(deg, w / 2f, h / 2f)
        var y = -diag; var row = 0
        while (y < diag * 2) {
            var x = -diag + (if (row % 2 == 0) 0f else stepX / 2f)
            while (x < diag * 2) {
                canvas.drawText(masked, x, y, paint); x += stepX
            }
            y += stepY; row++
        }
        canvas.restore()
    }

    companion object { const val TAG = "account-watermark" }
}
