/*
 * Holds the constants and pure helpers behind a bill and settlement picker. It parses a JSON plan
 * into groups and regions, and builds a picks map from group id to chosen kinds. The toggle
 * methods change that map, and selectionsArray and pickedCount read it. An empty kind set means a
 * group is not picked. The seeding methods leave out groups with zero or negative rows.
 */
package com.melteno.pvops.agent

import org.json.JSONArray
import org.json.JSONObject

object BillMakeCopy {
    /**
     * downloadMime returns this for every name that does not end in .zip.
     */
    const val MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    const val ZIP_MIME = "application/zip"

    const val TITLE = "对账单结算单"
    const val HINT =
        "上传总表后先分析地区和公司。勾要做的地区，每家可以单独出对账单、结算单或两个都出，不必全表一模一样。" +
            "电量只取上网电量。发电量为0的户整份材料都不出。不含税=上网电费÷1.13。" +
            "额外汇总结算单只给这三家全称：示例甲号企业、示例乙号企业、示例丙号企业。" +
            "示例乙号、示例丙号用月份+公司全称；达州市区示例丁号必须带-达州市区。示例戊号不是这三家。" +
            "其余只要原件版结算单+对账单，命名地区+公司+月份。桌面只放一个对账单结算单文件夹，里面按地区再分对账单和结算单，旁边直接一份压缩包，含全部材料，方便转发。" +
            "D盘存档固定覆盖同一份表和压缩包.zip，并按日期再留一份分类。"

    const val PACK_BANNER =
        "按源表列填表。发电量为0的户整份材料都不出。" +
            "桌面只放一个对账单结算单文件夹，里面按地区再分对账单和结算单，旁边直接一份压缩包，含全部材料，方便转发。" +
            "电量金额跟原始材料走。D盘存档固定覆盖同一份表和压缩包.zip。"

    data class PlanGroup(
        val id: String,
        val region: String,
        val month: String,
        val company: String,
        val grid: String,
        val rows: Int,
        val skippedZero: Int,
        val kinds: List<String>,
    )

    data class PlanRegion(
        val name: String,
        val rows: Int,
        val companies: Int,
    )

    /**
     * Unknown kinds come back unchanged, so a new kind still shows its raw key as the label.
     */
    fun kindLabel(kind: String): String {
        return when (kind) {
            "bill" -> "对账单"
            "settle" -> "结算单"
            "settle_original" -> "结算单原件"
            "zip" -> "整包"
            else -> kind
        }
    }

    /**
     * Case-insensitive substring test that accepts both the hyphen and the underscore spelling.
     */
    fun isPath(path: String): Boolean {
        val p = path.lowercase()
        return p.contains("bill-make") || p.contains("bill_make")
    }

    /**
     * Case-insensitive, and only these three extensions match: "A.XLSX" passes while "a.xls" does
     * not.
     */
    fun isSpreadsheetName(name: String): Boolean {
        val n = name.lowercase()
        return n.endsWith(".xlsx") || n.endsWith(".xlsm") || n.endsWith(".xltx")
    }

    fun isZipName(name: String): Boolean {
        return name.lowercase().endsWith(".zip")
    }

    fun downloadMime(name: String): String {
        return if (isZipName(name)) ZIP_MIME else MIME
    }

    /**
     * A null plan or a missing groups array gives an empty list. Entries that are not objects are
     * skipped. Missing fields fall back to "" or 0 through the opt getters.
     */
    fun parseGroups(plan: JSONObject?): List<PlanGroup> {
        val arr = plan?.optJSONArray("groups") ?: return emptyList()
        val out = ArrayList<PlanGroup>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val kinds = o.optJSONArray("kinds")
            val kl = ArrayList<String>()
            if (kinds != null) {
                for (j in 0 until kinds.length()) kl.add(kinds.optString(j))
            }
            // A missing or empty kinds array defaults to bill plus settle, so every parsed group
            // offers at least one kind.
            if (kl.isEmpty()) kl.addAll(listOf("bill", "settle"))
            out.add(
                PlanGroup(
                    id = o.optString("id"),
                    region = o.optString("region"),
                    month = o.optString("month"),
                    company = o.optString("company"),
                    grid = o.optString("grid"),
                    rows = o.optInt("rows"),
                    skippedZero = o.optInt("skipped_zero"),
                    kinds = kl,
                )
            )
        }
        return out
    }

    fun parseRegions(plan: JSONObject?): List<PlanRegion> {
        val arr = plan?.optJSONArray("regions") ?: return emptyList()
        val out = ArrayList<PlanRegion>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                PlanRegion(
                    name = o.optString("name"),
                    rows = o.optInt("rows"),
                    companies = o.optInt("companies"),
                )
            )
        }
        return out
    }

    /**
     * Selects every offered kind for each group with positive rows and a non-blank id.
     * LinkedHashMap keeps plan order for selectionsArray.
     */
    fun defaultPicks(groups: List<PlanGroup>): MutableMap<String, MutableSet<String>> {
        val m = LinkedHashMap<String, MutableSet<String>>()
        for (g in groups) {
            if (g.rows <= 0 || g.id.isBlank()) continue
            m[g.id] = g.kinds.toMutableSet()
        }
        return m
    }

    fun applyPreset(
        groups: List<PlanGroup>,
        kinds: List<String>,
    ): MutableMap<String, MutableSet<String>> {
        val m = LinkedHashMap<String, MutableSet<String>>()
        for (g in groups) {
            if (g.rows <= 0 || g.id.isBlank()) continue
            // Keeps only preset kinds the group offers. For example, preset [settle] on a group
            // offering [bill] gives an empty set, which counts as unpicked.
            m[g.id] = kinds.filter { it in g.kinds }.toMutableSet()
        }
        return m
    }

    fun regionOn(
        groups: List<PlanGroup>,
        picks: Map<String, Set<String>>,
        region: String,
    ): Boolean {
        // Only groups with positive rows decide the result, so a region without such groups is
        // off.
        val sub = groups.filter { it.region == region && it.rows > 0 }
        if (sub.isEmpty()) return false
        // An id absent from picks counts as empty, so one unpicked group turns the whole region
        // off.
        return sub.all { (picks[it.id] ?: emptySet()).isNotEmpty() }
    }

    fun toggleRegion(
        groups: List<PlanGroup>,
        picks: MutableMap<String, MutableSet<String>>,
        region: String,
    ) {
        val on = regionOn(groups, picks, region)
        for (g in groups.filter { it.region == region && it.rows > 0 }) {
            // Fully on clears every group, otherwise every group is refilled. For example, with
            // one of two groups picked, both get all their kinds.
            picks[g.id] = if (on) mutableSetOf() else g.kinds.toMutableSet()
        }
    }

    fun toggleKind(
        picks: MutableMap<String, MutableSet<String>>,
        id: String,
        kind: String,
    ) {
        // Creates a set for an unseen id, so the first toggle adds the kind.
        val set = picks.getOrPut(id) { mutableSetOf() }
        if (set.contains(kind)) set.remove(kind) else set.add(kind)
    }

    fun groupTitle(row: PlanGroup): String =
        "${row.company} · ${row.month} · ${row.rows}户"

    fun groupSub(row: PlanGroup): String {
        val sub = ArrayList<String>()
        // The grid tag appears only for an exact match on this value.
        if (row.grid == "地网") sub.add("地网")
        if (row.skippedZero > 0) sub.add("无电量${row.skippedZero}")
        return sub.joinToString(" · ")
    }

    fun visibleGroups(groups: List<PlanGroup>, query: String): List<PlanGroup> {
        val q = query.trim()
        if (q.isEmpty()) return groups
        // Plain case-sensitive substring match on company or region.
        return groups.filter { it.company.contains(q) || it.region.contains(q) }
    }

    /** 搜索后只保留当前可见公司，隐藏行不参与生成。 */
    fun pickVisibleOnly(
        groups: List<PlanGroup>,
        query: String,
    ): MutableMap<String, MutableSet<String>> {
        val visible = visibleGroups(groups, query).map { it.id }.toSet()
        val m = LinkedHashMap<String, MutableSet<String>>()
        for (g in groups) {
            // Unlike defaultPicks, blank ids are not skipped here.
            if (g.rows <= 0) continue
            // Hidden groups get empty sets instead of being removed, so they stay in the map but
            // selectionsArray drops them.
            m[g.id] =
                if (visible.contains(g.id)) {
                    g.kinds.toMutableSet()
                } else {
                    mutableSetOf()
                }
        }
        return m
    }

    fun selectionsArray(picks: Map<String, Set<String>>): JSONArray {
        val arr = JSONArray()
        for ((id, kinds) in picks) {
            // Blank ids and empty sets are omitted. Each remaining entry becomes an object with id
            // and a kinds array.
            if (id.isBlank() || kinds.isEmpty()) continue
            val ks = JSONArray()
            for (k in kinds) ks.put(k)
            arr.put(JSONObject().put("id", id).put("kinds", ks))
        }
        return arr
    }

    /**
     * Counts groups with at least one kind, not the total number of kinds.
     */
    fun pickedCount(picks: Map<String, Set<String>>): Int =
        picks.values.count { it.isNotEmpty() }

}
