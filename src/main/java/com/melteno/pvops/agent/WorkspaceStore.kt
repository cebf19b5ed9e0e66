/*
 * Keeps the list of workspaces as one JSON array string in SharedPreferences, and builds
 * workspaces either from a pairing result or, once, from the older single-pairing settings in
 * Prefs. Reads in upsert and updatePairPin go through list, which runs the legacy migration before
 * parsing, and every write replaces the whole array using apply. parse and stringify are the codec
 * pair: parse drops items that are not objects or that have a blank id, and stringify leaves out
 * accountTail and updateHubUrl when they are blank.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.content.SharedPreferences
import com.melteno.pvops.agent.WorkspaceLogic.Workspace

import org.json.JSONArray
import org.json.JSONObject

/** 工作台清单持久化（SharedPreferences JSON）。 */
object WorkspaceStore {

    private const val PREFS = ""
    private const val KEY = "workspaces_json"

    /** 读取全部；清单为空时先尝试从旧的「单一配对」配置迁移。 */
    fun list(context: Context): List<Workspace> {
        // Migration runs before the read so that the first call after an upgrade returns the
        // legacy pairing as one entry instead of an empty list.
        migrateLegacyIfNeeded(context)
        return parse(sp(context).getString(KEY, null))
    }

    fun upsert(context: Context, workspace: Workspace) {
        // WorkspaceLogic.upsert decides how the new item merges with the current list, and the
        // whole resulting list replaces the stored string.
        val next = WorkspaceLogic.upsert(list(context), workspace)
        sp(context).edit().putString(KEY, stringify(next)).apply()
    }

    fun clearAll(context: Context) {
        // Only the list key is removed and the legacy Prefs pairing is kept, so while
        // Prefs.isPaired is true the next list call migrates it back in as a single entry.
        sp(context).edit().remove(KEY).apply()
    }

    /**
     * 把全部工作台的 pairPin 改为新 PIN；清单为空或已全部一致时不写入。
     */
    fun updatePairPin(context: Context, pin: String) {
        // Example: " 1234 " becomes "1234". If every workspace already holds "1234", nothing is
        // written. An empty list also writes nothing, because all is true on an empty list.
        val trimmed = pin.trim()
        if (trimmed.isBlank()) return
        val current = list(context)
        if (current.all { it.pairPin == trimmed }) return
        val next = current.map { it.copy(pairPin = trimmed) }
        sp(context).edit().putString(KEY, stringify(next)).apply()
    }

    /** 由一次配对结果（PairInfo + 输入）构造工作台。 */
    fun fromPairing(
        info: PairInfo,
        host: String,
        pin: String?,
        platforms: List<String>
    ): Workspace {
        // The public URL falls back to the trimmed backendUrl when publicBackendUrl is null or
        // blank, so the identity below always has a backend address to work with.
        val publicUrl = info.publicBackendUrl
            ?.trim()?.trimEnd(*charArrayOf()).orEmpty()
            .ifBlank { info.backendUrl.trim().trimEnd(*charArrayOf()) }
        // The id comes from the workstation id, the public URL and the host; parse later drops any
        // stored entry whose id is blank.
        val id = WorkspaceLogic.identityOf(info.workstationId, publicUrl, host)
        // The demo flag is passed to both labelOf and normalizePlatforms.
        val demo = platforms == listOf("")
        return Workspace(
            id = id,
            label = WorkspaceLogic.labelOf(info.workstationName, host, demo),
            host = host.trim(),
            backendUrl = info.backendUrl.trim().trimEnd(*charArrayOf()),
            frontendUrl = info.frontendAgentUrl.trim(),
            publicBackendUrl = publicUrl,
            lanBackendUrl = info.lanBackendUrl?.trim()?.trimEnd(*charArrayOf()).orEmpty(),
            lanFrontendUrl = info.lanFrontendAgentUrl?.trim()?.trimEnd(*charArrayOf()).orEmpty(),
            agentToken = info.agentToken.trim(),
            pairPin = pin?.trim().orEmpty(),
            platforms = WorkspaceLogic.normalizePlatforms(platforms, demo),
            accountTail = (info.accountTail ?: "").trim(),
            updateHubUrl = (info.updateHubUrl ?: "").trim()
        )
    }

    // ---------- 序列化（org.json；非对象项与 id 为空的项跳过） ----------

    fun parse(raw: String?): List<Workspace> {
        // A missing or blank stored string means there is no list yet, so an empty result is
        // returned without touching JSON.
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            val out = ArrayList<Workspace>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val platforms = ArrayList<String>()
                val pa = o.optJSONArray("platforms")
                if (pa != null) {
                    for (j in 0 until pa.length()) {
                        // Blank platform names are removed before normalizePlatforms, which here
                        // is always called with demo set to false.
                        val s = pa.optString(j).trim()
                        if (s.isNotBlank()) platforms.add(s)
                    }
                }
                val ws = Workspace(
                    id = o.optString("").trim(),
                    label = o.optString("label"),
                    host = o.optString("host"),
                    backendUrl = o.optString("backendUrl"),
                    frontendUrl = o.optString("frontendUrl"),
                    publicBackendUrl = o.optString("publicBackendUrl"),
                    lanBackendUrl = o.optString("lanBackendUrl"),
                    lanFrontendUrl = o.optString("lanFrontendUrl"),
                    agentToken = o.optString("agentToken"),
                    pairPin = o.optString("pairPin"),
                    platforms = WorkspaceLogic.normalizePlatforms(platforms, false),
                    accountTail = o.optString("accountTail"),
                    updateHubUrl = o.optString("updateHubUrl")
                )
                if (ws.id.isNotBlank()) out.add(ws)
            }
            out
        } catch (e: Exception) {
            // 损坏的清单：视为空（不清除已保存的当前工作台配置 [Prefs]）。
            emptyList()
        }
    }

    fun stringify(list: List<Workspace>): String {
        val arr = JSONArray()
        for (w in list) {
            arr.put(JSONObject().apply {
                put("", w.id)
                put("label", w.label)
                put("host", w.host)
                put("backendUrl", w.backendUrl)
                put("frontendUrl", w.frontendUrl)
                put("publicBackendUrl", w.publicBackendUrl)
                put("lanBackendUrl", w.lanBackendUrl)
                put("lanFrontendUrl", w.lanFrontendUrl)
                put("agentToken", w.agentToken)
                put("pairPin", w.pairPin)
                val pArr = JSONArray()
                w.platforms.forEach { pArr.put(it) }
                put("platforms", pArr)
                // When a key is omitted, parse's optString reads it back as an empty string, so
                // blank values survive a round trip.
                if (w.accountTail.isNotBlank()) put("accountTail", w.accountTail)
                if (w.updateHubUrl.isNotBlank()) put("updateHubUrl", w.updateHubUrl)
            })
        }
        return arr.toString()
    }

    /** 旧版只存单条配对（Prefs.isPaired）。若清单为空且旧配对存在，迁移为一项工作台。 */
    private fun migrateLegacyIfNeeded(context: Context) {
        // This check reads the raw key through parse rather than list, because list calls this
        // method and using it here would recurse.
        if (parse(sp(context).getString(KEY, null)).isNotEmpty()) return
        // With no legacy pairing there is nothing to migrate, and this check runs again on every
        // list call while the stored list stays empty.
        if (!Prefs.isPaired(context)) return
        val publicUrl = Prefs.publicBackendUrl(context)
        val host = Prefs.pcIp(context)
        // No workstation id is passed here, so the identity depends only on the stored public URL
        // and the PC address.
        val id = WorkspaceLogic.identityOf(null, publicUrl, host)
        val legacy = Workspace(
            id = id,
            label = WorkspaceLogic.labelOf(null, host, false),
            host = host,
            backendUrl = Prefs.backendUrl(context),
            frontendUrl = Prefs.frontendUrl(context),
            publicBackendUrl = publicUrl,
            lanBackendUrl = Prefs.lanBackendUrl(context),
            lanFrontendUrl = Prefs.lanFrontendUrl(context),
            agentToken = Prefs.agentToken(context),
            pairPin = Prefs.pairPin(context),
            platforms = WorkspaceLogic.ALL_PLATFORMS
        )
        sp(context).edit().putString(KEY, stringify(listOf(legacy))).apply()
    }

    private fun sp(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
