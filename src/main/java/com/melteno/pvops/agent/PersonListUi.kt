package com.melteno.pvops.agent

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

/** 按「户」看工单：人卡、工单卡、档案字段、拨号和打开户详情。 */
object PersonListUi {

    private val PHONE = Regex("\\+?\\d[\\d -]{4,}\\d")

    /** 打开拨号盘，号码取 [phone] 里的第一个电话号；不直接拨出。 */
    fun dial(ctx: Context, phone: String) {
        val number = PHONE.find(phone)?.value?.filter { it.isDigit() || it == '+' }
        if (number.isNullOrEmpty()) {
            Toast.makeText(ctx, "没有可拨打的号码", Toast.LENGTH_SHORT).show(); return
        }
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try { ctx.startActivity(intent) } catch (_: ActivityNotFoundException) {
            Toast.makeText(ctx, "这台手机不能拨号", Toast.LENGTH_SHORT).show()
        }
    }

    /** 一张工单在页面里的键，与 [WoCopy.itemKey] 相同（平台:单号）。 */
    fun woRowKey(row: JSONObject): String = WoCopy.itemKey(row)

    fun findWo(items: JSONArray, key: String): JSONObject? {
        if (key.isBlank()) return null
        for (i in 0 until items.length()) {
            val row = items.optJSONObject(i) ?: continue
            if (woRowKey(row) == key) return row
        }
        return null
    }

    fun seedItem(person: JSONObject, focus: JSONObject?): JSONObject = PersonSeed.seedItem(person, focus)

    fun displayName(row: JSONObject?): String = PersonSeed.displayName(row)

    /** 剩余秒数：8 → "8 秒"，65 → "1 分 5 秒"，120 → "2 分"；负数按 0。 */
    fun formatRemainSec(sec: Int): String {
        val s = sec.coerceAtLeast(0)
        if (s < 60) return "$s 秒"
        val m = s / 60
        val r = s % 60
        return if (r == 0) "$m 分" else "$m 分 $r 秒"
    }

    /**
     * Without [rows], a non-empty "people" list of [data] is used as it is. Otherwise the rows (or
     * data's "items") are grouped into people by platform and name, in first-seen order: two
     * orders of 张三 on hyyw make one person with two items. A row with no name stays a person of
     * its own, keyed by its order. Each person carries person_key, display_name, platform,
     * platform_label, phone and items; the platform falls back to data's own.
     */
    fun peopleOf(data: JSONObject?, rows: JSONArray? = null): JSONArray {
        if (rows == null) data?.optJSONArray("people")?.takeIf { it.length() > 0 }?.let { return it }
        val src = rows ?: data?.optJSONArray("items") ?: return JSONArray()
        val fallbackPlat = data?.optString("platform").orEmpty()
        val groups = LinkedHashMap<String, JSONObject>()
        for (i in 0 until src.length()) {
            val row = src.optJSONObject(i) ?: continue
            val name = displayName(row).trim()
            val plat = row.optString("platform").ifBlank { fallbackPlat }
            val key = if (name.isBlank()) "wo|${woRowKey(row)}|$i" else "$plat|$name"
            val person = groups.getOrPut(key) {
                JSONObject().put("person_key", key).put("display_name", name.ifBlank { "未命名" })
                    .put("platform", plat).put("items", JSONArray())
            }
            // Later orders fill what earlier ones left blank.
            for ((k, v) in listOf("platform_label" to row.optString("platform_label"),
                "phone" to row.optString("phone").ifBlank { row.optString("mobile") })) {
                if (person.optString(k).isBlank() && v.isNotBlank()) person.put(k, v)
            }
            person.getJSONArray("items").put(row)
        }
        return JSONArray().apply { groups.values.forEach { put(it) } }
    }

    /**
     * One card per person: name, platform and order count, the phone (a tap dials), the first
     * orders, and the copy button. A tap on the card opens the person. [showTake] adds a 接单
     * button that opens the person too.
     */
    fun personCard(
        ctx: Context, person: JSONObject, showTake: Boolean,
        onOpen: () -> Unit, onCopy: () -> Unit, onDial: (String) -> Unit,
    ): View {
        val items = person.optJSONArray("items") ?: JSONArray()
        val card = tapCard(ctx, onOpen)
        card.addView(WoLine.headRow(ctx, person.optString("display_name").ifBlank { "未命名" },
            listOf(person.optString("platform_label"), "${items.length()} 单").filter { it.isNotBlank() }.joinToString(" · ")))
        phoneLine(ctx, person.optString("phone"), onDial)?.let { card.addView(it) }
        for (i in 0 until minOf(items.length(), 3)) {
            items.optJSONObject(i)?.let { card.addView(muted(ctx, woPickLabel(it))) }
        }
        if (items.length() > 3) card.addView(muted(ctx, "还有 ${items.length() - 3} 单"))
        card.addView(btnRow(ctx).apply {
            addView(SoftUi.smallBtn(ctx, PersonListCopy.COPY_ALL) { onCopy() })
            if (showTake) addView(SoftUi.smallBtn(ctx, "接单", true) { onOpen() })
        })
        return card
    }

    /** 单独一户（地图上选中的站、附近列表的一行）打开户详情页，不再从那里找附近。 */
    fun openDossier(activity: Activity, row: JSONObject) {
        val platform = row.optString("platform")
        val person = JSONObject()
            .put("display_name", row.optString("name").ifBlank { displayName(row) }.ifBlank { "详情" })
            .put("platform", platform)
            .put("platform_label", row.optString("platform_label"))
            .put("phone", row.optString("phone").ifBlank { row.optString("mobile") })
            .put("items", JSONArray().put(row))
        activity.startActivity(Intent(activity, PersonDossierActivity::class.java)
            .putBig(PersonDossierActivity.EXTRA_PERSON, person.toString())
            .putExtra(PersonDossierActivity.EXTRA_PLATFORM, platform)
            .putExtra(PersonDossierActivity.EXTRA_SOLO, true))
    }

    /** 同一户多张单时的切换条；当前那张高亮。 */
    fun woPicker(ctx: Context, items: JSONArray, openKey: String, onPick: (JSONObject) -> Unit): View {
        val host = SoftUi.wrapChips(ctx)
        for (i in 0 until items.length()) {
            val row = items.optJSONObject(i) ?: continue
            SoftUi.addWrapChip(host, SoftUi.chip(ctx, woPickLabel(row), woRowKey(row) == openKey) { onPick(row) })
        }
        return host
    }

    /** 工单一句话：单号 · 类型 · 状态，如 "WO123 · 系统离线 · 待处理"。 */
    fun woPickLabel(row: JSONObject): String =
        listOf(
            WoCopy.dash(row.optString("wo_no").ifBlank { row.optString("order_no") }),
            WoLineSearch.subject(row),
            WoCopy.dash(row, "status"),
        ).filter { it.isNotBlank() && it != "—" }.joinToString(" · ").ifBlank { "工单" }

    /**
     * The person's open tasks; null when there are none. A task is a text, or an object read
     * through title/label/name and detail/reason/text, with a phone that a tap dials.
     */
    fun activeTasksCard(ctx: Context, tasks: JSONArray?, onDial: (String) -> Unit): View? {
        if (tasks == null || tasks.length() == 0) return null
        val panel = SoftUi.insetPanel(ctx)
        panel.addView(title(ctx, "进行中的任务"))
        var shown = 0
        for (i in 0 until tasks.length()) {
            val t = tasks.optJSONObject(i)
            val head = t?.let { pick(it, "title", "label", "name") } ?: tasks.optString(i).trim()
            val body = t?.let { pick(it, "detail", "reason", "text") }.orEmpty()
            if (head.isBlank() && body.isBlank()) continue
            shown++
            panel.addView(TextView(ctx).apply {
                text = listOf(head, body).filter { it.isNotBlank() }.joinToString("：")
                textSize = 13f
                setTextColor(SoftUi.color(ctx, R.color.pv_text))
                setPadding(0, SoftUi.dp(ctx, 4), 0, 0)
            })
            t?.optString("phone")?.takeIf { it.isNotBlank() }?.let { phoneLine(ctx, it, onDial)?.let(panel::addView) }
        }
        return if (shown > 0) panel else null
    }

    /** 当前工单的情况卡（超时、罚款、状态等）；没有这类字段时为 null。 */
    fun caseStatusCard(ctx: Context, label: String, tasks: List<Pair<String, String>>, onDial: (String) -> Unit): View? {
        if (tasks.isEmpty()) return null
        val fields = JSONArray()
        for ((k, v) in tasks) fields.put(JSONObject().put("label", k).put("value", v).put("key", k))
        return SoftUi.insetPanel(ctx).apply {
            addView(title(ctx, label))
            addView(compactFields(ctx, fields, onDial))
        }
    }

    /**
     * Fields as a two-column grid: short values and long numbers pair up, while phones and long
     * texts take a whole row. A phone value dials on tap; other values copy on long press. Hidden
     * fields (uploaded-sheet references) are left out.
     */
    fun compactFields(ctx: Context, fields: JSONArray, onDial: (String) -> Unit): View {
        val grid = SoftUi.Grid(ctx, 2)
        for (i in 0 until fields.length()) {
            val f = fields.optJSONObject(i) ?: continue
            if (!SearchBoardCopy.keepField(f)) continue
            val cell = fieldCell(ctx, f, onDial)
            if (SearchBoardCopy.fitsTwoColumns(f)) grid.addCell(cell) else { grid.balance(); grid.addFullRow(cell) }
        }
        grid.balance()
        return grid
    }

    /** 读不到工单时的说明条：标题 + 原因。 */
    fun failBanner(ctx: Context, blocked: String, hint: String): View = SoftUi.banner(ctx).apply {
        text = "${PersonListCopy.failTitle(blocked)}\n${PersonListCopy.failBody(blocked, hint)}"
        setTextColor(SoftUi.color(ctx, R.color.pv_danger))
    }

    /**
     * One work order as a card: name, card lines (with the SLA lines when the order carries a
     * deadline), the local remark, and buttons to copy, edit the remark, dial, and (with
     * [showTake]) take the order. Saving a remark stores it under the order's key and calls
     * [onRemark] so the page repaints.
     */
    fun woLineCard(
        ctx: Context, item: JSONObject, showTake: Boolean,
        onOpen: () -> Unit, onDial: (String) -> Unit, onRemark: () -> Unit, onTake: (() -> Unit)?,
    ): View {
        val overdue = item.optBoolean("overdue")
        val sla = overdue || item.has("deadline_at") || item.has("remaining_days")
        val kind = if (overdue) "overdue" else ""
        val key = WoCopy.itemKey(item)
        val card = tapCard(ctx, onOpen)
        card.addView(WoLine.headRow(ctx, displayName(item).ifBlank { item.optString("title").ifBlank { "工单" } },
            item.optString("platform_label")))
        WoCopy.cardLines(item, sla, kind).forEach { card.addView(muted(ctx, it)) }
        val remark = TodoRemarks.get(ctx, key)
        if (remark.isNotBlank()) card.addView(muted(ctx, "备注 $remark").apply {
            setTextColor(SoftUi.color(ctx, R.color.pv_text))
        })
        card.addView(btnRow(ctx).apply {
            addView(SoftUi.smallBtn(ctx, "复制") { WoCopy.copy(ctx, item, sla, kind) })
            addView(SoftUi.smallBtn(ctx, "备注") { editRemark(ctx, key, remark, onRemark) })
            val phone = item.optString("phone").ifBlank { item.optString("mobile") }
            if (phone.isNotBlank()) addView(SoftUi.smallBtn(ctx, "拨打") { onDial(phone) })
            if (showTake) addView(SoftUi.smallBtn(ctx, "接单", true) { (onTake ?: onOpen)() })
        })
        return card
    }

    /**
     * The full dossier of an order: each module under its title, or the flat fields in display
     * order, then the uploaded-sheet part with its source line.
     */
    fun dossierBody(ctx: Context, item: JSONObject, onDial: (String) -> Unit): View {
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        fun addPart(part: JSONObject?) {
            part ?: return
            val modules = part.optJSONArray("modules")
            if (modules != null && modules.length() > 0) {
                for (i in 0 until modules.length()) {
                    val m = modules.optJSONObject(i) ?: continue
                    val t = m.optString("title").trim()
                    if (t.isNotBlank()) body.addView(title(ctx, t))
                    body.addView(compactFields(ctx, m.optJSONArray("fields") ?: JSONArray(), onDial))
                }
            } else {
                body.addView(compactFields(ctx, SearchBoardCopy.orderedFields(part.optJSONArray("fields")), onDial))
            }
        }
        addPart(item.optJSONObject("dossier"))
        item.optJSONObject("upload_dossier")?.let { up ->
            body.addView(title(ctx, "上传表格"))
            val meta = SearchBoardCopy.uploadMetaLine(up)
            if (meta.isNotBlank()) body.addView(muted(ctx, meta))
            addPart(up)
        }
        return body
    }

    private fun editRemark(ctx: Context, key: String, now: String, onRemark: () -> Unit) {
        val input = EditText(ctx).apply { setText(now); hint = "写给自己看的备注"; SoftUi.dialogField(this) }
        SoftUi.showChoices(AlertDialog.Builder(ctx).setTitle("备注").setView(input)
            .setPositiveButton("保存") { _, _ ->
                TodoRemarks.put(ctx, key, input.text?.toString()?.trim().orEmpty())
                onRemark()
            }
            .setNegativeButton("取消", null)
            .create())
    }

    private fun pick(o: JSONObject, vararg keys: String): String =
        keys.map { o.optString(it).trim() }.firstOrNull { it.isNotBlank() }.orEmpty()

    private fun tapCard(ctx: Context, onOpen: () -> Unit): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = ContextCompat.getDrawable(ctx, R.drawable.bg_neu_card_selector)
        elevation = 0f
        isClickable = true
        isFocusable = true
        setPadding(SoftUi.dp(ctx, 14), SoftUi.dp(ctx, 12), SoftUi.dp(ctx, 14), SoftUi.dp(ctx, 6))
        layoutParams = SoftUi.matchWrap(ctx, bottom = 8)
        setOnClickListener { onOpen() }
    }

    private fun phoneLine(ctx: Context, phone: String, onDial: (String) -> Unit): TextView? {
        if (phone.isBlank() || phone == "—") return null
        return TextView(ctx).apply {
            text = phone
            textSize = 14f
            setTextColor(SoftUi.color(ctx, R.color.pv_primary))
            setPadding(0, SoftUi.dp(ctx, 6), 0, SoftUi.dp(ctx, 2))
            setOnClickListener { onDial(phone) }
        }
    }

    private fun fieldCell(ctx: Context, f: JSONObject, onDial: (String) -> Unit): LinearLayout {
        val value = SearchBoardCopy.dash(f.optString("value"))
        val dial = SearchBoardCopy.isDialField(f) && value != "—"
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, SoftUi.dp(ctx, 4), 0, SoftUi.dp(ctx, 4))
            addView(TextView(ctx).apply {
                text = f.optString("label").ifBlank { f.optString("key") }
                textSize = 11f
                setTextColor(SoftUi.color(ctx, R.color.pv_muted))
            })
            val tv = TextView(ctx).apply {
                text = value
                textSize = 14f
                setTextColor(SoftUi.color(ctx, if (dial) R.color.pv_primary else R.color.pv_text))
            }
            if (dial) tv.setOnClickListener { onDial(value) } else SoftUi.makeSelectable(tv)
            addView(tv)
        }
    }

    private fun title(ctx: Context, text: String): TextView = TextView(ctx).apply {
        this.text = text
        textSize = 13f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(SoftUi.color(ctx, R.color.pv_text))
        setPadding(0, SoftUi.dp(ctx, 4), 0, SoftUi.dp(ctx, 4))
    }

    private fun muted(ctx: Context, text: String): TextView = TextView(ctx).apply {
        this.text = text
        textSize = 12f
        setTextColor(SoftUi.color(ctx, R.color.pv_muted))
        setPadding(0, SoftUi.dp(ctx, 3), 0, 0)
    }

    private fun btnRow(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, SoftUi.dp(ctx, 8), 0, 0)
    }
}
