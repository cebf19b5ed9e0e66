/*
 * Shows a flat list of FloatingTile items in a RecyclerView, where items flagged as headers render
 * as section titles and the rest as tappable tiles or list rows. Data enters only through submit,
 * which replaces the whole list. getItemViewType picks the view type from the header flag,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder passes each item to its
 * holder's bind. Tiles get a tinted line icon chosen by id, a subtitle colored by its status text,
 * and a capped badge count.
 */
package com.melteno.pvops.agent

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * When listStyle is true, tiles use the row layout and row background instead of the card layout
 * and card background. onClick receives the tile that was tapped.
 */
class FloatingTileAdapter(
    private val listStyle: Boolean = false,
    private val onClick: (FloatingTile) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The adapter keeps its own copy of the list, so later changes to the list passed to submit do
     * not show until submit is called again.
     */
    private val items = mutableListOf<FloatingTile>()

    /**
     * Every row is rebound after the swap, with no per-item change animation; an empty list shows
     * nothing.
     */
    fun submit(tiles: List<FloatingTile>) {
        items.clear()
        items.addAll(tiles)
        notifyDataSetChanged()
    }

    /**
     * Positions outside the list return false instead of throwing.
     */
    fun isHeader(position: Int): Boolean =
        position in items.indices && items[position].header

    override fun getItemViewType(position: Int): Int =
        if (items[position].header) TYPE_HEADER else TYPE_TILE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            HeaderVH(inflater.inflate(R.layout.item_section_header, parent, false))
        } else {
            // Only tile layouts depend on listStyle; headers use the same layout in both modes.
            val layout = if (listStyle) R.layout.item_me_row else R.layout.item_floating_tile
            TileVH(inflater.inflate(layout, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val tile = items[position]
        // The holder class always matches the view type returned by getItemViewType for the same
        // position.
        when (holder) {
            is HeaderVH -> holder.bind(tile)
            is TileVH -> holder.bind(tile, onClick, listStyle)
        }
    }

    override fun getItemCount(): Int = items.size

    class HeaderVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.sectionTitle)

        fun bind(tile: FloatingTile) {
            title.text = tile.title
        }
    }

    class TileVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Holders are recycled, so bind must reset every view state it changes: visibility, colors
         * and listener are set again on each call.
         */
        private val root: LinearLayout = itemView.findViewById(R.id.tileRoot)
        private val icon: TextView = itemView.findViewById(R.id.tileIcon)
        private val title: TextView = itemView.findViewById(R.id.tileTitle)
        private val subtitle: TextView = itemView.findViewById(R.id.tileSubtitle)
        private val badge: TextView = itemView.findViewById(R.id.tileBadge)

        fun bind(tile: FloatingTile, onClick: (FloatingTile) -> Unit, listStyle: Boolean) {
            title.text = tile.title
            subtitle.text = tile.subtitle
            // A blank subtitle such as "  " is hidden, so the title is not followed by an empty
            // line.
            subtitle.visibility = if (tile.subtitle.isBlank()) View.GONE else View.VISIBLE
            root.setBackgroundResource(if (listStyle) R.drawable.bg_me_row else R.drawable.bg_glass_card)

            // 线条图标，按主文字色着色
            icon.text = ""
            // The text is cleared and the glyph is drawn as the background, so a recycled holder
            // never shows leftover text.
            icon.visibility = View.VISIBLE
            // lineIcon maps known ids, several of which share an icon. An unknown id starting with
            // "office:" gets the pen icon, and any other unknown id gets the document icon.
            icon.setBackgroundResource(lineIcon(tile.id))
            icon.backgroundTintList = ColorStateList.valueOf(SoftUi.color(itemView.context, R.color.pv_text))
            // 副标题按登录/连通状态着色
            when {
                // The offline and not-logged-in markers are checked first, so a subtitle
                // containing both kinds of markers gets the logged-off color.
                tile.subtitle.contains("离线") || tile.subtitle.contains("未登录") ->
                    subtitle.setTextColor(SoftUi.loginOff(itemView.context))
                tile.subtitle.contains("已连通") || tile.subtitle.contains("已登录") ->
                    subtitle.setTextColor(SoftUi.loginOk(itemView.context))
                else -> subtitle.setTextColor(SoftUi.color(itemView.context, R.color.pv_muted))
            }

            // A badge of zero or below is hidden. For example, 150 shows "99+" and 42 shows "42".
            if (tile.badge > 0) {
                badge.visibility = View.VISIBLE
                badge.text = if (tile.badge > 99) "99+" else tile.badge.toString()
            } else {
                badge.visibility = View.GONE
            }

            // The listener is replaced on every bind, so a tap reports the tile currently bound,
            // not one from an earlier use of this holder.
            root.setOnClickListener { onClick(tile) }
        }
    }

    companion object {
        /**
         * The two view types must stay distinct, because they decide which holder class is
         * created.
         */
        private const val TYPE_HEADER = 1
        private const val TYPE_TILE = 2

        /** 按功能 id 取一个线条图标。 */
        fun lineIcon(id: String): Int = when (id) {
            "templates" -> R.drawable.ic_tool_pages
            "format_ai" -> R.drawable.ic_tool_spark
            "table_fill" -> R.drawable.ic_tool_grid
            "table_write" -> R.drawable.ic_tool_grid
            "bill_make" -> R.drawable.ic_tool_receipt
            "bill_upload" -> R.drawable.ic_tool_up
            "payroll" -> R.drawable.ic_tool_pay
            "deduct_letter" -> R.drawable.ic_tool_letter
            "dispatch" -> R.drawable.ic_tool_send
            "work_order" -> R.drawable.ic_tool_wave
            "curve" -> R.drawable.ic_tool_wave
            "bank" -> R.drawable.ic_tool_card
            "org" -> R.drawable.ic_tool_building
            "sources" -> R.drawable.ic_line_layers
            "company" -> R.drawable.ic_tool_building
            "sike" -> R.drawable.ic_tool_four
            "anwei_fill" -> R.drawable.ic_tool_sliders
            "invoice_annex" -> R.drawable.ic_tool_ticket
            "defaults" -> R.drawable.ic_tool_letter
            "auto_pdf" -> R.drawable.ic_tool_pdf
            "batch_pdf" -> R.drawable.ic_tool_pdf
            "font_scale" -> R.drawable.ic_line_type
            "theme" -> R.drawable.ic_line_sun
            "login_remind" -> R.drawable.ic_line_bell
            "logout" -> R.drawable.ic_line_out
            "switch_account" -> R.drawable.ic_line_swap
            "login_password" -> R.drawable.ic_line_lock
            "login" -> R.drawable.ic_line_user
            "check_update" -> R.drawable.ic_refresh
            "account" -> R.drawable.ic_line_badge
            "storage" -> R.drawable.ic_tool_folder
            "expenses" -> R.drawable.ic_tool_folder
            else -> if (id.startsWith("office:")) R.drawable.ic_line_pen else R.drawable.ic_line_doc
        }
    }
}
