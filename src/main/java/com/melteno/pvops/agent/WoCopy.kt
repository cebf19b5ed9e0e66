/*
 * Turns a work-order JSON row into display lines and clipboard text. cardLines builds card rows,
 * and detailLines lists the extra fields that are present. uniquePairs merges dossier and
 * upload_dossier fields with those detail lines and drops repeated facts. fromDossier builds copy
 * text from dossier.fields and otherwise falls back to text, which prefers a server copy_text over
 * a fixed template. copy and copyPerson put the result on the clipboard through copyPlain. Nearly
 * every value passes through dash, and callers then test for its "—" marker to decide whether a
 * line is shown.
 */
package com.melteno.pvops.agent

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/**
 * 工单一键复制内容与详情行。
 */
object WoCopy {
    /**
     * Matches only "hyyw" or "skyworth" after trimming and lowercasing; a null platform counts as
     * empty and gives false. cardLines and text use it to choose between category plus remark and
     * a plain type_name line.
     */
    fun isOams(platform: String?): Boolean {
        val p = (platform ?: "").trim().lowercase()
        return p == "hyyw" || p == "skyworth"
    }

    /**
     * Returns "—" for null, blank or the literal text "null", and also for any value holding one
     * of three asterisk characters, so " 138****0000 " becomes "—"; any other value is returned
     * trimmed.
     */
    fun dash(v: String?): String {
        val s = (v ?: "").trim()
        if (s.isEmpty() || s == "null") return "—"
        if (s.contains("*") || s.contains("＊") || s.contains("∗")) return "—"
        return s
    }

    fun dash(row: JSONObject, key: String): String {
        if (!row.has(key) || row.isNull(key)) return "—"
        // optDouble also parses numeric strings, so a string "0123" yields 123.0; the extra `is
        // Number` test keeps such strings on the string path.
        val n = row.optDouble(key, Double.NaN)
        // Whole numbers lose their fraction, so 12.0 becomes "12" and 12.5 stays "12.5". Strings,
        // numeric or not, fall through to the string rules, so ids and phone numbers keep their
        // digits and leading zeros.
        if (!n.isNaN() && row.opt(key) is Number) {
            return if (n == n.toLong().toDouble()) n.toLong().toString() else n.toString()
        }
        return dash(row.optString(key))
    }

    /** 设备信息等补充字段 → 详情行（有则显示，无则省略） */
    fun detailLines(row: JSONObject): List<String> {
        val out = mutableListOf<String>()
        // Drops anything that dashes to "—", so each kept line is the label, one space, then the
        // value; uniquePairs later splits on that first space.
        fun add(label: String, v: String) {
            val s = dash(v)
            if (s != "—") out.add("$label $s")
        }
        // lessee_name is read only when name is absent or dashes to "—"; phone/mobile and
        // wo_category/type_name fall back the same way.
        val userName = dash(row, "name").let { if (it == "—") dash(row, "lessee_name") else it }
        add("用户姓名", userName)
        val phone = dash(row, "phone").let { if (it == "—") dash(row, "mobile") else it }
        add("联系方式", phone)
        add("状态", dash(row, "status"))
        val cat = dash(row, "wo_category").let { if (it == "—") dash(row, "type_name") else it }
        add("类型", cat)
        add("工单备注", dash(row, "wo_remark"))
        add("订单编号", dash(row, "order_no"))
        add("电站编号", dash(row, "station_no"))
        add("发电户号", dash(row, "grid_account_no"))
        add("地址", dash(row, "address"))
        add("负责人", dash(row, "responsible"))
        add("派单", dash(row, "assigned_at"))
        add("截止", dash(row, "deadline_at"))
        // The overdue flag picks one branch: with overdue_days 3 the line is "超时 3 天", without it
        // "超时 已超时"; remaining days appear only on the non-overdue side.
        if (row.optBoolean("overdue")) {
            val od = dash(row, "overdue_days")
            add("超时", if (od == "—") "已超时" else "$od 天")
            val fine = dash(row, "fine_yuan")
            if (fine != "—") add("罚款", "$fine 元")
        } else {
            val rem = dash(row, "remaining_days")
            if (rem != "—") add("剩余", "$rem 天")
        }
        // fine_basis is passed raw, so add's own dash is what filters it.
        add("依据", row.optString("fine_basis"))
        add("代理商", dash(row, "agent"))
        add("问题", dash(row, "problem"))
        add("身份证号码", dash(row, "id_card"))
        add("逆变器SN码", dash(row, "inverter_sn"))
        add("装机容量", dash(row, "capacity"))
        add("收益账户卡号", dash(row, "rent_account"))
        add("项目公司", dash(row, "project_company"))
        return out
    }

    /**
     * Groups labels that name the same fact; an empty result means the label has no group and
     * addUnique compares it by exact label only.
     */
    private fun aliasKey(label: String): String = when (label) {
        "户名", "用户姓名", "承租人" -> "person"
        "地址", "建站地址" -> "address"
        "类型", "任务类型" -> "kind"
        "电站编号" -> "station"
        "订单编号", "业务订单号" -> "order"
        else -> ""
    }

    /**
     * Same test as dash, and it also treats an existing "—" as empty.
     */
    private fun filled(s: String?): Boolean {
        val v = (s ?: "").trim()
        return v.isNotEmpty() && v != "—" && v != "null" &&
            !v.contains("*") && !v.contains("＊") && !v.contains("∗")
    }

    /** 工单/关联档案是否缺 逆变器·装机·发电户号（决定是否展示人工补录） */
    fun dossierBasicsMissing(row: JSONObject): Boolean {
        // Returns false as soon as any one of these three basics is filled in the row, in dossier
        // or in upload_dossier; true only when none is found anywhere. A nested field counts as
        // basic by its key or by its label, which falls back to the key when blank.
        val basicKeys = listOf("inverter_sn", "capacity", "grid_account_no")
        fun fieldHit(fields: JSONArray?): Boolean {
            if (fields == null) return false
            for (i in 0 until fields.length()) {
                val f = fields.optJSONObject(i) ?: continue
                val label = f.optString("label").ifBlank { f.optString("key") }
                val key = f.optString("key")
                val isBasic = basicKeys.contains(key) ||
                    label.contains("逆变器") || label == "装机容量" || label == "容量" || label == "发电户号"
                if (isBasic && filled(f.optString("value"))) return true
            }
            return false
        }
        fun moduleHit(modules: JSONArray?): Boolean {
            if (modules == null) return false
            for (i in 0 until modules.length()) {
                val m = modules.optJSONObject(i) ?: continue
                if (fieldHit(m.optJSONArray("fields"))) return true
            }
            return false
        }
        // 列表已有明确字段 → 不缺
        for (k in basicKeys) {
            if (row.has(k) && !row.isNull(k) && filled(row.optString(k))) return false
        }
        // dossier.fields/modules
        val d = row.optJSONObject("dossier")
        if (moduleHit(d?.optJSONArray("modules"))) return false
        if (fieldHit(d?.optJSONArray("fields"))) return false
        // upload_dossier 合并字段
        val ud = row.optJSONObject("upload_dossier")
        if (moduleHit(ud?.optJSONArray("modules"))) return false
        if (fieldHit(ud?.optJSONArray("fields"))) return false
        return true
    }

    /** 去重后的 [label, value] 列表（同一事实保留较长的值） */
    fun uniquePairs(row: JSONObject): List<Pair<String, String>> {
        // Insertion order decides which label survives: dossier modules, dossier fields,
        // upload_dossier modules, upload_dossier fields, then detail lines. Later entries can only
        // lengthen an earlier value, never add a second entry for a fact already present.
        val out = ArrayList<Pair<String, String>>()
        fun putFields(fields: JSONArray?) {
            // A null array gives zero iterations, so the `!!` below is only reached with a
            // non-null array.
            for (i in 0 until (fields?.length() ?: 0)) {
                val f = fields!!.optJSONObject(i) ?: continue
                val label = f.optString("label").ifBlank { f.optString("key") }
                addUnique(out, label, f.optString("value"))
            }
        }
        val dossier = row.optJSONObject("dossier")
        dossier?.optJSONArray("modules")?.let { mods ->
            for (i in 0 until mods.length()) putFields(mods.optJSONObject(i)?.optJSONArray("fields"))
        }
        putFields(dossier?.optJSONArray("fields"))
        row.optJSONObject("upload_dossier")?.let { ud ->
            ud.optJSONArray("modules")?.let { mods ->
                for (i in 0 until mods.length()) putFields(mods.optJSONObject(i)?.optJSONArray("fields"))
            }
            putFields(ud.optJSONArray("fields"))
        }
        for (line in detailLines(row)) {
            // "订单编号 A123" splits into label "订单编号" and value "A123"; a value containing spaces,
            // such as "3 天", keeps everything after the first space.
            addUnique(out, line.substringBefore(' ').trim(), line.substringAfter(' ', ""))
        }
        return out
    }

    /** 同一事实：完全相同，或较短值（至少 4 字符）是较长值的子串 */
    private fun sameFact(a1: String, b1: String): Boolean {
        // Substrings count only from four characters: "A1234" inside "A12345" matches, but "123"
        // inside "1234" does not.
        if (a1.isEmpty() || b1.isEmpty()) return false
        if (a1 == b1) return true
        val short = if (a1.length <= b1.length) a1 else b1
        val long = if (a1.length <= b1.length) b1 else a1
        if (short.length >= 4 && long.contains(short)) return true
        return false
    }

    private fun addUnique(pairs: ArrayList<Pair<String, String>>, label: String, raw: String) {
        // Strips trailing full-width or ASCII colons and spaces, so "地址：" and "地址" compare equal.
        val lab = label.trim().trimEnd('：', ':', ' ')
        val v = dash(raw)
        if (lab.isEmpty() || v == "—") return
        val ak = aliasKey(lab)
        // Station labels match any earlier station entry whatever the value. A different label in
        // the same alias group always matches. The same label matches only when sameFact holds, so
        // an unrelated second value under one label is kept as its own pair.
        val dupIdx = pairs.indexOfFirst { p ->
            val sameLabel = p.first == lab
            val sameAlias = ak.isNotEmpty() && aliasKey(p.first) == ak
            if (ak == "station" && sameAlias) return@indexOfFirst true
            if (sameLabel && sameFact(p.second, v)) return@indexOfFirst true
            if (sameAlias && !sameLabel) return@indexOfFirst true
            false
        }
        if (dupIdx >= 0) {
            val old = pairs[dupIdx]
            // The kept label is the first one seen. For example, (地址, "天河路1号") followed by (建站地址,
            // "广州市天河路1号") keeps 地址 with the longer value. An alias match with an unrelated value
            // leaves the old pair and drops the new one.
            if (sameFact(old.second, v) && v.length > old.second.length) {
                pairs[dupIdx] = old.first to v
            }
            return
        }
        pairs.add(lab to v)
    }

    /** 卡片展示行（可附 SLA 超时/剩余/截止） */
    fun cardLines(row: JSONObject, sla: Boolean = false, slaKind: String = ""): List<String> {
        // Without SLA this gives six lines for the two OAMS platforms and five otherwise, plus 派单
        // when present; sla adds one more line.
        val oams = isOams(row.optString("platform"))
        val out = mutableListOf<String>()
        out.add("工单号 ${dash(row, "wo_no")} · ${dash(row, "status")}")
        if (oams) {
            out.add("状态类型 ${dash(row, "wo_category").let { if (it == "—") dash(row, "type_name") else it }}")
            out.add("工单备注 ${dash(row, "wo_remark")}")
        } else {
            out.add("任务类型 ${dash(row, "type_name")}")
        }
        out.add("${dash(row, "platform_label")} · 订单编号 ${dash(row, "order_no")}")
        out.add("地址 ${dash(row, "address")}")
        out.add("负责人 ${dash(row, "responsible")}")
        val assigned = dash(row, "assigned_at")
        if (assigned != "—") out.add("派单 $assigned")
        // Only slaKind selects the overdue line here; the row's overdue flag is not read in this
        // method.
        if (sla && slaKind == "overdue") {
            val od = dash(row, "overdue_days")
            val over = if (od == "—") "已超时" else "超时 $od 天"
            val dl = dash(row, "deadline_at")
            out.add(
                if (dl == "—") "$over · 罚款 ${dash(row, "fine_yuan")} 元"
                else "$over · 罚款 ${dash(row, "fine_yuan")} 元 · 截止 $dl"
            )
        } else if (sla) {
            out.add("剩余 ${dash(row, "remaining_days")} 天 · 截止 ${dash(row, "deadline_at")}")
        }
        return out
    }

    /**
     * A non-blank copy_text is used as is, with the SLA lines appended; the template below is
     * built only when it is blank.
     */
    fun text(row: JSONObject, sla: Boolean = false, slaKind: String = ""): String {
        val copy = row.optString("copy_text").trim()
        val extra = slaExtra(row, sla, slaKind)
        if (copy.isNotEmpty()) {
            return if (extra.isNotEmpty()) copy + "\n" + extra.joinToString("\n") else copy
        }
        val oams = isOams(row.optString("platform"))
        val lines = ArrayList<String>()
        // The platform line is left out when missing, while the other template lines still print
        // "—".
        dash(row.optString("platform_label")).takeIf { it != "—" }?.let {
            lines.add("平台：$it")
        }
        lines.add("工单号：${dash(row, "wo_no")}")
        lines.add("状态：${dash(row, "status")}")
        if (oams) {
            lines.add("状态类型：${dash(row, "wo_category").let { if (it == "—") dash(row, "type_name") else it }}")
            lines.add("工单备注：${dash(row, "wo_remark")}")
        } else {
            lines.add("任务类型：${dash(row, "type_name")}")
        }
        lines.add("用户姓名：${dash(row.optString("station_name").ifBlank { row.optString("title") })}")
        lines.add("联系方式：${dash(row, "phone")}")
        lines.add("身份证号码：${dash(row, "id_card")}")
        lines.add("订单编号：${dash(row.optString("order_no"))}")
        lines.add("建站地址：${dash(row, "address")}")
        lines.add("负责人：${dash(row, "responsible")}")
        val assigned = dash(row, "assigned_at")
        if (assigned != "—") lines.add("派单：$assigned")
        lines.addAll(extra)
        return lines.joinToString("\n")
    }

    /**
     * Empty when sla is false. The overdue branch is taken for slaKind "overdue" or a true overdue
     * flag. Fine and basis lines follow only when present, and basis is checked for blankness but
     * not dashed.
     */
    private fun slaExtra(row: JSONObject, sla: Boolean, slaKind: String): List<String> {
        if (!sla) return emptyList()
        val ex = ArrayList<String>()
        if (slaKind == "overdue" || row.optBoolean("overdue")) {
            val od = dash(row, "overdue_days")
            ex.add("超时天数：${if (od == "—") "已超时" else od}")
        } else {
            ex.add("剩余天数：${dash(row, "remaining_days")}")
            ex.add("截止：${dash(row, "deadline_at")}")
        }
        val assigned = dash(row, "assigned_at")
        if (assigned != "—") ex.add("派单：$assigned")
        val fine = dash(row, "fine_yuan")
        if (fine != "—") ex.add("罚款：$fine 元")
        val basis = row.optString("fine_basis")
        if (basis.isNotBlank()) ex.add("依据：$basis")
        return ex
    }

    fun itemKey(row: JSONObject): String {
        val p = row.optString("platform")
        // The id falls back from wo_id to wo_no to id, so platform "hyyw" with only wo_no "W1"
        // gives "hyyw:W1"; copyPerson looks up dossiers by this key.
        val wo = row.optString("wo_id").ifBlank { row.optString("wo_no").ifBlank { row.optString("id") } }
        return "$p:$wo"
    }

    /**
     * 以档案 dossier.fields 为准复制；没有可用字段时回退到 text。
     */
    fun fromDossier(row: JSONObject, sla: Boolean = false, slaKind: String = ""): String {
        // Only top-level dossier.fields is read here, not modules. Entries with blank labels are
        // skipped, and empty values print as "—". text is used when the array is missing or empty,
        // or has no labelled entry.
        val fields = row.optJSONObject("dossier")?.optJSONArray("fields")
        if (fields != null && fields.length() > 0) {
            val lines = ArrayList<String>()
            for (i in 0 until fields.length()) {
                val f = fields.optJSONObject(i) ?: continue
                val label = f.optString("label")
                if (label.isNotBlank()) lines.add(label + "：" + dash(f.optString("value")))
            }
            if (lines.isNotEmpty()) return lines.joinToString("\n")
        }
        return text(row, sla, slaKind)
    }

    fun copyPlain(ctx: Context, raw: String, ok: String = "已复制全部") {
        // A blank result or a lone "—" shows the no-content toast and leaves the clipboard
        // untouched.
        val t = raw.trim()
        if (t.isEmpty() || t == "—") {
            Toast.makeText(ctx, "没有可复制的内容", Toast.LENGTH_SHORT).show()
            return
        }
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("work-order", t))
        Toast.makeText(ctx, ok, Toast.LENGTH_SHORT).show()
    }

    fun copy(ctx: Context, row: JSONObject, sla: Boolean = false, slaKind: String = "", ok: String = "已复制全部") {
        copyPlain(ctx, fromDossier(row, sla, slaKind), ok)
    }

    fun copyPerson(
        ctx: Context,
        items: JSONArray,
        dossiers: Map<String, JSONObject> = emptyMap(),
        sla: Boolean = false,
        slaKind: String = "",
    ) {
        val blocks = ArrayList<String>()
        // Items that are not JSON objects are skipped. Blocks are joined by a blank line, and if
        // every block is empty copyPlain gets "" and shows the no-content toast.
        for (i in 0 until items.length()) {
            val it = items.optJSONObject(i) ?: continue
            val dossier = dossiers[itemKey(it)]
            // A dossier found under the item's key replaces the item completely, so its fields,
            // and its SLA values, are read from the dossier object instead of the item.
            val t = fromDossier(dossier ?: it, sla, slaKind).trim()
            if (t.isNotEmpty()) blocks.add(t)
        }
        copyPlain(ctx, blocks.joinToString("\n\n"))
    }
}
