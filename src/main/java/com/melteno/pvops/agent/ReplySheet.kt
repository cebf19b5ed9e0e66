/*
 * Shows one reply card (a household's fields, a table, or plain text) in a bottom sheet with three
 * views: an enlarged readable view, a generated picture, and a share view that offers either the
 * text or the picture. show builds a new Panel, and Panel.open assembles the sheet once. After
 * that, select rebuilds only the scrolling content and the action row each time the view changes.
 * The picture is drawn on a worker thread, and its bitmap, preview and PNG bytes are kept on the
 * Panel, so every view that needs them reuses one result. Results return through a main-thread
 * Handler and are dropped once the sheet is dismissed. saveReplyPicture lets callers outside the
 * sheet store a reply picture through the same writePicture path.
 */
package com.melteno.pvops.agent

import android.content.ContentValues
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Bottom sheet that shows a reply card bigger, as a picture, or ready to
 * copy and share.
 */
object ReplySheet {

    /**
     * Length threshold used by failed(): text longer than this, for example 100,001 characters,
     * gets the advice to use a computer instead of a plain failure message.
     */
    private const val BIG_TEXT = 100_000
    private const val MATCH = -1
    /**
     * Largest side, in pixels, of the bitmap shown on screen. Larger pictures are scaled down by
     * small() for display, while the saved or shared PNG keeps its full size.
     */
    private const val PREVIEW_SIDE = 4096
    /**
     * The share view renders at most this many characters. Copy and share still take the whole of
     * shareText.
     */
    private const val SHARE_CHARS = 4000
    /**
     * TABLE_CELLS and TABLE_ROWS together decide how many table rows showTable renders; the
     * arithmetic is worked through there.
     */
    private const val TABLE_CELLS = 1200
    private const val TABLE_ROWS = 100
    private const val WRAP = -2

    /** What the sheet shows. */
    sealed class Card {
        /** A single household's fields. */
        data class One(val house: ReplyGrid.House) : Card()
        /** A whole table. */
        data class Sheet(val table: ReplyGrid.Table) : Card()
        /**
         * Plain words that belong to no table.
         *
         * [extra]: an optional label and action shown as one more button on
         * the share tab; tapping it closes the sheet first.
         *
         * [question]: the question this reply answers, drawn on its picture.
         */
        data class Words(
            val title: String,
            val text: String,
            val extra: Pair<String, () -> Unit>? = null,
            val question: String = "",
        ) : Card()
    }

    /**
     * Builds a fresh Panel on every call, so each opening has its own tab, picture and flag state.
     * The tab argument is ignored for a Words card, which always opens on SHARE.
     */
    fun show(ctx: Context, card: Card, tab: Tab) {
        // A sheet that fails to open shows a toast instead of crashing.
        try {
            Panel(ctx, card).open(tab)
        } catch (_: Throwable) {
            // The toast itself is wrapped as well, so a failure while showing it is also swallowed
            // and show never throws.
            try {
                Toast.makeText(ctx, "这个页面没有打开，请再点一次", Toast.LENGTH_SHORT).show()
            } catch (_: Throwable) {}
        }
    }

    /**
     * Save a reply as a picture from outside the sheet.
     *
     * A blank [mark] is replaced by the current date and time, which also
     * names the file.
     */
    fun saveReplyPicture(ctx: Context, text: String, mark: String) {
        // The application context is used because the worker thread and the final toast can
        // outlive the screen that asked for the save.
        val app = ctx.applicationContext
        // The same stamp is drawn into the picture and passed to replyPictureName, so the image
        // and its file name carry the same minute.
        val stamp = mark.ifBlank { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date()) }
        Toast.makeText(app, "正在保存", Toast.LENGTH_SHORT).show()
        // Drawing, PNG encoding and writing all run on this plain thread. Any throwable along the
        // way turns result into null.
        Thread {
            val result = try {
                val plan = HouseholdPoster.textPlan(
                    "PV agent 的回复",
                    stamp,
                    text,
                    HouseholdPoster.boundWatermark(app),
                )
                val bitmap = HouseholdPoster.bitmap(plan, app)
                val png = HouseholdPoster.png(bitmap)
                // The bitmap is recycled as soon as the PNG bytes exist, because only the bytes
                // are written.
                bitmap.recycle()
                writePicture(app, PosterPlan.replyPictureName(stamp), png)
            } catch (_: Throwable) {
                null
            }
            // The result is posted back to the main looper for the toast. A null result becomes
            // the generic failure text.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(app, result ?: "没有保存成功", Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    /**
     * Write [bytes] as a picture named [name].
     *
     * On Android 10+ it goes into Pictures through MediaStore (inserted as
     * pending, published once written); below that into the app's own
     * pictures directory. Returns the message to show, or null when nothing
     * was written.
     */
    private fun writePicture(app: Context, name: String, bytes: ByteArray): String? {
        // Android 10 and later store the picture through MediaStore, so it shows up in the shared
        // Pictures collection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = app.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/光伏运维助手",
                )
                // IS_PENDING set to 1 keeps the new entry hidden from other apps until the bytes
                // are written and the flag is cleared below.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            // A null uri means no row was created, so null is returned with nothing to clean up.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return null
            val wrote = try {
                // openOutputStream can return null. In that case use is skipped, the whole
                // expression is null and wrote is false. A stream error also gives false.
                resolver.openOutputStream(uri)?.use { it.write(bytes) } != null
            } catch (_: Throwable) {
                false
            }
            if (!wrote) {
                try {
                    // The half-made pending row is removed so that no empty entry is left behind.
                    // A failing delete is ignored, since null is returned either way.
                    resolver.delete(uri, null, null)
                } catch (_: Throwable) {}
                return null
            }
            // Clearing values first means the update sends only IS_PENDING 0, not the name, type
            // and path again.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            return "已保存到相册"
        }
        // Below Android 10 the file goes to the app's external pictures directory. If that
        // directory is unavailable (null), it falls back to internal files storage.
        val dir = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: app.filesDir
        dir.mkdirs()
        val file = java.io.File(dir, name)
        // writeBytes throws on I/O errors. Both callers catch that and treat it as a null result.
        file.writeBytes(bytes)
        return "已保存：${file.absolutePath}"
    }

    /**
     * The three views of the sheet. tabs() fixes their order in the bar, and a Words card only
     * ever uses SHARE.
     */
    enum class Tab { ZOOM, POSTER, SHARE }

    /* The sheet itself: a header, optional tabs, scrolling content and a row of action buttons. */
    private class Panel(private val ctx: Context, card: Card) {

        /**
         * One dialog per Panel. open() sets its content view exactly once.
         */
        private val dialog = BottomSheetDialog(ctx)
        /**
         * Carries all main-thread work: worker results, the note reset and each cell's copied-mark
         * timer. Dismissal clears its queue.
         */
        private val main = Handler(Looper.getMainLooper())

        /**
         * Exactly one of house, table and whole is non-null, matching the card's subtype. The rest
         * of the class branches on which one it is.
         */
        private val house = (card as? Card.One)?.house
        private val table = (card as? Card.Sheet)?.table
        private val whole = card as? Card.Words

        // The whole card as text: what copy and share work on.
        private val shareText: String = when (card) {
            is Card.One -> ReplyGrid.plain(card.house)
            is Card.Sheet -> ReplyGrid.tsv(card.table)
            is Card.Words -> card.text.trim()
        }

        /**
         * content, actions and note are built once and kept across tab switches. select only swaps
         * their children.
         */
        private val content = FrameLayout(ctx)
        private val actions = LinearLayout(ctx)
        private val note = TextView(ctx)
        /**
         * Filled by tabs() in ZOOM, POSTER, SHARE order. It stays empty for a Words card, so
         * select's highlight loop then does nothing.
         */
        private val tabCells = LinkedHashMap<Tab, LinearLayout>()

        /**
         * The view currently on screen. makePoster reads it to decide whether a finished picture
         * should trigger a redraw.
         */
        private var tab = Tab.ZOOM
        /**
         * Each show method sets this before select calls say(""), so the note always shows the
         * hint of the view just built.
         */
        private var hint = ""
        /**
         * Fixed when the sheet is created, so a text picture drawn or saved later still matches
         * the name posterName gives it.
         */
        private val replyStamp = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())

        // Puts the tab's hint back in the note line after a message.
        private val resetNote = Runnable {
            note.text = hint
            note.setTextColor(color(R.color.pv_muted))
        }

        // The card's picture, built off the main thread.
        private var posterBusy = false
        /**
         * poster is the full bitmap and posterBytes its PNG. preview is either the same object or
         * a scaled copy. All three are set together from one worker result.
         */
        private var poster: Bitmap? = null
        private var posterBytes: ByteArray? = null
        private var preview: Bitmap? = null
        /**
         * Zoom state of the picture, shared by the poster tab and the share tab's picture mode.
         * Zoomed, the picture is 2.2 times the content width.
         */
        private var posterBig = false
        /**
         * Guards savePoster so that a second tap cannot start another write while one is running.
         */
        private var saving = false
        /**
         * True after a failed draw. The picture views then offer a tap to retry instead of
         * starting a new draw on their own.
         */
        private var posterFailed = false

        // Whether the share tab shows the card as words or as its picture.
        private var shareAsPoster = false

        // Set when the sheet goes away, so late results are dropped.
        private var closed = false

        /**
         * Builds the sheet top to bottom: drag handle, header, the tab bar (except for a Words
         * card), the scrolling content, a divider and the footer. It then opens the dialog on the
         * chosen view.
         */
        fun open(first: Tab) {
            val sheet = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                background = GradientDrawable().apply {
                    val r = dp(18).toFloat()
                    // Radii come in pairs per corner (top-left, top-right, bottom-right,
                    // bottom-left), so only the top corners are rounded, matching a sheet that
                    // sits on the bottom edge.
                    cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
                    setColor(color(R.color.pv_surface))
                }
            }

            // Drag handle.
            sheet.addView(View(ctx).apply {
                background = round(color(R.color.pv_input_border), radius = 2)
            }, LinearLayout.LayoutParams(dp(36), dp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(8)
            })

            sheet.addView(head())

            // A card of plain words has only the share view, so no tabs.
            if (whole == null) {
                sheet.addView(tabs(), LinearLayout.LayoutParams(MATCH, WRAP).apply {
                    marginStart = dp(16)
                    marginEnd = dp(16)
                })
            }

            content.setPadding(dp(16), dp(12), dp(16), dp(12))
            // Height 0 with weight 1 lets the scroll area take whatever space is left between
            // header and footer, so the footer buttons stay visible.
            sheet.addView(
                NestedScrollView(ctx).apply { addView(content, ViewGroup.LayoutParams(MATCH, WRAP)) },
                LinearLayout.LayoutParams(MATCH, 0, 1f),
            )

            sheet.addView(View(ctx).apply { setBackgroundColor(color(R.color.pv_input_border)) },
                LinearLayout.LayoutParams(MATCH, 1))
            sheet.addView(foot())

            // The tabbed sheet opens at full height; a card of words only
            // takes as much as its text needs, up to the cap.
            val displayHeight = ctx.resources.displayMetrics.heightPixels
            // Example: a 2000 px tall screen caps a tabbed sheet at 1760 px and a words sheet at
            // 1800 px.
            val tallest = (displayHeight * if (whole != null) 0.90f else 0.88f).toInt()
            // A tabbed sheet is held at the cap so its height does not jump between views. A words
            // sheet wraps its text up to the same cap.
            if (whole == null) sheet.minimumHeight = tallest
            dialog.setContentView(sheet)

            (dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet))
                ?.backgroundTintList = ColorStateList.valueOf(color(R.color.pv_surface))
            // skipCollapsed together with STATE_EXPANDED opens the sheet straight at its full
            // height with no half-open stop. maxHeight keeps it at or below tallest.
            val behavior = dialog.behavior
            behavior.skipCollapsed = true
            behavior.maxHeight = tallest
            behavior.state = BottomSheetBehavior.STATE_EXPANDED

            // The content and its bitmaps do not outlive the sheet.
            dialog.setOnDismissListener {
                // closed is set so worker results posted later are ignored.
                // removeCallbacksAndMessages drops queued note resets, mark timers and results not
                // yet run; a post made after this point still runs but sees closed.
                closed = true
                main.removeCallbacksAndMessages(null)
                content.removeAllViews()
                // Dropping the references lets the bitmaps be collected. They are not recycled
                // here.
                poster = null
                preview = null
                posterBytes = null
            }

            // select runs before show, so the first frame already has content and buttons.
            select(if (whole != null) Tab.SHARE else first)
            dialog.show()
        }

        private fun dp(value: Int): Int = SoftUi.dp(ctx, value)

        private fun color(res: Int): Int = SoftUi.color(ctx, res)

        /**
         * Fixed colours for success and warning messages, each with a separate value for night
         * mode.
         */
        private fun okInk(): Int = if (SoftUi.night(ctx)) 0xFF4CD08A.toInt() else 0xFF0A8F4F.toInt()

        private fun warnInk(): Int = if (SoftUi.night(ctx)) 0xFFFF7B72.toInt() else 0xFFD93025.toInt()

        // The width children lay out against: the screen, capped at 640dp.
        private fun sheetWidth(): Int =
            minOf(ctx.resources.displayMetrics.widthPixels, dp(640))

        private fun round(
            fill: Int,
            radius: Int,
            stroke: Int? = null,
        ): GradientDrawable = GradientDrawable().apply {
            cornerRadius = dp(radius).toFloat()
            setColor(fill)
            // The stroke is never thinner than 1 px, even on screens with density below 1.
            if (stroke != null) setStroke(maxOf(1, dp(1)), stroke)
        }

        private fun label(text: String, size: Float, color: Int, bold: Boolean = false): TextView =
            TextView(ctx).apply {
                this.text = text
                textSize = size
                setTextColor(this@Panel.color(color))
                if (bold) typeface = Typeface.DEFAULT_BOLD
            }

        // Gives a view the theme's touch ripple and makes it clickable.
        private fun tappable(view: View) {
            val ripple = TypedValue()
            // If the theme does not resolve the attribute, no ripple is set, but the view still
            // becomes clickable and focusable below.
            if (ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground,
                    ripple, true)
            ) {
                view.foreground = ContextCompat.getDrawable(ctx, ripple.resourceId)
            }
            // Clips the ripple to the rounded outline of the view's background.
            view.clipToOutline = true
            view.isClickable = true
            view.isFocusable = true
        }

        /**
         * Centred placeholder used when there is nothing to show or the picture is still being
         * drawn.
         */
        private fun empty(message: String): TextView = label(message, 14f, R.color.pv_muted).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(48), 0, dp(48))
            layoutParams = FrameLayout.LayoutParams(MATCH, WRAP)
        }

        private fun say(message: String, good: Boolean = true) {
            // Cancelling the pending reset first means an earlier 4-second timer cannot cut the
            // new message short. An empty message restores the hint at once.
            main.removeCallbacks(resetNote)
            if (message.isEmpty()) {
                resetNote.run()
                return
            }
            note.text = message
            note.setTextColor(if (good) okInk() else warnInk())
            // Each message restarts the 4-second timer, after which resetNote shows the hint again
            // in the muted colour.
            main.postDelayed(resetNote, 4_000)
        }

        private fun head(): View {
            // Title fallback: household title, then words title, then "表格" for a table. A blank
            // result shows as "这一户".
            val title = house?.title ?: whole?.title ?: "表格"
            val parts = when {
                // For a household, the pair from PosterPlan.splitMark feeds the badge (first) and
                // the subtitle (second). A table has no badge and a row-and-column count as
                // subtitle. Words have neither.
                house != null -> PosterPlan.splitMark(house.mark)
                table != null -> "" to "${table.rows.size} 行 · ${table.headers.size} 列"
                else -> "" to ""
            }

            val name = label(title.ifBlank { "这一户" }, 20f, R.color.pv_text, bold = true).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                // Leaves room for the badge and the close button.
                maxWidth = sheetWidth() - dp(190)
            }
            val titleRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(name)
                if (parts.first.isNotEmpty()) {
                    addView(label(parts.first, 12f, R.color.pv_text, bold = true).apply {
                        background = round(color(R.color.pv_accent_soft), radius = 11)
                        setPadding(dp(9), dp(2), dp(9), dp(2))
                        maxLines = 1
                    }, LinearLayout.LayoutParams(
                        WRAP, WRAP,
                    ).apply { marginStart = dp(10) })
                }
            }
            val text = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(titleRow)
                if (parts.second.isNotEmpty()) {
                    addView(label(parts.second, 13f, R.color.pv_muted).apply {
                        setPadding(0, dp(2), 0, 0)
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    })
                }
            }
            return LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(8), dp(6), dp(10))
                // The text column takes weight 1, which pushes the close icon to the right edge.
                addView(text, LinearLayout.LayoutParams(0, WRAP, 1f))
                addView(ReplyActions.icon(ctx, R.drawable.ic_reply_close, "关闭") { dialog.dismiss() })
            }
        }

        private fun tabs(): View {
            val bar = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                background = round(color(R.color.pv_well), radius = 12)
                setPadding(dp(3), dp(3), dp(3), dp(3))
            }
            // The first tab reads "表格" for a table card and "资料" for a household.
            val labels = listOf(
                Triple(Tab.ZOOM, if (table != null) "表格" else "资料", R.drawable.ic_reply_list),
                Triple(Tab.POSTER, "海报", R.drawable.ic_reply_poster),
                Triple(Tab.SHARE, "分享", R.drawable.ic_reply_share),
            )
            labels.forEach { (key, text, icon) ->
                val cell = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    // The icon and the text are separate children, so the cell carries the label
                    // for screen readers.
                    contentDescription = text
                    addView(ImageView(ctx).apply { setImageResource(icon) },
                        LinearLayout.LayoutParams(dp(16), dp(16)).apply { marginEnd = dp(6) })
                    addView(label(text, 14f, R.color.pv_muted))
                    setOnClickListener { select(key) }
                    tappable(this)
                }
                // The child order, ImageView first and TextView second, is relied on by select's
                // casts.
                tabCells[key] = cell
                bar.addView(cell, LinearLayout.LayoutParams(0, dp(40), 1f))
            }
            return bar
        }

        private fun foot(): View {
            note.apply {
                textSize = 13f
                minHeight = dp(20)
                maxLines = 3
                ellipsize = TextUtils.TruncateAt.END
                setTextColor(color(R.color.pv_muted))
                // Confirmations are announced to screen readers too.
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
            // Only the orientation is set here. Each show method adds its own buttons through
            // button().
            actions.orientation = LinearLayout.HORIZONTAL
            return LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(10), dp(16), dp(14))
                addView(note)
                addView(actions, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(8) })
            }
        }

        // Adds an equal-width button to the action bar.
        private fun button(text: String, icon: Int, filled: Boolean, onClick: () -> Unit): LinearLayout {
            // The button adds itself to actions as a side effect. Call order therefore sets
            // left-to-right order, and the returned view is only needed for usable().
            val ink = if (filled) SoftUi.blockInk(ctx) else color(R.color.pv_text)
            return LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                background = if (filled) round(SoftUi.blockFill(ctx), radius = 12)
                    else round(color(R.color.pv_well), radius = 12, stroke = color(R.color.pv_input_border))
                contentDescription = text
                addView(ImageView(ctx).apply {
                    setImageResource(icon)
                    setColorFilter(ink)
                }, LinearLayout.LayoutParams(dp(18), dp(18)).apply { marginEnd = dp(6) })
                addView(label(text, 15f, R.color.pv_text, bold = true).apply { setTextColor(ink); maxLines = 1 })
                setOnClickListener { onClick() }
                tappable(this)
                // Zero width with weight 1 splits the row evenly among the buttons. Only buttons
                // after the first get an 8dp gap.
                actions.addView(this, LinearLayout.LayoutParams(0, dp(44), 1f).apply {
                    if (actions.childCount > 0) marginStart = dp(8)
                })
            }
        }

        private fun usable(button: View, on: Boolean) {
            // A disabled button no longer fires its click listener, and the half alpha shows that
            // state.
            button.isEnabled = on
            button.alpha = if (on) 1f else 0.5f
        }

        private fun select(next: Tab) {
            // Central rebuild, called for tab taps and to refresh the current view after a state
            // change (picture ready, zoom toggled, words/picture switch). Everything in content
            // and actions is discarded.
            tab = next
            tabCells.forEach { (key, cell) ->
                val active = key == next
                cell.isSelected = active
                cell.background = if (active) round(color(R.color.pv_surface), radius = 9,
                    stroke = color(R.color.pv_input_border)) else null
                val ink = color(if (active) R.color.pv_text else R.color.pv_muted)
                (cell.getChildAt(0) as ImageView).setColorFilter(ink)
                (cell.getChildAt(1) as TextView).apply {
                    setTextColor(ink)
                    typeface = if (active) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                }
            }
            // Both areas are cleared before building, so each show method starts from an empty
            // content area and an empty action row.
            content.removeAllViews()
            actions.removeAllViews()
            when (next) {
                // ZOOM shows the table when there is one, otherwise the household fields. A Words
                // card never lands here, because open forces SHARE.
                Tab.ZOOM -> if (table != null) showTable(table) else showFields()
                Tab.POSTER -> showPoster()
                Tab.SHARE -> showShare()
            }
            // Back to the new tab's hint.
            say("")
        }

        // Failure message; very long text gets advice to use a computer instead.
        private fun failed(what: String): String =
            if (shareText.length > BIG_TEXT)
                "内容太多，手机上一次${what}不了，请在电脑上${what}"
            else "没有${what}成功"

        private fun copyAll(done: String) {
            // ReplyActions.copy reports success as a Boolean. On failure the message comes from
            // failed, which switches wording above BIG_TEXT characters.
            if (ReplyActions.copy(ctx, shareText)) say(done) else say(failed("复制"), false)
        }

        // ── Household fields, one tappable cell each ────────────────────

        private fun showFields() {
            // Fields whose k or v is blank are dropped before layout.
            val fields = house?.fields.orEmpty().filter { it.k.isNotBlank() && it.v.isNotBlank() }
            // A hint is shown only when there is something to tap.
            hint = if (fields.isEmpty()) "" else "点某一项，只复制那一项"

            if (fields.isEmpty()) {
                content.addView(empty("这一户没有可以看的资料"))
            } else {
                // A throwaway label provides a Paint with the same size and weight as a value
                // cell. It is used only to measure text.
                val paint = label("", 17f, R.color.pv_text, bold = true).paint
                // Content width minus the 16dp side padding, minus the 8dp gap, halved, minus a
                // cell's 12dp side padding. Example at density 1 with a 400dp screen:
                // (400-32-8)/2-24 = 156 px.
                val half = (sheetWidth() - dp(16) * 2 - dp(8)) / 2f - dp(12) * 2

                // Fields whose value is too wide for half a row get a row of their own.
                val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
                // The predicate is true when a value, measured in the value's own paint, is wider
                // than half.
                val grid = ReplyGrid.rows(fields) { paint.measureText(it.v) > half }
                grid.forEachIndexed { i, row ->
                    val line = LinearLayout(ctx).apply {
                        orientation = LinearLayout.HORIZONTAL
                        // Turning off baseline alignment, together with each cell's MATCH height,
                        // lets cells in one row stretch to the tallest instead of shifting
                        // vertically.
                        isBaselineAligned = false
                    }
                    row.forEachIndexed { column, field ->
                        line.addView(cell(field), LinearLayout.LayoutParams(
                            0, MATCH, 1f,
                        ).apply { if (column > 0) marginStart = dp(8) })
                    }
                    body.addView(line, LinearLayout.LayoutParams(MATCH, WRAP).apply {
                        if (i > 0) topMargin = dp(8)
                    })
                }
                content.addView(body, FrameLayout.LayoutParams(MATCH, WRAP))
            }

            // The copy-all button stays in the row but is disabled when no fields survive the
            // filter.
            usable(button("复制全部", R.drawable.ic_reply_copy, true) { copyAll("全部资料已复制") },
                fields.isNotEmpty())
        }

        private fun cell(field: ReplyGrid.Field): View {
            // INVISIBLE rather than GONE keeps the mark's space, so the head row does not reflow
            // when it appears.
            val mark = label("已复制", 12f, R.color.pv_muted).apply { setTextColor(okInk()); visibility =
                View.INVISIBLE }
            val hideMark = Runnable { mark.visibility = View.INVISIBLE }

            val head = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(label(field.k, 12f, R.color.pv_muted),
                    LinearLayout.LayoutParams(0, WRAP, 1f))
                addView(mark)
            }
            val value = label(field.v, 17f, R.color.pv_text, bold = true).apply {
                setPadding(0, dp(2), 0, 0)
                setLineSpacing(0f, 1.15f)
            }
            return LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                background = round(color(R.color.pv_well), radius = 12)
                setPadding(dp(12), dp(10), dp(12), dp(11))
                contentDescription = "复制${field.k}：${field.v}"
                addView(head)
                addView(value)
                setOnClickListener {
                    // Only the field's v is copied. Its k appears only in the confirmation
                    // message.
                    if (ReplyActions.copy(ctx, field.v)) {
                        // Each tap cancels this cell's pending hide, so the mark stays visible for
                        // 1.6 seconds after the last tap.
                        main.removeCallbacks(hideMark)
                        mark.visibility = View.VISIBLE
                        main.postDelayed(hideMark, 1_600)
                        say("已复制${field.k}")
                    } else {
                        say("没有复制成功", false)
                    }
                }
                tappable(this)
            }
        }

        // ── Table, scrolled sideways ────────────────────────────────────

        private fun showTable(sheet: ReplyGrid.Table) {
            // Shows at most about TABLE_CELLS cells, between 10 and TABLE_ROWS rows.
            val rows = (TABLE_CELLS / maxOf(1, sheet.headers.size))
                .coerceIn(10, TABLE_ROWS)
            // Examples: 5 columns give 1200/5 = 240, capped to 100 rows. 200 columns give 6,
            // raised to 10. No columns count as 1, giving 100.
            val shown = sheet.rows.take(rows)
            // The hint says when rows were cut, because copying still takes the full table via
            // shareText.
            hint = if (sheet.rows.size > shown.size)
                "一共 ${sheet.rows.size} 行，这里是前 ${shown.size} 行；复制的是整张表"
            else "${sheet.rows.size} 行 · ${sheet.headers.size} 列，左右滑着看"

            // A table with no headers gets a placeholder, and its copy button is disabled below.
            if (sheet.headers.isEmpty()) {
                content.addView(empty("这张表还没有内容"))
            } else {
                // Each column is as wide as its widest cell, within limits.
                val head = label("", 13f, R.color.pv_muted, bold = true).paint
                val body = label("", 14f, R.color.pv_text).paint
                val pad = dp(12)
                // Only the rows actually shown are measured. A cell is measured after oneLine,
                // then padded on both sides and clamped to 56 to 240dp.
                var widths = sheet.headers.indices.map { col ->
                    var want = head.measureText(PosterPlan.oneLine(sheet.headers[col]))
                    shown.forEach { row ->
                        want = maxOf(want, body.measureText(PosterPlan.oneLine(row.getOrNull(col))))
                    }
                    (kotlin.math.ceil(want).toInt() + pad * 2).coerceIn(dp(56), dp(240))
                }
                // A narrow table is stretched to the sheet's width.
                val screen = sheetWidth() - dp(16) * 2
                // Example: content width 1000 px and column widths summing to 700 leave 300 spare,
                // so 3 columns each gain 100. Integer division can leave a few pixels unused.
                val spare = screen - widths.sum()
                if (spare > 0) widths = widths.map { it + spare / widths.size }
                val grid = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    background = round(color(R.color.pv_surface), radius = 12,
                        stroke = color(R.color.pv_input_border))
                    // Clips the header's background and the row lines to the rounded border.
                    clipToOutline = true
                    addView(line(widths, pad, sheet.headers, head = true))
                    shown.forEach { row ->
                        addView(View(ctx).apply { setBackgroundColor(color(R.color.pv_input_border)) }, LinearLayout.LayoutParams(
                            MATCH, 1,
                        ))
                        // Each row is read by header index, so a short row gets blanks and cells
                        // beyond the header count are not shown.
                        addView(line(widths, pad, sheet.headers.indices.map { row.getOrNull(it) ?: "" },
                            false))
                    }
                }
                // The grid wraps its width inside a sideways scroller, so a wide table scrolls
                // horizontally within the vertical NestedScrollView.
                content.addView(HorizontalScrollView(ctx).apply { addView(grid, FrameLayout.LayoutParams(WRAP, WRAP)) },
                    FrameLayout.LayoutParams(MATCH, WRAP))
            }

            usable(button("复制整张表", R.drawable.ic_reply_copy, true) {
                copyAll("整张表已复制，贴进 Excel、WPS 就是一张表")
            }, sheet.headers.isNotEmpty())
        }

        /**
         * widths is indexed by column position. Both call sites pass exactly one cell per header,
         * which keeps the indices in range.
         */
        private fun line(widths: List<Int>, padding: Int, cells: List<String>, head: Boolean): LinearLayout =
            LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                isBaselineAligned = false
                if (head) setBackgroundColor(color(R.color.pv_well))
                cells.forEachIndexed { col, value ->
                    addView(label(PosterPlan.oneLine(value), if (head) 13f else 14f,
                        if (head) R.color.pv_muted else R.color.pv_text, bold = head).apply {
                        setPadding(padding, dp(10), padding, dp(10))
                        minHeight = dp(44)
                        gravity = Gravity.CENTER_VERTICAL
                        // Header cells stay on one line. Body cells wrap to at most three lines
                        // before ending in an ellipsis.
                        maxLines = if (head) 1 else 3
                        ellipsize = TextUtils.TruncateAt.END
                    }, LinearLayout.LayoutParams(widths[col], MATCH))
                }
            }

        // ── Poster: the card as a picture ───────────────────────────────

        private fun showPoster() {
            // Both buttons are created before checking whether the picture is ready, so the action
            // row is present while drawing and is disabled below.
            val shareBtn = button("分享图片", R.drawable.ic_reply_share, filled = false) { sharePoster() }
            val saveBtn = button("保存图片", R.drawable.ic_reply_save, filled = true) { savePoster() }

            // Copying the fields into locals lets the null check smart-cast them.
            val full = poster
            val shown = preview
            if (shown != null && full != null) {
                // The hint reports the full picture's size, even when the preview on screen was
                // scaled down.
                hint = "${full.width} × ${full.height} 像素，点图${if (posterBig) "缩小" else "放大"}"
                val width = sheetWidth() - dp(16) * 2
                val view = ImageView(ctx).apply {
                    setImageBitmap(shown)
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    contentDescription = "海报，点一下" + (if (posterBig) "缩小" else "放大")
                    // Rounded corners on the picture itself.
                    outlineProvider = object : ViewOutlineProvider() {
                        override fun getOutline(v: View, out: Outline) {
                            out.setRoundRect(0, 0, v.width, v.height, dp(12).toFloat())
                        }
                    }
                    clipToOutline = true
                    // Tapping flips the zoom and rebuilds the whole tab, which re-reads posterBig
                    // for the width and the hint.
                    setOnClickListener { posterBig = !posterBig; select(Tab.POSTER) }
                }
                // Example: a content width of 1000 px becomes 2200 px when zoomed. The height
                // follows from adjustViewBounds, and the scroller lets the user pan sideways.
                val home = FrameLayout(ctx).apply {
                    addView(view,
                        FrameLayout.LayoutParams(if (posterBig) (width * 2.2f).toInt() else width, WRAP))
                }
                content.addView(HorizontalScrollView(ctx).apply {
                    isHorizontalScrollBarEnabled = false
                    addView(home, FrameLayout.LayoutParams(WRAP, WRAP))
                }, FrameLayout.LayoutParams(MATCH, WRAP))
            } else {
                usable(shareBtn, false)
                usable(saveBtn, false)
                hint = ""
                // After a failure nothing is drawn until the retry tap clears posterFailed. That
                // tap rebuilds the tab, which reaches makePoster again.
                if (posterFailed) {
                    content.addView(empty("海报没有生成，点这里再试一次").apply {
                        setOnClickListener { posterFailed = false; select(Tab.POSTER) }
                    })
                } else {
                    content.addView(empty("正在生成海报"))
                    // Runs each time this branch is built. posterBusy keeps it to a single worker.
                    makePoster()
                }
            }
        }

        /**
         * Runs on the worker thread inside makePoster. A table takes precedence, then a household;
         * otherwise the text is drawn with the fixed replyStamp and the card's question.
         */
        private fun drawPlan(): PosterPlan.Plan {
            val mark = HouseholdPoster.boundWatermark(ctx)
            return when {
                table != null -> HouseholdPoster.tablePlan("表格", table.headers, table.rows, mark)
                // Each field becomes a PosterPlan.Field whose third argument is
                // ReplyGrid.alwaysWhole of its k.
                house != null -> HouseholdPoster.housePlan(house.title, house.mark,
                    house.fields.map { PosterPlan.Field(it.k, it.v, ReplyGrid.alwaysWhole(it.k)) },
                    watermark = mark)
                else -> HouseholdPoster.textPlan("PV agent 的回复", replyStamp, shareText, mark,
                    whole?.question.orEmpty())
            }
        }

        // Draws the picture once in the background; a failure is remembered
        // so the tab can offer a retry.
        private fun makePoster() {
            // Rebuilding the tab while a draw is running must not start a second one.
            if (posterBusy) return
            posterBusy = true
            Thread {
                val made = try {
                    // The full bitmap, its preview and its PNG are made together, so the three
                    // fields always describe the same picture.
                    HouseholdPoster.bitmap(drawPlan(), ctx).let { full ->
                        Triple(full, small(full), HouseholdPoster.png(full))
                    }
                } catch (_: Throwable) {
                    null
                }
                main.post {
                    // posterBusy is cleared before the closed check, so the flag never stays set.
                    posterBusy = false
                    if (closed) return@post
                    poster = made?.first
                    preview = made?.second
                    posterBytes = made?.third
                    // A failed draw leaves all three fields null and sets posterFailed, which the
                    // next rebuild turns into a retry offer.
                    posterFailed = made == null
                    // The view is redrawn only if the user is still looking at something that
                    // shows the picture. Otherwise the next visit finds it ready.
                    if (tab == Tab.POSTER ||
                        (tab == Tab.SHARE && shareAsPoster)) select(tab)
                }
            }.start()
        }

        // A scaled-down copy for display when the picture is too large.
        private fun small(full: Bitmap): Bitmap {
            // Example: an 8192 by 2048 picture gives by = min(0.5, 2.0) = 0.5, so the preview is
            // 4096 by 1024. Anything within 4096 on both sides is returned as is.
            if (full.width <= PREVIEW_SIDE && full.height <= PREVIEW_SIDE) return full
            val by = minOf(PREVIEW_SIDE.toFloat() / full.width, PREVIEW_SIDE.toFloat() / full.height)
            return Bitmap.createScaledBitmap(full,
                maxOf(1, (full.width * by).toInt()), maxOf(1, (full.height * by).toInt()), true)
        }

        /**
         * A text card reuses the replyStamp name. Households and tables are named from their title
         * (or "表格") and today's date.
         */
        private fun posterName(): String = if (whole != null) {
            PosterPlan.replyPictureName(replyStamp)
        } else {
            val title = house?.title ?: "表格"
            PosterPlan.fileName(title, HouseholdPoster.today())
        }

        private fun sharePoster() {
            // Without bytes there is nothing to share. The buttons are disabled in that state
            // anyway.
            val bytes = posterBytes ?: return
            val note = WeChatShare.openShareSheet(ctx, posterName(), bytes)
            // openShareSheet returns a message. The plain choose-an-app prompt counts as normal
            // and is not shown; anything else appears as a warning.
            if (note != "请选择分享到的应用") say(note, false)
        }

        private fun savePoster() {
            val bytes = posterBytes ?: return
            // One save at a time. saving is cleared on the main thread when the write ends, even
            // if the sheet has closed.
            if (saving) return
            saving = true
            val name = posterName()
            // The application context is passed to the thread so the write does not depend on the
            // sheet's context.
            val app = ctx.applicationContext
            say("正在保存")
            Thread {
                val result = try {
                    writePicture(app, name, bytes)
                } catch (_: Throwable) {
                    null
                }
                main.post {
                    saving = false
                    // After dismissal the result is dropped, though the file may already be
                    // written.
                    if (closed) return@post
                    if (result != null) say(result) else say("没有保存成功", false)
                }
            }.start()
        }

        // ── Share: the card as words or as its picture ──────────────────

        private fun shareSwitch(): View {
            // Builds one half of the words/picture switch. on marks the half that is active now.
            fun cell(text: String, on: Boolean, asPoster: Boolean): LinearLayout {
                val ink = color(if (on) R.color.pv_text else R.color.pv_muted)
                return LinearLayout(ctx).apply {
                    gravity = Gravity.CENTER
                    contentDescription = text
                    if (on) background = round(color(R.color.pv_surface), radius = 9,
                        stroke = color(R.color.pv_input_border))
                    addView(label(text, 14f, R.color.pv_text, bold = on).apply { setTextColor(ink) })
                    setOnClickListener {
                        // Tapping the side that is already active does nothing. Otherwise the mode
                        // flips and the share tab is rebuilt.
                        if (shareAsPoster == asPoster) return@setOnClickListener
                        shareAsPoster = asPoster
                        select(Tab.SHARE)
                    }
                }
            }

            val bar = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                background = round(color(R.color.pv_well), radius = 12)
                setPadding(dp(3), dp(3), dp(3), dp(3))
            }
            val words = cell("文字", !shareAsPoster, false)
            val picture = cell("画报", shareAsPoster, true)
            tappable(words)
            tappable(picture)
            bar.addView(words, LinearLayout.LayoutParams(0, dp(36), 1f))
            bar.addView(picture, LinearLayout.LayoutParams(0, dp(36), 1f))
            return bar
        }

        /**
         * In picture mode the whole view is handed to showSharePoster, which builds its own
         * buttons.
         */
        private fun showShare() {
            if (shareAsPoster) {
                showSharePoster()
                return
            }
            hint = if (table != null) "贴进 Excel、WPS 就是一张表"
                else "${shareText.codePointCount(0, shareText.length)} 个字"
            // Only the start of very long text is shown; copy and share take all of it.
            val shown = if (shareText.length > SHARE_CHARS)
                shareText.take(SHARE_CHARS) + "\n……（下面还有，复制和分享的是全部）"
            else shareText

            val body = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(shareSwitch())
                addView(label(if (whole != null) "要发出去的文字" else "要发出去的文字，也可以切到画报",
                    12f, R.color.pv_muted), LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(10) })
                addView(label(shown, 14f, R.color.pv_text).apply {
                    background = round(color(R.color.pv_well), radius = 12)
                    setPadding(dp(14), dp(12), dp(14), dp(12))
                    setLineSpacing(0f, 1.3f)
                    setTextIsSelectable(true)
                }, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(8) })
            }
            content.addView(body, FrameLayout.LayoutParams(MATCH, WRAP))

            // The card's extra action comes first in the row. It closes the sheet before running
            // its action.
            whole?.extra?.let { (text, run) ->
                button(text, R.drawable.ic_reply_share, false) {
                    dialog.dismiss()
                    run()
                }
            }
            val copyBtn = button("复制文字", R.drawable.ic_reply_copy, false) {
                copyAll("文字已复制，可以直接粘贴")
            }
            val sendBtn = button("系统分享", R.drawable.ic_reply_share, true) {
                if (!ReplyActions.share(ctx, shareText)) say(failed("分享"), false)
            }
            // Both text buttons are disabled when the trimmed text is empty.
            usable(copyBtn, shareText.isNotEmpty())
            usable(sendBtn, shareText.isNotEmpty())
        }

        /**
         * Same picture display as showPoster, placed under the words/picture switch, with the zoom
         * state shared between the two.
         */
        private fun showSharePoster() {
            val shareBtn = button("系统分享", R.drawable.ic_reply_share, filled = false) { sharePoster() }
            val saveBtn = button("保存相册", R.drawable.ic_reply_save, filled = true) { savePoster() }

            val body = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(shareSwitch())
            }

            val full = poster
            val shown = preview
            if (shown != null && full != null) {
                hint = "${full.width} × ${full.height} 像素，点图${if (posterBig) "缩小" else "放大"}"
                val width = sheetWidth() - dp(16) * 2
                val view = ImageView(ctx).apply {
                    setImageBitmap(shown)
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    contentDescription = "画报，点一下" + (if (posterBig) "缩小" else "放大")
                    outlineProvider = object : ViewOutlineProvider() {
                        override fun getOutline(v: View, out: Outline) {
                            out.setRoundRect(0, 0, v.width, v.height, dp(12).toFloat())
                        }
                    }
                    clipToOutline = true
                    // Toggling rebuilds the share tab. shareAsPoster is unchanged, so it comes
                    // back in picture mode.
                    setOnClickListener { posterBig = !posterBig; select(Tab.SHARE) }
                }
                val home = FrameLayout(ctx).apply {
                    addView(view,
                        FrameLayout.LayoutParams(if (posterBig) (width * 2.2f).toInt() else width, WRAP))
                }
                body.addView(HorizontalScrollView(ctx).apply {
                    isHorizontalScrollBarEnabled = false
                    addView(home, FrameLayout.LayoutParams(WRAP, WRAP))
                }, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(12) })
                content.addView(body, FrameLayout.LayoutParams(MATCH, WRAP))
                // Returning here keeps both buttons enabled once the picture exists.
                return
            }

            usable(shareBtn, false)
            usable(saveBtn, false)
            hint = ""
            val waiting = if (posterFailed) {
                empty("画报没有生成，点这里再试一次").apply {
                    setOnClickListener { posterFailed = false; select(Tab.SHARE) }
                }
            } else {
                // Starting the draw here lets makePoster's result redraw this tab, because
                // shareAsPoster is true.
                empty("正在绘制画报").also { makePoster() }
            }
            body.addView(waiting, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(12) })
            content.addView(body, FrameLayout.LayoutParams(MATCH, WRAP))
        }
    }
}
