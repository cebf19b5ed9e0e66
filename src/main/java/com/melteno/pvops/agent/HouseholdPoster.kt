package com.melteno.pvops.agent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Renders the household poster. The layout decisions live in [PosterPlan]; this class only
 * PAINTS that plan onto an Android Canvas and brands it with the bundled avatar logo
 * (ic_pv_agent_avatar).
 */
object HouseholdPoster {

    /** Today as yyyy-MM-dd — stamped on every poster. */
    fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** PosterPlan's measurer backed by android.graphics — same metrics as our drawing. */
    private val measure = PosterPlan.Measure { text, sizePx, bold ->
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // These paint settings must match the Text op's paint, or the plan's measured widths
            // will differ from the drawn ones.
            textSize = sizePx
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }.measureText(text)
    }

    /** Field limit for a whole-house poster built from rows: all rows are passed to the plan. */
    private const val WHOLE_HOUSE = 200

    /** Two-column entry — drops blank or "—" rows and renders the rest through the plan engine. */
    fun png(ctx: Context, title: String, subtitle: String, rows: List<Pair<String, String>>): ByteArray {
        // A row is kept only when both key and value are non-blank and the value is not exactly an
        // em dash; other dash characters pass through.
        val safe = rows.filter { it.first.isNotBlank() && it.second.isNotBlank() && it.second != "\u2014" }
        // WHOLE_HOUSE (200) replaces housePlan's default of 40, so up to 200 rows reach the plan.
        val plan = housePlan(title, subtitle, safe.map { (k, v) -> PosterPlan.Field(k, v, ReplyGrid.alwaysWhole(k)) }, maxFields = WHOLE_HOUSE, watermark = boundWatermark(ctx))
        val out = bitmap(plan, ctx)
        val bytes = png(out)
        // The bitmap never leaves this method, so its pixel memory is released as soon as the PNG
        // bytes exist.
        out.recycle()
        return bytes
    }

    /** The plan for a house recap. */
    fun housePlan(title: String, mark: String, fields: List<PosterPlan.Field>, maxFields: Int = 40, watermark: String = ""): PosterPlan.Plan =
        PosterPlan.house(title, mark, fields, measure, today(), maxFields, watermark)

    /** The plan for a formatted table card. */
    fun tablePlan(title: String, headers: List<String>, rows: List<List<String>>, watermark: String = ""): PosterPlan.Plan =
        PosterPlan.table(title, headers, rows, measure, today(), watermark)

    /** The plan for a text card. */
    fun textPlan(title: String, mark: String, text: String, watermark: String = "", question: String = ""): PosterPlan.Plan =
        PosterPlan.text(title, mark, text, measure, watermark, question)

    /** The current watermark, bound at render time: logo mode stamps the logo sentinel, text
     *  mode stamps "pv_agent", otherwise the bound phone's watermark; OFF → "\u0000". */
    fun boundWatermark(ctx: android.content.Context): String =
        if (!Prefs.watermarkOn(ctx)) "\u0000"
        else when (Prefs.watermarkMode(ctx)) {
            "logo" -> STAMP_LOGO
            "text" -> "pv_agent"
            else -> PosterPlan.watermarkOf(Prefs.bindPhone(ctx))
        }

    // ---- rendering the plan ----

    /**
     * The brand mark drawn into poster logo slots and logo stamps. Decoded per render with
     * inScaled=false so resource density never upscales it, and downsampled by 8.
     */
    private val LOGO_DRAWABLE = R.drawable.ic_pv_agent_avatar
    /**
     * Any decode exception becomes null. Logo ops then draw nothing, and logo stamps fall back to
     * the "pv_agent" text.
     */
    private fun logo(ctx: Context): android.graphics.Bitmap? =
        runCatching {
            android.graphics.BitmapFactory.decodeResource(
                ctx.resources,
                LOGO_DRAWABLE,
                android.graphics.BitmapFactory.Options().apply { inScaled = false; inSampleSize = 8 },
            )
        }.getOrNull()

    /**
     * The caller owns the returned bitmap. png(ctx, ...) recycles it after encoding.
     */
    fun bitmap(plan: PosterPlan.Plan, ctx: Context): Bitmap {
        val out = Bitmap.createBitmap(plan.width, plan.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // The avatar is decoded once per render and shared by every Logo and Stamp op. It is
        // recycled at the end, so it must not escape this method.
        val logoBmp = logo(ctx)
        val logoPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2f }
        val tp = Paint(Paint.ANTI_ALIAS_FLAG)
        val rectF = RectF()
        for (op in plan.ops) when (op) {
            is PosterPlan.Op.Rect -> {
                // The paints are reused across ops, so each branch resets the shader, shadow or
                // alignment that an earlier op may have left.
                fill.shader = null; fill.color = op.fill
                if (op.shadow) fill.setShadowLayer(48f, 0f, 16f, 0x290B6E6A) else fill.clearShadowLayer()
                rectF.set(op.x, op.y, op.x + op.w, op.y + op.h)
                canvas.drawRoundRect(rectF, op.r, op.r, fill)
                fill.clearShadowLayer()
            }
            is PosterPlan.Op.Band -> {
                // top-rounded gradient band
                fill.clearShadowLayer(); fill.color = op.from
                fill.shader = android.graphics.LinearGradient(op.x, 0f, op.x + op.w, 0f, op.from, op.to, android.graphics.Shader.TileMode.CLAMP)
                rectF.set(op.x, op.y, op.x + op.w, op.y + op.h)
                val path = android.graphics.Path().apply {
                    // The radii are x/y pairs for top-left, top-right, bottom-right and
                    // bottom-left, so only the top corners are rounded.
                    addRoundRect(rectF, floatArrayOf(op.r, op.r, op.r, op.r, 0f, 0f, 0f, 0f), android.graphics.Path.Direction.CW)
                }
                canvas.drawPath(path, fill)
                fill.shader = null
            }
            is PosterPlan.Op.Line -> {
                stroke.color = op.color
                canvas.drawLine(op.x1, op.y1, op.x2, op.y2, stroke)
            }
            is PosterPlan.Op.Text -> {
                tp.color = op.color; tp.textSize = op.size
                tp.typeface = if (op.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                tp.textAlign = if (op.right) Paint.Align.RIGHT else Paint.Align.LEFT
                canvas.drawText(op.text, op.x, op.y, tp)
            }
            is PosterPlan.Op.Logo ->
                // the real asset, placed at the slot
                logoBmp?.let {
                    rectF.set(op.x, op.y, op.x + op.size, op.y + op.size)
                    canvas.drawBitmap(it, null, rectF, logoPaint)
                }
            is PosterPlan.Op.Stamp -> {
                // save/restore limits the rotation to this one stamp; later ops draw unrotated.
                canvas.save()
                canvas.rotate(op.angle, op.x, op.y)
                // With no decoded avatar, the sentinel falls to the text branch, which prints
                // "pv_agent" rather than the sentinel string.
                if (op.text == STAMP_LOGO && logoBmp != null) {
                    // Logo watermark: the avatar at low alpha.
                    val fade = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { alpha = 38 }
                    val half = 36f
                    rectF.set(op.x - half, op.y - half, op.x + half, op.y + half)
                    canvas.drawBitmap(logoBmp, null, rectF, fade)
                } else {
                    tp.color = if (op.text == "pv_agent") 0x241C1C1C else op.color
                    tp.textSize = op.size; tp.typeface = Typeface.DEFAULT_BOLD; tp.textAlign = Paint.Align.CENTER
                    // Ascent is negative and descent positive, so this centres the glyphs
                    // vertically on op.y. For example, ascent -30 and descent 8 put the baseline
                    // at op.y + 11.
                    canvas.drawText(if (op.text == STAMP_LOGO) "pv_agent" else op.text, op.x, op.y - (tp.ascent() + tp.descent()) / 2f, tp)
                }
                canvas.restore()
            }
        }
        // Recycled only after every op has drawn; out keeps no reference to it.
        logoBmp?.recycle()
        return out
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect.
     */
    fun png(bitmap: Bitmap): ByteArray =
        java.io.ByteArrayOutputStream().use { buf ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, buf)
            buf.toByteArray()
        }

    /** Sentinel for the LOGO watermark form. The renderer stamps the avatar bitmap where it
     *  sees this. */
    private const val STAMP_LOGO = "__pv_agent_logo__"
}
