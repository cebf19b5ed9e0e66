/*
 * Turns typed company queries and JSON lookup or saved-list responses into plain data objects, and
 * checks shareholder-to-capital save input before use. parseQueries cleans multi-line input into
 * unique names, parseLookup converts one query's response into a group of shareholder match rows,
 * and saveRequest validates a shareholder and capital pair. No state is kept between calls; each
 * function reads only its arguments.
 */
package com.melteno.pvops.agent

import org.json.JSONArray
import org.json.JSONObject

/**
 * 查公司与登记股东
 *
 * - 拆分查询文本、解析查询返回的匹配行、登记请求校验
 */
object CompanyOwnershipLogic {
    /**
     * Trimmed lines shorter than this are dropped and flagged, so "A" is skipped but "AB" is kept.
     */
    const val MIN_LEN = 2
    const val KEYWORD_HINT = "公司全称或信用代码，回车查多家"
    const val CAPITAL_HINT = "填写资方名称"

    data class QueryPlan(
        val names: List<String>,
        val message: String,
        val skippedShort: Boolean,
    ) {
        /**
         * ok depends only on names; message is non-empty exactly when names is empty.
         */
        val ok: Boolean get() = names.isNotEmpty()
    }

    data class MatchRow(
        val shareholderCompany: String,
        val owner: String,
        val missingOwner: Boolean,
        val hint: String,
    )

    data class LookupGroup(
        val queried: String,
        val company: String,
        val ok: Boolean,
        val hint: String,
        val matches: List<MatchRow>,
    ) {
        /**
         * True when no match row survived parsing, leaving only the group hint.
         */
        val hintOnly: Boolean get() = matches.isEmpty()
    }

    data class SaveRequest(
        val ok: Boolean,
        val shareholderCompany: String,
        val capital: String,
        val message: String,
    )

    data class SavedRow(
        val company: String,
        val owner: String,
    )

    fun parseQueries(raw: String): QueryPlan {
        val names = mutableListOf<String>()
        var skipped = false
        /**
         * trim also strips a trailing '\r', so CRLF input gives the same names as LF input.
         */
        raw.split('\n').forEach { line ->
            val nameText = line.trim()
            if (nameText.isEmpty()) return@forEach
            if (nameText.length < MIN_LEN) {
                skipped = true
                return@forEach
            }
            // Keeps the first occurrence and input order: "A公司\nA公司\nB" gives ["A公司"] with
            // skippedShort true.
            if (names.contains(nameText).not()) names.add(nameText)
        }
        if (names.isEmpty()) {
            // The message tells a too-short entry apart from input that was entirely blank.
            val message = if (skipped) "公司全称或统一社会信用代码至少 $MIN_LEN 个字" else "请填写公司全称或统一社会信用代码"
            return QueryPlan(emptyList(), message, skipped)
        }
        return QueryPlan(names, "", skipped)
    }

    fun parseLookup(queried: String, raw: JSONObject?): LookupGroup {
        val asked = queried.trim()
        if (raw == null) {
            // A null response becomes a failed group that echoes the trimmed query as its company.
            return LookupGroup(asked, asked, false, "电脑没连上", emptyList())
        }
        val company = raw.optString("company").trim().ifBlank { asked }
        val ok = raw.optBoolean("ok", false)
        // The fallback hint depends on ok, so a blank hint never reaches the group.
        val hint = raw.optString("hint").trim().ifBlank { if (ok) "没有更多说明" else "没有查到" }
        val rawMatches: JSONArray? = raw.optJSONArray("matches")
        val matches = buildList {
            if (rawMatches == null) return@buildList
            for (index in 0 until rawMatches.length()) {
                // Non-object entries and entries with a blank company are dropped without any
                // marker.
                val item = rawMatches.optJSONObject(index) ?: continue
                val shareholder = item.optString("company").trim()
                if (shareholder.isEmpty()) continue
                val owner = item.optString("owner").trim()
                val matchHint = item.optString("hint").trim()
                    .ifBlank { if (owner.isEmpty()) "快查表没有这家" else "" }
                add(MatchRow(shareholder, owner, owner.isEmpty(), matchHint))
            }
        }
        return LookupGroup(asked, company, ok, hint, matches)
    }

    fun saveRequest(shareholderCompany: String, capital: String): SaveRequest {
        val shareholder = shareholderCompany.trim()
        val owner = capital.trim()
        // The shareholder is checked before the capital, and a missing capital still returns the
        // trimmed shareholder.
        if (shareholder.isEmpty()) return SaveRequest(false, "", "", "请填写股东公司")
        if (owner.isEmpty()) return SaveRequest(false, shareholder, "", "请填写资方")
        return SaveRequest(true, shareholder, owner, "")
    }

    fun saveRequest(row: MatchRow, capital: String): SaveRequest {
        return saveRequest(row.shareholderCompany, capital)
    }

    fun parseSaved(raw: JSONObject?): List<SavedRow> {
        // A null response or one without a "rows" array gives an empty list.
        val rows = raw?.optJSONArray("rows") ?: return emptyList()
        return buildList {
            for (index in 0 until rows.length()) {
                val item = rows.optJSONObject(index) ?: continue
                val company = item.optString("company").trim()
                val owner = item.optString("owner").trim()
                // A row is kept only if it has both a company and an owner.
                if (company.isEmpty() || owner.isEmpty()) continue
                add(SavedRow(company, owner))
            }
        }
    }

    /**
     * Company "X" and owner "Y" give "X → Y".
     */
    fun savedLine(row: SavedRow): String = "${row.company} → ${row.owner}"
}
