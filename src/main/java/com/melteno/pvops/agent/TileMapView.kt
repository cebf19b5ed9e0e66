/*
 * Draws a map from 256-pixel Web Mercator tiles fetched through ApiClient.downloadMapTile, with
 * colored drop pins for spots above them and a centered hint text when there is no center point.
 * The caller sets spots, activeKey, centerLat/centerLng and zoom, then calls reload(). reload()
 * positions tile views through tileList and placeTiles, then pin views through placePins. Drags
 * and pinches change the center or zoom and call reload() again, and a tap that lands near a pin
 * tip calls onSelect. Decoded tiles go into an LRU cache shared by every instance, and
 * loadingTiles keeps each tile key to one download at a time.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/**
 * 在线瓦片底图 + 水滴点位标注。
 * 瓦片走 ApiClient.downloadMapTile，内存 LRU 缓存。
 */
class TileMapView(
    context: Context,
    private val scope: CoroutineScope
) : FrameLayout(context) {

    /** 地图点位；[bad] 决定水滴颜色 */
    data class Spot(val key: String, val name: String, val lat: Double, val lng: Double, val bad: Boolean)

    /**
     * Assigning this does not redraw. reload() must be called afterwards.
     */
    var spots: List<Spot> = emptyList()

    /** 当前选中点位的 key，选中者水滴放大并显示名称 */
    var activeKey: String = ""

    /**
     * The map center. While hasPoint rejects it, reload() clears all tiles and pins, and the hint
     * can show.
     */
    var centerLat: Double = 0.0
    var centerLng: Double = 0.0
    /**
     * Pinch gestures keep this within 3..18. Direct assignment is not clamped, and every pixel
     * computation uses 1 shl zoom.
     */
    var zoom: Int = 13
    /**
     * Called when a tap is released without dragging or pinching and hitPin finds a spot.
     */
    var onSelect: (Spot) -> Unit = {}

    /** 无定位时居中显示的提示文字 */
    var hint: String = ""
        set(value) { field = value; showHint() }

    /**
     * This layer is added before pins so tiles draw underneath. The init block adds hintView last,
     * on top of both.
     */
    private val tiles = FrameLayout(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    private val pins = FrameLayout(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    private val tileViews = HashMap<String, ImageView>()
    private val pinViews = HashMap<String, View>()
    /**
     * Holds the keys of downloads in flight. reload() runs on every move event, so without this
     * set the same tile would be requested many times.
     */
    private val loadingTiles = HashSet<String>()
    private var nameLabel: TextView? = null
    /**
     * Holds the center at ACTION_DOWN. Each move is computed from this center plus the total
     * finger offset since down, not step by step.
     */
    private var dragLat = 0.0
    private var dragLng = 0.0
    private var downX = 0f
    private var downY = 0f
    /**
     * Set once the finger has travelled more than 8 px in Manhattan distance. While it is set,
     * release does not select a pin.
     */
    private var moved = false
    /**
     * Stays true from the start of a pinch until the next UP or CANCEL, so lifting the last finger
     * after a pinch does not count as a tap.
     */
    private var scaling = false
    /** 双指缩放累计比例，越过阈值即升降一级 zoom */
    private var pinch = 1f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            scaling = true
            pinch = 1f
            parent?.requestDisallowInterceptTouchEvent(true)
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The scale factors multiply together. For example, 1.2 then 1.15 gives 1.38, which
            // passes 1.35, so zoom goes up one level and the product resets to 1. The threshold
            // 0.74 is roughly 1/1.35, for zooming out.
            pinch *= detector.scaleFactor
            if (pinch > 1.35f) {
                zoom = (zoom + 1).coerceAtMost(18)
                pinch = 1f
                reload()
            } else if (pinch < 0.74f) {
                zoom = (zoom - 1).coerceAtLeast(3)
                pinch = 1f
                reload()
            }
            return true
        }
    })

    private val hintView = TextView(context).apply {
        textSize = 13f
        gravity = Gravity.CENTER
        setTextColor(SoftUi.color(context, R.color.pv_muted))
        setPadding(SoftUi.dp(context, 24), 0, SoftUi.dp(context, 24), 0)
        visibility = GONE
    }

    init {
        addView(hintView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // 瓦片未加载时的底色，随夜间模式切换
        setBackgroundColor(if (SoftUi.night(context)) 0xFF2C2C2C.toInt() else 0xFFE8EEF4.toInt())
    }

    fun reload() {
        showHint()
        if (!hasPoint(centerLat, centerLng)) {
            tiles.removeAllViews(); tileViews.clear()
            pins.removeAllViews(); pinViews.clear()
            nameLabel = null
            loadingTiles.clear()
            return
        }
        // Before layout, the size is 0. Posting retries once the view has been measured.
        if (width == 0 || height == 0) {
            post { reload() }
            return
        }
        placeTiles()
        placePins()
    }

    private fun showHint() {
        hintView.text = hint
        hintView.visibility = if (hint.isNotBlank() && !hasPoint(centerLat, centerLng)) VISIBLE else GONE
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A resize changes how many tiles are visible, so tiles and pins are placed again.
        if (w > 0 && h > 0 && hasPoint(centerLat, centerLng)) reload()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false when there is no center leaves the touch to the parent.
        if (!hasPoint(centerLat, centerLng)) return false
        scaleDetector.onTouchEvent(event)
        // 多指或缩放进行中只交给缩放手势，不当平移
        if (event.pointerCount > 1 || scaleDetector.isInProgress) {
            if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) {
                val keep = if (event.actionIndex == 0) 1 else 0
                downX = event.getX(keep); downY = event.getY(keep)
                dragLat = centerLat; dragLng = centerLng
            }
            parent?.requestDisallowInterceptTouchEvent(true)
            return true
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y
                dragLat = centerLat; dragLng = centerLng
                moved = false
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                val dy = event.y - downY
                if (abs(dx) + abs(dy) > 8f) moved = true
                // 经纬度比例随纬度校正
                val scale = 360.0 / ((1 shl zoom) * 256.0)
                val cosLat = cos(dragLat * Math.PI / 180.0) * scale
                // Dragging right moves the center west. Dragging down moves the center north, and
                // the latitude is clamped to ±80.
                centerLng = dragLng - dx * scale
                centerLat = (dragLat + dy * cosLat).coerceIn(-80.0, 80.0)
                reload()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Only a release that did not move and did not follow a pinch counts as a tap.
                if (!moved && !scaling) hitPin(event.x, event.y)?.let {
                    onSelect(it)
                }
                scaling = false
                parent?.requestDisallowInterceptTouchEvent(false)
            }
            else -> return super.onTouchEvent(event)
        }
        return true
    }

    /** 水滴命中：尖端附近曼哈顿距离最近的点位；选中者命中范围额外放宽 10dp */
    private fun hitPin(x: Float, y: Float): Spot? {
        // Compares the tap against each pin's tip, which is its projected anchor in screen pixels.
        // The threshold starts at 28dp and shrinks to the best distance found so far. The active
        // spot gets 10dp extra, so it can win over a slightly closer spot.
        val center = project(centerLat, centerLng, zoom)
        var best: Spot? = null
        var bestDistance = SoftUi.dp(context, 28).toFloat()
        spots.forEach { spot ->
            if (!hasPoint(spot.lat, spot.lng)) return@forEach
            val pt = project(spot.lat, spot.lng, zoom)
            val tip = width / 2f + (pt.first - center.first).toFloat() to
                height / 2f + (pt.second - center.second).toFloat()
            val d = abs(tip.first - x) + abs(tip.second - y)
            val hit = if (spot.key == activeKey) SoftUi.dp(context, 10) + bestDistance else bestDistance
            if (d < hit) {
                bestDistance = d
                best = spot
            }
        }
        return best
    }

    /**
     * Reuses one ImageView per tile key, drops views that are out of sight, and starts downloads
     * only for tiles that are neither cached nor already shown.
     */
    private fun placeTiles() {
        val list = tileList(centerLat, centerLng, zoom, width, height)
        val keep = list.map { it.key }.toSet()
        // 移除已不在视野内的瓦片视图
        tileViews.keys.filter { it !in keep }.forEach { tiles.removeView(tileViews.remove(it)) }
        list.forEach { t ->
            val view = tileViews.getOrPut(t.key) {
                ImageView(context).apply {
                    scaleType = ImageView.ScaleType.FIT_XY
                    layoutParams = LayoutParams(256, 256)
                    tiles.addView(this)
                }
            }
            // Offsets from tileList are relative to the view's top-left corner, so a pan only
            // moves the existing views.
            view.x = t.left
            view.y = t.top
            val cached = cache[t.key]
            if (cached != null) {
                view.setImageBitmap(cached)
            } else if (view.drawable == null && loadingTiles.add(t.key)) {
                scope.launch {
                    try {
                        val bytes = ApiClient.downloadMapTile(context, t.z, t.x, t.y)
                        val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                        if (bitmap != null) {
                            cache.put(t.key, bitmap)
                            // The view is looked up again by key on the UI thread. If the tile
                            // left the screen meanwhile, only the cache keeps the bitmap.
                            post { tileViews[t.key]?.setImageBitmap(bitmap) }
                        }
                    } catch (_: Exception) {
                    } finally {
                        // Clearing the key even after a failure lets a later reload() try the tile
                        // again.
                        loadingTiles.remove(t.key)
                    }
                }
            }
        }
    }

    private fun placePins() {
        if (!hasPoint(centerLat, centerLng)) {
            pins.removeAllViews(); pinViews.clear(); nameLabel = null
            return
        }
        val drawn = MapPins.drawOrder(spots) { it.key == activeKey }.filter { hasPoint(it.lat, it.lng) }
        val keep = drawn.map { it.key }.toSet()
        pinViews.keys.toList().filter { it !in keep }.forEach { pins.removeView(pinViews.remove(it)) }
        val center = project(centerLat, centerLng, zoom)
        var labeled = false
        drawn.forEach { spot ->
            val active = spot.key == activeKey
            val (wDp, hDp) = MapPins.sizeDp(active)
            val w = SoftUi.dp(context, wDp)
            val h = SoftUi.dp(context, hDp)
            // Red for bad spots and green otherwise. The color is kept in the view's tag, so a
            // change can be detected and the view rebuilt.
            val color = if (spot.bad) 0xFFFA5151.toInt() else 0xFF07C160.toInt()
            val existing = pinViews[spot.key]
            if (existing != null && existing.tag != color) { // 颜色变了就重建水滴
                pins.removeView(existing)
                pinViews.remove(spot.key)
            }
            val pin = pinViews.getOrPut(spot.key) {
                DropPin(context, color).apply {
                    tag = color
                    pins.addView(this)
                }
            }
            val pt = project(spot.lat, spot.lng, zoom)
            // 水滴尖端落在锚点：水平居中，下沿贴点
            val left = (width / 2f + (pt.first - center.first) - w / 2f).toInt()
            val top = (height / 2f + (pt.second - center.second) - h).toInt()
            val lp = (pin.layoutParams as? LayoutParams) ?: LayoutParams(w, h)
            lp.width = w; lp.height = h
            lp.leftMargin = left; lp.topMargin = top
            pin.layoutParams = lp
            if (active && spot.name.isNotBlank()) {
                val label = nameLabel ?: TextView(context).apply {
                    textSize = 11f
                    maxLines = 1
                    setTextColor(SoftUi.blockInk(context))
                    setBackgroundColor(SoftUi.blockFill(context))
                    setPadding(SoftUi.dp(context, 6), SoftUi.dp(context, 2), SoftUi.dp(context, 6), SoftUi.dp(context, 2))
                    nameLabel = this
                    pins.addView(this)
                }
                label.text = spot.name
                // Measuring with unspecified specs gives the label's natural size, which is needed
                // before it can be centered above the pin.
                label.measure(0, 0)
                val lpLabel = (label.layoutParams as? LayoutParams) ?: LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                lpLabel.width = LayoutParams.WRAP_CONTENT; lpLabel.height = LayoutParams.WRAP_CONTENT
                lpLabel.leftMargin = (left + w / 2 - label.measuredWidth / 2).coerceAtLeast(0)
                lpLabel.topMargin = (top - label.measuredHeight - SoftUi.dp(context, 2)).coerceAtLeast(0)
                label.layoutParams = lpLabel
                labeled = true
            }
        }
        // With no active spot that has a name, the leftover label is removed.
        if (!labeled) {
            nameLabel?.let { pins.removeView(it) }; nameLabel = null
        }
    }

    private data class Tile(val key: String, val z: Int, val x: Int, val y: Int, val left: Float, val top: Float)

    /**
     * Converts the center to world pixels and subtracts half the view size to get the world
     * position of the top-left corner. It then lists every tile index range that covers the view.
     * For example, a 512-px-wide view starting at ox = 100 covers columns 0..2.
     */
    private fun tileList(lat: Double, lng: Double, z: Int, w: Int, h: Int): List<Tile> {
        val ts = 256.0
        val n = 1 shl z
        val center = project(lat, lng, z)
        val ox = center.first - w / 2.0
        val oy = center.second - h / 2.0
        val x0 = floor(ox / ts).toInt()
        val y0 = floor(oy / ts).toInt()
        val x1 = floor((ox + w - 1) / ts).toInt()
        val y1 = floor((oy + h - 1) / ts).toInt()
        val result = ArrayList<Tile>()
        for (x in x0..x1) for (y in y0..y1) {
            // Rows beyond the poles do not exist, so they are skipped. Columns wrap around the
            // globe instead.
            if (y !in 0 until n) continue
            // Wraps negative or overflowing columns. For example, with n = 8, x = −1 gives ((−1 %
            // 8) + 8) % 8 = 7.
            val wx = ((x % n) + n) % n
            // The position uses the unwrapped x, so tiles across the antimeridian stay next to
            // each other on screen.
            result.add(Tile("$z/$wx/$y", z, wx, y, (x * ts - ox).toFloat(), (y * ts - oy).toFloat()))
        }
        return result
    }

    companion object {
        /** 瓦片位图内存缓存，上限 4MB */
        private val cache = object : LruCache<String, Bitmap>(4 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }

        fun hasPoint(lat: Double, lng: Double): Boolean = MapPins.hasPoint(lat, lng)

        /** Web 墨卡托投影：返回全球世界像素坐标 */
        fun project(lat: Double, lng: Double, z: Int): Pair<Double, Double> {
            val n = (1 shl z).toDouble()
            val ts = 256.0
            // Clamping to ±85° keeps tan and 1/cos finite near the poles.
            val clatRad = lat.coerceIn(-85.0, 85.0) * Math.PI / 180.0
            // For example, at z = 0 a longitude of 0 gives px = 128, the middle of the single
            // tile.
            val px = (lng + 180.0) / 360.0 * n * ts
            // At latitude 0 the log term is ln(1) = 0, so py = 0.5·n·256, the vertical middle of
            // the world.
            val py = (1.0 - ln(tan(clatRad) + 1.0 / cos(clatRad)) / Math.PI) / 2.0 * n * ts
            return px to py
        }
    }
}
