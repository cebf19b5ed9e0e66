/*
 * Builds the app's Android views in code: it converts dp to pixels, picks theme-aware colors, and
 * provides factory functions that return configured TextViews, LinearLayouts, EditTexts and
 * drawables. Most builders size through dp and color through color, so both resolve against the
 * passed Context's resources and current configuration. Several builders compose others:
 * autoSwitchPanel stacks switchRow rows (each laid out by edgeSwitchRow) inside edgeGroup with
 * edgeDivider between them, and edgeActionRow hands off to filledCta, which picks its drawable via
 * ctaBackground. Chips come in two layouts: wrapChips plus addWrapChip flows chips onto new rows
 * by measured width, while oneLineChips plus addOneLineChip splits one fixed-height row by weight.
 * Grid keeps row-filling state that clear, addCell, balance and addFullRow all read and reset.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager

import org.json.JSONObject

/**
 * SoftUi — 全局 UI 工厂.
 *
 * 玻璃材质细节在 [IosGlass]。
 */
object SoftUi {

  /**
   * Converts a dp count to pixels with the context's display metrics; toInt truncates, so 6dp at
   * density 2.75 is 16.5 and becomes 16.
   */
  fun dp(ctx: Context, v: Int): Int =
    TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics
    ).toInt()

  /**
   * Tints the thumb and the state-dependent track of a switch; any CompoundButton that is neither
   * SwitchCompat nor Switch is left untouched.
   */
  fun greenSwitch(toggle: CompoundButton) {
    val thumbOn = ColorStateList.valueOf(0xFFFFFFFF.toInt())
    // A ColorStateList uses the first state set that matches; the checked set takes the first
    // color, and the empty set matches every other state, so it must stay last.
    val trackMax = ColorStateList(
      arrayOf(
        intArrayOf(android.R.attr.state_checked),
        intArrayOf()
      ),
      intArrayOf(0xFF07C160.toInt(), 0xFFE5E5EA.toInt())
    )
    // SwitchCompat does not extend the framework Switch, so each needs its own branch to reach its
    // thumb and track tint setters.
    when (toggle) {
      is SwitchCompat -> { toggle.thumbTintList = thumbOn; toggle.trackTintList = trackMax }
      is Switch -> { toggle.thumbTintList = thumbOn; toggle.trackTintList = trackMax }
      else -> {}
    }
  }

  // 当前是否夜间模式
  fun night(ctx: Context): Boolean =
    (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
      Configuration.UI_MODE_NIGHT_YES
  // Block 主填色（按主题）
  fun blockFill(ctx: Context): Int =
    if (night(ctx)) 0xFF3A3A3A.toInt() else color(ctx, R.color.pv_primary)
  // 填色块前景字色（按主题）
  fun blockInk(ctx: Context): Int =
    color(ctx, if (night(ctx)) R.color.pv_text else R.color.pv_cta_on)

  // 平台 / tab 角标：方块缩写而非圆头像。
  fun formatMark(ctx: Context, name: String): TextView {
    val tv = TextView(ctx)
    // Label text and fill color both come from FileFace for the same name, keeping text and tag
    // color paired for one input.
    tv.text = FileFace.label(name)
    tv.gravity = Gravity.CENTER
    tv.setTextColor(Color.WHITE)
    tv.textSize = 11f
    tv.setTypeface(tv.typeface, android.graphics.Typeface.BOLD)
    // A 6dp rounded rectangle gives the square-cornered tag look instead of a circular avatar.
    val bg = GradientDrawable().apply {
      cornerRadius = dp(ctx, 6).toFloat()
      setColor(FileFace.argb(name))
    }
    tv.background = bg
    tv.setPadding(dp(ctx, 6), dp(ctx, 4), dp(ctx, 6), dp(ctx, 4))
    // Minimum size keeps a one- or two-character label from shrinking the tag below 40 by 28 dp.
    tv.minWidth = dp(ctx, 40)
    tv.minHeight = dp(ctx, 28)
    // The end margin of 10dp spaces the tag from the next view in a horizontal LinearLayout
    // parent.
    tv.layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { setMarginEnd(dp(ctx, 10)) }
    return tv
  }

  /**
   * Resolves through ContextCompat, so the value follows the context's theme and night-mode
   * resource qualifiers; the helpers below are fixed resource picks on top of it.
   */
  fun color(ctx: Context, id: Int): Int = ContextCompat.getColor(ctx, id)
  fun pageColor(ctx: Context): Int = color(ctx, R.color.pv_bg)
  /**
   * applyLoginChip uses this for online == true, loginOff for false, and pv_muted (not loginWait)
   * for null.
   */
  fun loginOk(ctx: Context): Int = color(ctx, R.color.pv_success)
  fun loginOff(ctx: Context): Int = color(ctx, R.color.pv_danger)
  fun loginWait(ctx: Context): Int = color(ctx, R.color.pv_warning)

  /**
   * Only the PRIMARY role maps to the primary color; every other role returned by tone.role()
   * falls back to the text color.
   */
  fun toneAccent(ctx: Context, tone: HierarchyTone): Int =
    color(ctx, if (tone.role() == HierarchyTone.PRIMARY) R.color.pv_primary else R.color.pv_text)

  /**
   * Same role test as toneAccent, choosing the selected fill for PRIMARY and the regular glass
   * fill otherwise.
   */
  fun toneWash(ctx: Context, tone: HierarchyTone): Int =
    color(ctx, if (tone.role() == HierarchyTone.PRIMARY) R.color.ios_selected_fill else R.color.ios_glass_regular)

  /** 圆角底色 + 细描边。 */
  fun glassDrawable(
    ctx: Context, wash: Int, radiusDp: Int = 4,
    strokeRes: Int = R.color.pv_hairline,
  ): GradientDrawable = GradientDrawable().apply {
    // Rectangle with a 1dp stroke in strokeRes; radiusDp defaults to 4 and is converted through dp
    // like every other size here.
    shape = GradientDrawable.RECTANGLE
    cornerRadius = dp(ctx, radiusDp).toFloat()
    setColor(wash)
    setStroke(dp(ctx, 1), color(ctx, strokeRes))
  }

  /**
   * Oval background for an icon well, tinted from the accent color.
   */
  fun glassWell(ctx: Context, accent: Int): GradientDrawable = GradientDrawable().apply {
    shape = GradientDrawable.OVAL
    // Keeps the accent's RGB bits and replaces its alpha with 0x22; for example 0xFF3366CC becomes
    // 0x223366CC, a faint wash of the same hue.
    setColor((accent and 0x00FFFFFF) or 0x22000000)
  }

  /**
   * Material choice and icon handling are delegated to IosGlass.apply with the tone's material.
   */
  fun applyTone(view: View, icon: TextView?, tone: HierarchyTone) =
    IosGlass.apply(view, tone.material(), icon)

  fun applyLoginChip(tv: TextView, online: Boolean?, accountTail: String = "", accountNick: String = "") {
    val ctx = tv.context
    // The platform name is read from the view's tag; a missing or blank tag falls back to the
    // literal placeholder, so callers must set the tag before calling to get a real name.
    val plat = tv.tag?.toString().orEmpty().ifBlank { "平台" }
    tv.text = LoginStatusCopy.chipLine(plat, online, accountTail, accountNick)
    // Three-way status: true and false get the success and danger colors, null (status unknown)
    // gets the muted color.
    tv.setTextColor(when (online) {
      true -> loginOk(ctx)
      false -> loginOff(ctx)
      null -> color(ctx, R.color.pv_muted)
    })
    tv.setTypeface(tv.typeface, android.graphics.Typeface.BOLD)
    // A 0.95 line-spacing multiplier tightens the chip's lines slightly below normal height.
    tv.setLineSpacing(0f, 0.95f)
  }

  /** Page 页 bg: 透明。 */
  fun applyPage(view: View) = view.setBackgroundColor(Color.TRANSPARENT)

  /** 全页不透明实底。 */
  fun applyWhitePage(view: View) {
    // Unlike applyPage, which clears the background, this paints an opaque surface color.
    val ctx = view.context
    view.setBackgroundColor(color(ctx, R.color.pv_surface))
  }

  /**
   * The bottom margin is set only for positive values, so the default 0 (or any negative) leaves
   * no margin; bottom = 10 gives dp(ctx, 10) pixels.
   */
  fun matchWrap(ctx: Context, bottom: Int = 0): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { if (bottom > 0) bottomMargin = dp(ctx, bottom) }

  /**
   * Zero width with weight 1 makes siblings share leftover width equally; start and end are dp
   * values converted here.
   */
  fun weight(ctx: Context, start: Int = 0, end: Int = 0): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
      marginStart = dp(ctx, start); marginEnd = dp(ctx, end)
    }

  // ── Section label（分组标题）────────────────────
  fun sectionLabel(ctx: Context, title: String): TextView = TextView(ctx).apply {
    // Muted 13sp text with extra top padding (12dp) to separate it from the group above.
    text = title
    textSize = 13f
    setTextColor(color(ctx, R.color.pv_muted))
    gravity = Gravity.START
    setPadding(dp(ctx, 4), dp(ctx, 12), dp(ctx, 4), dp(ctx, 6))
    layoutParams = matchWrap(ctx, bottom = 4)
  }

  /** 分组容器。 */
  fun edgeGroup(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
    // No padding is set, so each child row supplies its own; edgeSwitchRow pads 16dp horizontally
    // for that reason.
    orientation = LinearLayout.VERTICAL
    background = ContextCompat.getDrawable(ctx, R.drawable.bg_edge_group)
    elevation = 0f
    layoutParams = matchWrap(ctx, bottom = 10)
  }

  /**
   * Height is 1 raw pixel, not 1dp, so the line stays hairline-thin on every density.
   */
  fun edgeDivider(ctx: Context): View = View(ctx).apply {
    // The 16dp start inset lines the divider up with the 16dp text padding of the rows it
    // separates.
    setBackgroundColor(color(ctx, R.color.pv_hairline))
    layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, 1
    ).apply { marginStart = dp(ctx, 16) }
  }

  // ── Raised panel：凸起面板 ────────────
  fun raisedPanel(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
    // Same background as edgeGroup, but with inner padding, so content can be added directly
    // without its own padding.
    orientation = LinearLayout.VERTICAL
    background = ContextCompat.getDrawable(ctx, R.drawable.bg_edge_group)
    elevation = 0f
    setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14))
    layoutParams = matchWrap(ctx, bottom = 10)
  }

  /**
   * Inset background with a slightly deeper bottom padding (14dp) than top (12dp).
   */
  fun insetPanel(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
    orientation = LinearLayout.VERTICAL
    background = ContextCompat.getDrawable(ctx, R.drawable.bg_neu_inset)
    setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 14))
    layoutParams = matchWrap(ctx, bottom = 10)
  }

  // ── Module 卡 ─────────────────────────
  fun module(
    ctx: Context,
    icon: String,
    title: String,
    body: String,
    clickable: Boolean = true,
    bodyMaxLines: Int = 4,
    onClick: (() -> Unit)? = null,
  ): LinearLayout = LinearLayout(ctx).apply {
    // Vertical card: icon well, title, then an optional body.
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.START
    // Only clickable cards get the pressed-state selector drawable; others use the static group
    // background.
    background = ContextCompat.getDrawable(
      ctx, if (clickable) R.drawable.bg_neu_card_selector else R.drawable.bg_edge_group
    )
    elevation = 0f
    this.isClickable = clickable && onClick != null
    this.isFocusable = this.isClickable
    setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12))
    minimumHeight = dp(ctx, 108)
    onClick?.let { cb -> setOnClickListener { cb() } }
    addView(TextView(ctx).apply {
      // A blank icon string shows a dot so the 36dp well is never empty.
      text = icon.ifBlank { "·" }
      gravity = Gravity.CENTER
      textSize = 13f
      setTypeface(typeface, android.graphics.Typeface.BOLD)
      setTextColor(color(ctx, R.color.pv_cta_soft_on))
      background = ContextCompat.getDrawable(ctx, R.drawable.bg_well_violet)
      layoutParams = LinearLayout.LayoutParams(dp(ctx, 36), dp(ctx, 36))
    })
    addView(TextView(ctx).apply {
      text = title
      setTypeface(typeface, android.graphics.Typeface.BOLD)
      setTextColor(color(ctx, R.color.pv_text)); textSize = 14f
      maxLines = 2
      gravity = Gravity.START
      setPadding(0, dp(ctx, 8), 0, 0)
    })
    // The body view is skipped when blank, leaving the card with only icon and title children.
    if (body.isNotBlank()) addView(TextView(ctx).apply {
      text = body
      setTextColor(color(ctx, R.color.pv_muted)); textSize = 11f
      gravity = Gravity.START
      setLineSpacing(0f, 1.25f)
      // bodyMaxLines defaults to 4; longer bodies are cut off at that line count.
      maxLines = bodyMaxLines
      setPadding(0, dp(ctx, 4), 0, 0)
    })
  }

  /** 浮起实心工具卡：title 强，subtitle 弱。 */
  fun toolTile(
    ctx: Context, title: String, body: String,
    onClick: () -> Unit,
  ): LinearLayout = LinearLayout(ctx).apply {
    // Always clickable, unlike module, since onClick is required here.
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER_VERTICAL
    background = ContextCompat.getDrawable(ctx, R.drawable.bg_glass_card)
    isClickable = true
    isFocusable = true
    setPadding(dp(ctx, 14), dp(ctx, 14), dp(ctx, 14), dp(ctx, 14))
    minimumHeight = dp(ctx, 88)
    setOnClickListener { onClick() }
    addView(TextView(ctx).apply {
      text = title
      setTypeface(typeface, android.graphics.Typeface.BOLD)
      setTextColor(color(ctx, R.color.pv_text))
      textSize = 16f
      maxLines = 1
    })
    // An empty subtitle adds no view, so the title sits alone, centered vertically in the 88dp
    // minimum height.
    if (body.isNotBlank()) {
      addView(TextView(ctx).apply {
        text = body
        setTextColor(color(ctx, R.color.pv_muted))
        textSize = 13f
        maxLines = 1
        setPadding(0, dp(ctx, 6), 0, 0)
      })
    }
  }

  /** 顶搜索条：输入框 + 实填 CTA。 */
  fun searchBar(
    ctx: Context, hint: String, value: String,
    onChange: ((String, Int) -> Unit)? = null,
    onSearch: (String) -> Unit,
  ): Pair<LinearLayout, EditText> {
    // Returns both the row and the EditText so the caller can place the row and still read, focus
    // or clear the field.
    val row = LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
    }
    val et = EditText(ctx).apply {
      this.hint = hint
      setText(value)
      setSingleLine(true)
      textSize = 14f
      setTextColor(color(ctx, R.color.pv_text))
      setHintTextColor(color(ctx, R.color.pv_muted))
      background = ContextCompat.getDrawable(ctx, R.drawable.bg_glass_search)
      setPadding(dp(ctx, 16), 0, dp(ctx, 16), 0)
      // The search IME action makes the keyboard show a search key, which the listener below turns
      // into onSearch.
      imeOptions = EditorInfo.IME_ACTION_SEARCH
      importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
      // Only IME_ACTION_SEARCH is consumed; any other action returns false so the framework's
      // default handling still runs.
      setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          onSearch(text?.toString() ?: "")
          true
        } else {
          false
        }
      }
      // The watcher is attached only when onChange is given, so no per-keystroke work happens
      // otherwise.
      if (onChange != null) {
        addTextChangedListener(object : android.text.TextWatcher {
          override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
          override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
          override fun afterTextChanged(s: android.text.Editable?) {
            val txt = s?.toString() ?: ""
            // selectionStart is -1 when the field has no selection; it is clamped to 0 so onChange
            // always receives a non-negative cursor.
            onChange(txt, selectionStart.coerceAtLeast(0))
          }
        })
      }
    }
    // The button sends the same current text as the IME path, so both ways of searching behave
    // alike.
    val btn = TextView(ctx).apply {
      text = "搜索"
      gravity = Gravity.CENTER
      textSize = 16f
      setTypeface(typeface, android.graphics.Typeface.BOLD)
      setTextColor(color(ctx, R.color.pv_cta_on))
      background = ContextCompat.getDrawable(ctx, R.drawable.bg_cta_blue)
      minWidth = dp(ctx, 72)
      setPadding(dp(ctx, 16), 0, dp(ctx, 16), 0)
      setOnClickListener { onSearch(et.text?.toString() ?: "") }
    }
    // The field takes all width the button leaves (weight 1); both are 48dp tall so they line up.
    row.addView(
      et,
      LinearLayout.LayoutParams(0, dp(ctx, 48), 1f)
    )
    row.addView(
      btn,
      LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, dp(ctx, 48)
      ).apply { marginStart = dp(ctx, 8) }
    )
    return row to et
  }

  // ── Switch row ───────────────────────────────────────────────────
  fun switchRow(
    ctx: Context, title: String, hint: String, checked: Boolean,
    enabled: Boolean = true, onToggle: (Boolean) -> Unit,
  ): LinearLayout {
    // The switch shows the caller's state and never keeps a local toggle; see the click handler
    // below.
    val sw = SwitchCompat(ctx).apply {
      isChecked = checked
      isEnabled = enabled
      showText = false
      switchMinWidth = dp(ctx, 48)
      // 点击不直接改勾选态：恢复原状态，再把目标状态交给 onToggle
      setOnClickListener {
        // By the time the listener runs the tap has already flipped the switch, so this restores
        // the build-time value; the display changes only when the caller rebuilds the row from its
        // new state.
        setChecked(checked)
        // A disabled switch returns without calling onToggle, so a programmatic performClick
        // cannot request a change.
        if (!enabled) return@setOnClickListener
        // The requested state is the inverse of the build-time value, not of the live state, so
        // repeated taps before a rebuild all request the same target.
        onToggle(!checked)
      }
    }
    return edgeSwitchRow(ctx, title, hint, sw)
  }

  /**
   * Lays out title and optional hint on the left and the given switch on the right; switchRow uses
   * it, and callers can pass a preconfigured switch directly.
   */
  fun edgeSwitchRow(
    ctx: Context, title: String, hint: String, sw: SwitchCompat,
  ): LinearLayout = LinearLayout(ctx).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    minimumHeight = dp(ctx, 56)
    setPadding(dp(ctx, 16), dp(ctx, 10), dp(ctx, 16), dp(ctx, 10))
    addView(LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      // The text column gets weight 1, pushing the switch to the end of the row.
      layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
      addView(TextView(ctx).apply {
        text = title; setTextColor(color(ctx, R.color.pv_text)); textSize = 16f
        setPadding(0, 0, dp(ctx, 8), 0)
      })
      if (hint.isNotBlank()) addView(TextView(ctx).apply {
        text = hint
        // hint 含「未开放」时标红
        setTextColor(if (hint.contains("未开放")) 0xFFDC2626.toInt() else color(ctx, R.color.pv_muted))
        textSize = 12f
        setPadding(0, dp(ctx, 4), dp(ctx, 8), 0)
      })
    })
    // showText is forced off again here because the switch may come straight from a caller and not
    // through switchRow.
    sw.showText = false
    addView(sw)
    isClickable = true
    isFocusable = true
    // A tap on the row clicks the switch only while the switch is enabled.
    setOnClickListener { if (sw.isEnabled) sw.performClick() }
  }

  /**
   * accent picks TEAL, otherwise BLUE; the VIOLET kind is not reachable through this function.
   */
  fun edgeActionRow(
    ctx: Context, title: String, hint: String = "", accent: Boolean = false, onClick: () -> Unit,
  ): LinearLayout =
    filledCta(ctx, title, hint, if (accent) CtaKind.TEAL else CtaKind.BLUE, onClick)

  enum class CtaKind { BLUE, TEAL, VIOLET }

  /**
   * Maps each kind to its pressed-state selector drawable; the when is exhaustive, so adding a
   * kind requires a branch here.
   */
  fun ctaBackground(kind: CtaKind): Int = when (kind) {
    CtaKind.TEAL -> R.drawable.bg_cta_teal_selector
    CtaKind.VIOLET -> R.drawable.bg_cta_violet_selector
    CtaKind.BLUE -> R.drawable.bg_cta_blue_selector
  }

  /** 按下时压暗，抬起或取消时恢复；不消费触摸事件。 */
  fun pressFeel(v: View) {
    v.isClickable = true
    v.isFocusable = true
    // Returning false leaves the event unconsumed, so the view's click listener still fires; this
    // replaces any touch listener set earlier on the view.
    v.setOnTouchListener { pv, ev ->
      when (ev.action) {
        // Dims to 72% opacity while the finger is down; both UP and CANCEL restore full opacity so
        // an aborted gesture does not leave the view dimmed.
        MotionEvent.ACTION_DOWN -> pv.alpha = 0.72f
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> pv.alpha = 1f
      }
      false
    }
  }

  /** drawable 实心按钮：容器带 contentDescription，子 TextView 不吃 click；底色随 [kind]. */
  fun filledCta(
    ctx: Context, title: String, hint: String = "", kind: CtaKind = CtaKind.BLUE,
    onClick: () -> Unit,
  ): LinearLayout {
    // Background resource is resolved once from the kind before building.
    val bg = ctaBackground(kind)
    return LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      minimumHeight = dp(ctx, 48)
      setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 12))
      background = ContextCompat.getDrawable(ctx, bg)
      elevation = 0f
      isClickable = true
      isFocusable = true
      // The container carries the title as its description while both children are excluded from
      // accessibility, so screen readers announce the title once; the hint is not announced.
      contentDescription = title
      clipToOutline = true
      // Blocking descendant focus keeps focus and clicks on the container, which owns the
      // listener.
      descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
      val res = TypedValue()
      // When the theme defines selectableItemBackground, it is drawn as a foreground ripple over
      // the colored background; clipToOutline keeps it within the background's outline.
      if (ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, res, true)) {
        foreground = ContextCompat.getDrawable(ctx, res.resourceId)
      }
      setOnClickListener { onClick() }
      layoutParams = matchWrap(ctx, bottom = 10)
      // Called after the click listener is set; because pressFeel's touch listener returns false,
      // the click still reaches onClick.
      pressFeel(this)
      addView(TextView(ctx).apply {
        text = title; textSize = 16f; gravity = Gravity.CENTER
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        setTextColor(color(ctx, R.color.pv_cta_on))
        isClickable = false
        isFocusable = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // Children copy the container's pressed and enabled states, so selector-based text colors
        // follow the whole button.
        isDuplicateParentStateEnabled = true
      })
      if (hint.isNotBlank()) addView(TextView(ctx).apply {
        text = hint; textSize = 12f; gravity = Gravity.CENTER
        setTextColor(0xE6FFFFFF.toInt())
        isClickable = false
        isFocusable = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        isDuplicateParentStateEnabled = true
        setPadding(0, dp(ctx, 4), 0, 0)
      })
    }
  }

  // ── 自动化开关面板（总开关 + 各平台开关）──────────────────
  data class PlatSwitch(
    val key: String, val label: String,
    val enabled: Boolean, val blocked: String = "",
  )

  /**
   * Builds one grouped panel: an optional master switch row followed by one switch row per
   * platform, with dividers between rows.
   */
  fun autoSwitchPanel(
    ctx: Context, title: String, masterOn: Boolean, masterHint: String,
    plats: List<PlatSwitch>,
    onMaster: (Boolean) -> Unit,
    onPlat: (String, Boolean) -> Unit,
    showMaster: Boolean = true,
  ): LinearLayout {
    val group = edgeGroup(ctx)
    if (showMaster) {
      // The master row is always built enabled and forwards its requested state straight to
      // onMaster.
      group.addView(switchRow(ctx, title, masterHint, masterOn, true, onMaster))
    }
    /**
     * Hint priority per platform: a non-blank blocked message first, then the master-off warning
     * only when the master row is shown and off, otherwise the platform's on or off label.
     */
    plats.forEach { ps ->
      val hint = if (ps.blocked.isNotBlank()) ps.blocked
        else if (showMaster && !masterOn) "总开关关着，这个平台不会跑"
        else if (ps.enabled) "已开" else "已关"
      // A divider is added only when a row is already present, so with the master hidden the first
      // platform row has none above it.
      if (group.childCount > 0) group.addView(edgeDivider(ctx))
      // Each platform row wraps onPlat with that platform's key, so one callback serves all
      // platforms.
      group.addView(switchRow(ctx, ps.label, hint, ps.enabled, true) { on -> onPlat(ps.key, on) })
    }
    return group
  }

  fun platsFromSwitch(obj: JSONObject?): List<PlatSwitch> {
    // Fixed order of three platform keys with display labels; FeatureCatalog.isOpened filters out
    // any not opened.
    val plats = listOf("ops" to "华夏惠租", "hyyw" to "光伏生活", "skyworth" to "电力小维")
    // A null object or a missing platforms entry leaves platforms null, which the lookups below
    // treat as absent.
    val platforms = obj?.optJSONObject("platforms")
    return plats.filter { FeatureCatalog.isOpened(it.first) }.map { (key, label) ->
      val po = platforms?.optJSONObject(key)
      // A missing platform or enabled flag yields enabled = false (the == true comparison turns
      // null into false), and a missing blocked field yields an empty string.
      PlatSwitch(key, label, po?.optBoolean("enabled") == true, po?.optString("blocked").orEmpty())
    }
  }

  /** 动作 tile。 */
  fun actionTile(
    ctx: Context, title: String, subtitle: String, accent: Boolean = false,
    selected: Boolean = false,
    onClick: () -> Unit,
  ): LinearLayout {
    // accent takes precedence over selected when both are true.
    val bg = when {
      accent -> R.drawable.bg_neu_accent_selector
      selected -> R.drawable.bg_neu_card_on_selector
      else -> R.drawable.bg_neu_card_selector
    }
    return LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_VERTICAL
      // With neither accent nor selected the tile uses the soft CTA background; otherwise it uses
      // the selector chosen above.
      background = ContextCompat.getDrawable(
        ctx, if (!accent && !selected) R.drawable.bg_cta_soft else bg
      )
      elevation = 0f
      isClickable = true
      isFocusable = true
      setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14))
      minimumHeight = dp(ctx, 72)
      setOnClickListener { onClick() }
      // Text colors follow the same precedence as the background: accent, then selected, then the
      // soft default.
      val titleColor = when {
        accent -> 0xFFFFFFFF.toInt()
        selected -> color(ctx, R.color.pv_primary_dark)
        else -> color(ctx, R.color.pv_cta_soft_on)
      }
      val subColor = when {
        accent -> 0xE6FFFFFF.toInt()
        selected -> color(ctx, R.color.pv_accent)
        else -> color(ctx, R.color.pv_muted)
      }
      addView(TextView(ctx).apply {
        text = title; setTypeface(typeface, android.graphics.Typeface.BOLD)
        setTextColor(titleColor)
        textSize = 14f
      })
      if (subtitle.isNotBlank()) addView(TextView(ctx).apply {
        text = subtitle; setTextColor(subColor); textSize = 11f
        setPadding(0, dp(ctx, 4), 0, 0); maxLines = 3
      })
    }
  }

  // ── Hub tile ──────────────────
  /** 入口 tile：主题实填 / cta_soft。 */
  fun hubTile(
    ctx: Context, title: String, subtitle: String, accent: Boolean = false,
    onClick: () -> Unit,
  ): LinearLayout {
    // Larger entry tile than actionTile (120dp minimum height, 16sp title), with accent or soft
    // selector background.
    return LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_VERTICAL
      background = ContextCompat.getDrawable(
        ctx, if (accent) R.drawable.bg_neu_accent_selector else R.drawable.bg_cta_soft_selector
      )
      isClickable = true
      isFocusable = true
      setPadding(dp(ctx, 16), dp(ctx, 18), dp(ctx, 16), dp(ctx, 18))
      minimumHeight = dp(ctx, 120)
      setOnClickListener { onClick() }
      // Accent tiles use white title and near-white subtitle to read on the filled background.
      val titleColor = if (accent) 0xFFFFFFFF.toInt() else color(ctx, R.color.pv_cta_soft_on)
      val subColor = if (accent) 0xE6FFFFFF.toInt() else color(ctx, R.color.pv_muted)
      addView(TextView(ctx).apply {
        text = title; setTypeface(typeface, android.graphics.Typeface.BOLD)
        setTextColor(titleColor); textSize = 16f
      })
      if (subtitle.isNotBlank()) addView(TextView(ctx).apply {
        text = subtitle; setTextColor(subColor); textSize = 13f
        setPadding(0, dp(ctx, 6), 0, 0); maxLines = 3
      })
    }
  }

  // ── Inset 输入 ───────────────────────────
  fun insetField(ctx: Context, hint: String): EditText = EditText(ctx).apply {
    // Single-field input with inset background and 8dp bottom spacing.
    this.hint = hint
    minHeight = dp(ctx, 48)
    textSize = 15f
    setTextColor(color(ctx, R.color.pv_text)); setHintTextColor(color(ctx, R.color.pv_muted))
    background = ContextCompat.getDrawable(ctx, R.drawable.bg_neu_inset)
    setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
    layoutParams = matchWrap(ctx, bottom = 8)
  }

  /**
   * Returned with no text; the caller fills it in later.
   */
  fun banner(ctx: Context): TextView = TextView(ctx).apply {
    textSize = 12f
    setTextColor(color(ctx, R.color.pv_muted))
    background = ContextCompat.getDrawable(ctx, R.drawable.bg_neu_inset)
    setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 12))
    layoutParams = matchWrap(ctx, bottom = 10)
  }

  /**
   * Like banner but with the main text color and 1.25 line spacing for longer multi-line output.
   */
  fun resultBox(ctx: Context): TextView = TextView(ctx).apply {
    textSize = 13f
    setTextColor(color(ctx, R.color.pv_text))
    setLineSpacing(0f, 1.25f)
    background = ContextCompat.getDrawable(ctx, R.drawable.bg_neu_inset)
    setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 14))
    layoutParams = matchWrap(ctx, bottom = 8)
  }

  /**
   * Both views get weight 1 with 6dp on the inner side each, leaving a 12dp gap between
   * equal-width columns.
   */
  fun twoCol(ctx: Context, left: View, right: View): LinearLayout =
    LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL
      layoutParams = matchWrap(ctx, bottom = 8)
      addView(left, weight(ctx, end = 6))
      addView(right, weight(ctx, start = 6))
    }

  /** 整卡加号上传入口：卡片底 + 大加号 + 说明文字。 */
  fun uploadPlus(ctx: Context, caption: String, onClick: () -> Unit): LinearLayout =
    LinearLayout(ctx).apply {
      // Clickable card showing a 56dp plus icon above a caption, centered in at least 148dp of
      // height.
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      isClickable = true
      isFocusable = true
      minimumHeight = dp(ctx, 148)
      background = ContextCompat.getDrawable(ctx, R.drawable.bg_history_card)
      setPadding(dp(ctx, 20), dp(ctx, 28), dp(ctx, 20), dp(ctx, 28))
      setOnClickListener { onClick() }
      layoutParams = matchWrap(ctx, bottom = 12)
      addView(ImageView(ctx).apply {
        setImageResource(R.drawable.ic_pv_plus)
        // The icon gets its own content description, since it carries no text.
        contentDescription = "上传"
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        layoutParams = LinearLayout.LayoutParams(dp(ctx, 56), dp(ctx, 56))
      })
      addView(TextView(ctx).apply {
        text = caption
        textSize = 17f
        gravity = Gravity.CENTER
        setTextColor(color(ctx, R.color.pv_text))
        setPadding(0, dp(ctx, 12), 0, 0)
      })
    }

  /**
   * fill = true makes a full-width button with 8dp top and bottom margins; otherwise it wraps its
   * text with end and bottom margins suited to a row of buttons.
   */
  fun actionBtn(ctx: Context, title: String, accent: Boolean = false, fill: Boolean = false, onClick: () -> Unit): TextView =
    TextView(ctx).apply {
      text = title; textSize = 15f
      setTypeface(typeface, android.graphics.Typeface.BOLD)
      gravity = Gravity.CENTER
      isClickable = true
      isFocusable = true
      minHeight = dp(ctx, 48)
      setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 12))
      setTextColor(color(ctx, if (accent) R.color.pv_cta_on else R.color.pv_cta_soft_on))
      background = ContextCompat.getDrawable(
        ctx, if (accent) R.drawable.bg_neu_accent_selector else R.drawable.bg_cta_soft_selector
      )
      setOnClickListener { onClick() }
      // Adds press dimming without blocking the click listener set above.
      pressFeel(this)
      layoutParams = if (fill) LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
      ).apply { topMargin = dp(ctx, 8); bottomMargin = dp(ctx, 8) }
      else LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
      ).apply {
        marginEnd = dp(ctx, 8)
        bottomMargin = dp(ctx, 8)
      }
    }

  /**
   * Smaller variant of actionBtn: 44dp minimum height, 14sp text, tighter padding, never full
   * width.
   */
  fun compactBtn(ctx: Context, title: String, accent: Boolean = false, onClick: () -> Unit): TextView =
    TextView(ctx).apply {
      text = title; textSize = 14f
      setTypeface(typeface, android.graphics.Typeface.BOLD)
      gravity = Gravity.CENTER
      isClickable = true
      isFocusable = true
      minHeight = dp(ctx, 44)
      setPadding(dp(ctx, 12), dp(ctx, 6), dp(ctx, 12), dp(ctx, 6))
      setTextColor(color(ctx, if (accent) R.color.pv_cta_on else R.color.pv_cta_soft_on))
      background = ContextCompat.getDrawable(
        ctx, if (accent) R.drawable.bg_neu_accent_selector else R.drawable.bg_cta_soft_selector
      )
      setOnClickListener { onClick() }
      pressFeel(this)
      layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
      ).apply {
        marginEnd = dp(ctx, 8)
        bottomMargin = dp(ctx, 8)
      }
    }

  /**
   * When disabled the button is not clickable or focusable, gets no listener or press dimming,
   * uses muted text and the soft background, and drops to 45% opacity.
   */
  fun smallBtn(
    ctx: Context, title: String, accent: Boolean = false,
    enabled: Boolean = true, onClick: () -> Unit,
  ): TextView = TextView(ctx).apply {
    text = title
    textSize = 14f
    setTypeface(typeface, android.graphics.Typeface.BOLD)
    gravity = Gravity.CENTER
    isClickable = enabled
    isEnabled = enabled
    isFocusable = enabled
    setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8))
    minHeight = dp(ctx, 44)
    setTextColor(
      when {
        !enabled -> color(ctx, R.color.pv_muted)
        accent -> color(ctx, R.color.pv_cta_on)
        else -> color(ctx, R.color.pv_cta_soft_on)
      }
    )
    background = ContextCompat.getDrawable(
      ctx, if (accent && enabled) R.drawable.bg_neu_accent_selector
        else R.drawable.bg_cta_soft_selector
    )
    alpha = if (enabled) 1f else 0.45f
    // The listener is attached only when enabled, because setOnClickListener would make a disabled
    // button clickable again.
    if (enabled) {
      setOnClickListener { onClick() }
      pressFeel(this)
    }
    layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { marginEnd = dp(ctx, 8); bottomMargin = dp(ctx, 8) }
  }

  // 长按复制文本；调用方另设 setOnLongClickListener 会覆盖复制。
  fun makeSelectable(tv: TextView): TextView {
    // Multi-line with no ellipsis or horizontal scrolling, so the full text stays visible before
    // it is copied.
    tv.setSingleLine(false)
    tv.ellipsize = null
    tv.setHorizontallyScrolling(false)
    tv.isLongClickable = true
    tv.setOnLongClickListener {
      val raw = tv.text?.toString()?.trim().orEmpty()
      // Blank text or the single-dash placeholder is not copied; returning false lets the long
      // press fall through to other handling.
      if (raw.isEmpty() || raw == "—") return@setOnLongClickListener false
      // The trimmed text is copied through WoCopy, followed by a short confirmation toast.
      WoCopy.copyPlain(tv.context, raw)
      Toast.makeText(tv.context, "已复制", Toast.LENGTH_SHORT).show()
      true
    }
    return tv
  }

  /**
   * Selected chips use the accent selector and CTA text color; unselected ones use the soft
   * selector.
   */
  fun chip(ctx: Context, title: String, selected: Boolean, onClick: () -> Unit): TextView =
    TextView(ctx).apply {
      text = title; textSize = 14f
      gravity = Gravity.CENTER
      minHeight = dp(ctx, 44)
      setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8))
      setTypeface(typeface, android.graphics.Typeface.BOLD)
      setTextColor(color(ctx, if (selected) R.color.pv_cta_on else R.color.pv_cta_soft_on))
      background = ContextCompat.getDrawable(
        ctx, if (selected) R.drawable.bg_neu_accent_selector else R.drawable.bg_cta_soft_selector
      )
      isClickable = true
      isFocusable = true
      setOnClickListener { onClick() }
      layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
      ).apply { marginEnd = dp(ctx, 8); bottomMargin = dp(ctx, 8) }
    }

  /**
   * A vertical container whose children are the horizontal rows that addWrapChip creates.
   */
  fun wrapChips(ctx: Context): LinearLayout = object : LinearLayout(ctx) {
    init {
      orientation = VERTICAL
      layoutParams = SoftUi.matchWrap(ctx, bottom = 4)
    }
  }

  // ── 数据库刷新角标（段头右上角）────────────────────
  fun freshCorner(ctx: Context): TextView = TextView(ctx).apply {
    // Single line, end-aligned and ellipsized at the end, so a long timestamp never wraps the
    // section header.
    textSize = 12f
    setTextColor(color(ctx, R.color.pv_muted))
    gravity = Gravity.END
    maxLines = 1
    ellipsize = android.text.TextUtils.TruncateAt.END
    layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
    )
  }

  // ── Chip 一行铺满（均分，禁止横滑）────────────────
  fun oneLineChips(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
    // Fixed 44dp height; addOneLineChip gives each chip the same height so the row stays one line.
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    // 均分栅格：chip 等高同行；子项含 wrap 文本时用 baseline 会错位
    isBaselineAligned = false
    layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 44)
    ).apply { bottomMargin = dp(ctx, 8) }
  }

  /**
   * TextView chips are restyled to one centered, ellipsized line with small side padding so they
   * fit an equal share.
   */
  fun addOneLineChip(host: LinearLayout, chip: View) {
    if (chip is TextView) {
      chip.textSize = 13f
      chip.maxLines = 1
      chip.ellipsize = android.text.TextUtils.TruncateAt.END
      chip.gravity = Gravity.CENTER
      chip.setIncludeFontPadding(false)
      chip.setPadding(dp(host.context, 4), 0, dp(host.context, 4), 0)
    }
    // Zero width with weight 1 gives every chip an equal share of the row.
    chip.layoutParams = LinearLayout.LayoutParams(
      0, dp(host.context, 44), 1f
    ).apply { marginEnd = if (host.childCount == 3) 0 else dp(host.context, 4) }
    host.addView(chip)
  }

  /**
   * Appends the chip to the last row, or starts a new row when it would not fit; the host must
   * contain only LinearLayout rows, since the last child is cast to one.
   */
  fun addWrapChip(host: LinearLayout, chip: View) {
    // An empty host gets its first row created and added here.
    val row = if (host.childCount == 0) {
      LinearLayout(host.context).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = matchWrap(host.context)
      }.also { host.addView(it) }
    } else {
      host.getChildAt(host.childCount - 1) as LinearLayout
    }
    // The row is measured before layout so its children have measured widths; an unlaid-out host
    // falls back to 1080px as the bound.
    row.measure(
      View.MeasureSpec.makeMeasureSpec(host.width.takeIf { it > 0 } ?: 1080, View.MeasureSpec.AT_MOST),
      View.MeasureSpec.UNSPECIFIED
    )
    // The chip is measured unconstrained to get its natural width.
    chip.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    // Before layout the host width is 0, so the limit falls back to screen width minus 24dp.
    val limit = if (host.width > 0) host.width else host.resources.displayMetrics.widthPixels - dp(host.context, 24)
    var used = 0
    for (i in 0 until row.childCount) used += row.getChildAt(i).measuredWidth
    // A chip goes to a new row only if the current row already has chips; for example with a
    // 1000px limit, 900px used and a 150px chip, 1050 exceeds the limit and a new row starts. An
    // empty row always takes the chip, even one wider than the limit.
    if (row.childCount > 0 && used + chip.measuredWidth > limit) {
      val next = LinearLayout(host.context).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = matchWrap(host.context)
      }
      host.addView(next)
      next.addView(chip)
    } else {
      row.addView(chip)
    }
  }

  /** RecyclerView 栅格里表头项占满整行。 */
  fun headerSpans(adapter: FloatingTileAdapter, span: Int = 2): GridLayoutManager.SpanSizeLookup =
    object : GridLayoutManager.SpanSizeLookup() {
      // Header positions take the full span (2 by default) so they sit on their own line; every
      // other item takes one column.
      override fun getSpanSize(position: Int): Int =
        if (adapter.isHeader(position)) span else 1
    }

  /**
   * Restyles an existing dialog input with the inset background, padding, text colors and 48dp
   * minimum height.
   */
  fun dialogField(input: EditText) {
    input.setBackgroundResource(R.drawable.bg_neu_inset)
    input.setPadding(dp(input.context, 14), dp(input.context, 12), dp(input.context, 14), dp(input.context, 12))
    input.setTextColor(color(input.context, R.color.pv_text))
    input.setHintTextColor(color(input.context, R.color.pv_muted))
    input.minHeight = dp(input.context, 48)
  }

  /** 显示弹窗并统一确定/取消/中性按钮样式。 */
  fun showChoices(dialog: android.app.Dialog) {
    // Dialog buttons exist only once the dialog is shown, so show must run before they are looked
    // up and painted.
    dialog.show()
    // Negative and neutral get the outlined secondary style, positive the filled primary style; a
    // missing button is skipped.
    paintChoice(dialogButton(dialog, DialogInterface.BUTTON_NEGATIVE), primary = false)
    paintChoice(dialogButton(dialog, DialogInterface.BUTTON_NEUTRAL), primary = false)
    paintChoice(dialogButton(dialog, DialogInterface.BUTTON_POSITIVE), primary = true)
  }

  /**
   * Handles both the framework and AppCompat AlertDialog; any other Dialog type returns null.
   */
  private fun dialogButton(dialog: android.app.Dialog, which: Int): TextView? {
    (dialog as? android.app.AlertDialog)?.getButton(which)?.let { return it }
    (dialog as? androidx.appcompat.app.AlertDialog)?.getButton(which)?.let { return it }
    return null
  }

  /**
   * Replaces the button's background with a rounded shape and sets text, size and padding; a null
   * button returns immediately.
   */
  private fun paintChoice(btn: TextView?, primary: Boolean) {
    btn ?: return
    val ctx = btn.context
    // Sizes below use the raw density factor instead of dp(), with the same effect of dp-to-pixel
    // scaling.
    val density = btn.resources.displayMetrics.density
    val fill = if (primary) 0xFF1677FF.toInt() else color(ctx, R.color.pv_card)
    val ink = if (primary) 0xFFFFFFFF.toInt() else color(ctx, R.color.pv_text)
    // Stroke is one dp in pixels, at least 1px; density 2.75 gives 2px.
    val stroke = density.toInt().coerceAtLeast(1)
    val line = color(ctx, R.color.pv_border)
    val shape = GradientDrawable().apply {
      // Corner radius is 22dp in pixels; at density 3 that is 66px.
      cornerRadius = 22f * density
      setColor(fill)
      if (!primary) setStroke(stroke, line)
    }
    // All tint paths are cleared so the theme's tint does not recolor the new shape background.
    ViewCompat.setBackgroundTintList(btn, null)
    btn.setBackgroundTintList(null)
    ((btn as? androidx.appcompat.widget.AppCompatButton)?.setSupportBackgroundTintList(null))
    btn.background = shape
    // MaterialButton 单独设描边与圆角
    (btn as? com.google.android.material.button.MaterialButton)?.let { m ->
      m.setBackgroundTintList(null)
      // On MaterialButton the stroke and corners are set through its own properties; the primary
      // button gets no stroke.
      m.strokeWidth = if (primary) 0 else stroke
      if (!primary) m.strokeColor = ColorStateList.valueOf(line)
      m.cornerRadius = (22f * density).toInt()
      // Zero insets remove MaterialButton's default vertical inset so the minimum height applies
      // to the visible shape.
      m.insetTop = 0
      m.insetBottom = 0
      // The Material tint is set to the fill color, so the button shows the chosen fill on that
      // widget too.
      m.backgroundTintList = ColorStateList.valueOf(fill)
    }
    btn.setTextColor(ink)
    btn.gravity = Gravity.CENTER
    // minHeight is the TextView minimum and minimumHeight the View minimum; both are set because
    // either can limit the size.
    btn.minHeight = (44f * density).toInt()
    btn.minimumHeight = (44f * density).toInt()
    btn.minWidth = (64f * density).toInt()
    btn.minimumWidth = (64f * density).toInt()
    // Turns off the default all-caps transform so labels show as written.
    btn.isAllCaps = false
    btn.setPadding((14f * density).toInt(), 0, (14f * density).toInt(), 0)
    (btn.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
      lp.marginStart = (8f * density).toInt()
      // Assigning the layout params back makes the button take the new margin on the next layout.
      btn.layoutParams = lp
    }
  }

  /** 可横滑的表格：表头加粗实底，缺列补空。 */
  fun sheetTable(ctx: Context, headers: List<String>, rows: List<List<String>>): View {
    // Columns are not stretched, so each column sizes to its widest cell (72dp minimum).
    val table = TableLayout(ctx).apply { isStretchAllColumns = false; setPadding(dp(ctx, 4), dp(ctx, 4), dp(ctx, 4), dp(ctx, 4)) }
    // Header cells are bold on the well color, data cells normal on the surface color.
    fun cell(text: String, bold: Boolean) = TextView(ctx).apply {
      this.text = text
      textSize = 11f
      setPadding(dp(ctx, 8), dp(ctx, 6), dp(ctx, 8), dp(ctx, 6))
      setTypeface(typeface, if (bold) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
      setTextColor(color(ctx, R.color.pv_text))
      setBackgroundColor(color(ctx, if (bold) R.color.pv_well else R.color.pv_surface))
      minWidth = dp(ctx, 72)
    }
    // The header row defines the column count for all data rows.
    table.addView(TableRow(ctx).apply { headers.forEach { addView(cell(it, true)) } })
    rows.forEach { row ->
      table.addView(TableRow(ctx).apply {
        // Each data row gets exactly one cell per header: missing values become empty strings and
        // extra values are dropped; with three headers, ["a"] becomes "a", "", "".
        headers.indices.forEach { i -> addView(cell(row.getOrElse(i) { "" }, false)) }
      })
    }
    // Wrapped in a horizontal scroller so wide tables scroll; fillViewport stretches the table
    // when it is narrower than the screen.
    return HorizontalScrollView(ctx).apply {
      isFillViewport = true
      addView(table)
      layoutParams = matchWrap(ctx, bottom = 8)
    }
  }

  /** 按列数逐行排布的栅格容器；每行子项均分宽度。 */
  class Grid(ctx: Context, private val cols: Int = 2) : LinearLayout(ctx) {
    /**
     * The row currently being filled; null before the first cell and after clear or addFullRow.
     */
    private var row: LinearLayout? = null
    /**
     * Number of cells already in the current row; reaching cols forces a new row on the next
     * addCell.
     */
    private var inRow = 0

    init {
      orientation = VERTICAL
      layoutParams = SoftUi.matchWrap(ctx, bottom = 4)
    }

    /**
     * Removes all rows and resets the row state, so the next addCell starts a fresh first row.
     */
    fun clear() {
      removeAllViews()
      row = null
      inRow = 0
    }

    /**
     * Starts a new horizontal row when there is none or the current one already has cols cells.
     */
    fun addCell(view: View) {
      if (row == null || inRow >= cols) {
        val next = LinearLayout(context).apply {
          orientation = LinearLayout.HORIZONTAL
          // Baseline alignment is off so cells of different heights align by their tops.
          isBaselineAligned = false
          gravity = Gravity.TOP
        }
        row = next
        addView(next, SoftUi.matchWrap(context, bottom = 4))
        inRow = 0
      }
      // The first column has no start margin and the last no end margin; with cols = 2 the cells
      // get (0, 6) and (6, 0) dp, a 12dp gap.
      val start = if (inRow == 0) 0 else 6
      val end = if (inRow == cols - 1) 0 else 6
      // weight() supplies equal width, and the height is kept as wrap content with top gravity.
      row!!.addView(view, SoftUi.weight(context, start, end).apply {
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        gravity = Gravity.TOP
      })
      inRow++
    }

    // 末行不满时用空白占位补齐
    fun balance() {
      // With no row nothing is added.
      val current = row ?: return
      // Runs only for a partially filled row; for cols = 3 with one cell it adds two blank
      // weighted views, so the real cell keeps a one-third width. Afterwards inRow equals cols, so
      // the next addCell starts a new row.
      while (inRow in 1 until cols) {
        val start = if (inRow == 0) 0 else 6
        val end = if (inRow == cols - 1) 0 else 6
        current.addView(View(context), SoftUi.weight(context, start, end))
        inRow++
      }
    }

    /**
     * Adds a view spanning the full width below the current rows and resets the row state so the
     * next addCell starts a new row under it; a partial row above is not balanced.
     */
    fun addFullRow(view: View) {
      row = null
      inRow = 0
      addView(view, SoftUi.matchWrap(context, bottom = 4))
    }
  }
}
