/*
 * Parses a JSON reply into an Info snapshot of platform accounts, and reconciles that snapshot
 * with a cross-device vault and a local cache. An Info holds a flat items list plus per-card
 * groups and history, and each card carries its own platform rows. vaultItems turns a vault object
 * into rows, and mergeVault folds those rows into a live result. mergeCache fills gaps in a live
 * result from a cached one, and shouldReplaceCache decides whether the live result may overwrite
 * that cache. The object keeps no mutable state, and hasAccounts is the username test the cache
 * helpers share.
 */
package com.melteno.pvops.agent

import org.json.JSONArray
import org.json.JSONObject

object WorkshopPlatformsLogic {
    data class Platform(
        val key: String,
        val name: String,
        val username: String,
        val hasPassword: Boolean,
        /** 明文密码，缺省为空 */
        val password: String = "",
    )

    data class Group(
        val phone: String = "",
        val tail: String = "",
        val primary: Boolean = false,
        val source: String = "",
        val platforms: List<Platform> = emptyList(),
    )

    data class Info(
        val ok: Boolean,
        val items: List<Platform>,
        val groups: List<Group> = emptyList(),
        val history: List<Group> = emptyList(),
        val phone: String = "",
        val connectionLabel: String = "",
        val pairState: String = "",
        val paired: Boolean = false,
        val hint: String = "",
        val message: String = "",
    )

    fun empty(ok: Boolean = false, message: String = ""): Info = Info(ok = ok, items = emptyList(), message = message)

    fun parse(body: String): Info {
        val raw = body.trim()
        /**
         * A blank body gives ok=false with an empty message, but malformed JSON lands in the catch
         * and gives ok=false with a failure message. A reply without an ok field counts as
         * successful.
         */
        if (raw.isBlank()) return empty()
        return try {
            val d = JSONObject(raw)
            Info(
                ok = d.optBoolean("ok", true),
                items = parsePlatforms(d.optJSONArray("items")),
                groups = parseGroups(d.optJSONArray("groups"), ""),
                history = parseGroups(d.optJSONArray("history"), "isolated"),
                phone = d.optString("phone"),
                connectionLabel = d.optString("connection_label"),
                pairState = d.optString("pair_state"),
                paired = d.optBoolean("paired"),
                hint = d.optString("hint"),
                message = d.optString("message"),
            )
        } catch (_: Exception) {
            empty(message = "读取失败")
        }
    }

    /**
     * mapOf keeps insertion order, so this map fixes both which keys are considered and the order
     * of the rows that vaultItems and mergeVault return.
     */
    private val PLATFORM_NAMES = mapOf(
        "ops" to "华夏惠租",
        "hyyw" to "光伏生活",
        "skyworth" to "电力小维",
    )

    /** 跨设备凭证库（自己保险库）里的三个平台账号；缺失/空返回空 */
    fun vaultItems(platforms: JSONObject): List<Platform> {
        val list = ArrayList<Platform>()
        for ((key, label) in PLATFORM_NAMES) {
            // A key that is missing or has a blank username is skipped. The password is kept
            // untrimmed, so a whitespace-only password gives hasPassword=false.
            val v = platforms.optJSONObject(key) ?: continue
            val username = v.optString("username").trim()
            if (username.isBlank()) continue
            val password = v.optString("password")
            list.add(Platform(key, label, username, hasPassword = password.isNotBlank(), password = password))
        }
        return list
    }

    /**
     * 按三个平台合并实时账号与保险库账号：实时账号优先，空的 username/password 用保险库补，
     * 结果写入 items 并置 ok=true。保险库无账号或合并后没有任何账号时原样返回。
     *
     * 实时 items 有账号时以 items 为准，否则取 groups 与 history 里各卡的格子。
     */
    fun mergeVault(live: Info, vault: List<Platform>): Info {
        // A vault with no usable username or password leaves live untouched, including its ok
        // flag.
        if (vault.none { it.username.isNotBlank() || it.password.isNotBlank() }) return live
        val vaultByKey = vault.associateBy { it.key }
        val allGroups = (live.groups + live.history).flatMap { it.platforms }
        // associateBy keeps the last row for each key. If a group card has ops user "a" and a
        // history card has ops user "b", the ops entry here is "b", because history is appended
        // after groups.
        val liveByKey = (if (live.items.any { it.username.isNotBlank() || it.password.isNotBlank() }) live.items else allGroups).associateBy { it.key }
        val items = PLATFORM_NAMES.map { (key, label) ->
            val lp = liveByKey[key]
            val vp = vaultByKey[key]
            // Each field is filled on its own. A live row with user "u1" and a blank password,
            // plus a vault row with password "p", yields u1/p with hasPassword true.
            val username = lp?.username.orEmpty().ifBlank { vp?.username.orEmpty() }
            val password = lp?.password.orEmpty().ifBlank { vp?.password.orEmpty() }
            Platform(
                key,
                lp?.name.ifNullOrBlank(label),
                username,
                hasPassword = lp?.hasPassword == true || password.isNotBlank(),
                password = password,
            )
        }.filter { it.username.isNotBlank() || it.hasPassword }
        if (items.isEmpty()) return live
        return live.copy(ok = true, items = items)
    }

    /**
     * A live row with a null or blank name falls back to the built-in label.
     */
    private fun String?.ifNullOrBlank(fallback: String): String = if (this.isNullOrBlank()) fallback else this

    /**
     * 用本机缓存兜底实时结果：实时 ok=false 或账号格全空时，若缓存有账号，
     * 则用缓存补实时里空的 items/groups/history/phone/hint。
     */
    fun mergeCache(live: Info, cached: Info?): Info {
        if (cached == null) return live
        // 实时拉取成功且有账号就直接用实时结果
        val liveUsable = live.ok && hasAccounts(live)
        if (liveUsable) return live
        // A cache without usernames cannot help, so a failed or empty live result passes through
        // as it is. In every merge, ok, connectionLabel, pairState, paired and message still come
        // from live.
        if (!hasAccounts(cached)) return live
        return live.copy(
            items = if (live.items.any { it.username.isNotBlank() }) live.items else cached.items,
            groups = if (live.groups.isEmpty()) cached.groups else live.groups,
            history = if (live.history.isEmpty()) cached.history else live.history,
            phone = live.phone.ifBlank { cached.phone },
            hint = live.hint.ifBlank { cached.hint },
        )
    }

    /**
     * Only usernames count here; a row that has only a password does not make hasAccounts true.
     */
    fun hasAccounts(info: Info): Boolean =
        info.items.any { it.username.isNotBlank() } ||
            info.groups.any { g -> g.platforms.any { it.username.isNotBlank() } } ||
            info.history.any { g -> g.platforms.any { it.username.isNotBlank() } }

    /** 仅当实时拉取成功，且实时带账号或旧缓存本身无账号时才覆盖旧缓存 */
    fun shouldReplaceCache(live: Info, cached: Info?): Boolean {
        // For example, if live is ok but has no usernames and the cache has some, the result is
        // false, so the older cache is kept.
        if (!live.ok) return false
        if (hasAccounts(live)) return true
        return cached == null || !hasAccounts(cached)
    }

    private fun parsePlatforms(arr: JSONArray?): List<Platform> {
        if (arr == null) return emptyList()
        val out = ArrayList<Platform>()
        for (i in 0 until arr.length()) {
            // Array entries that are not objects are skipped, so the result may be shorter than
            // the array.
            out.add(parsePlatform(arr.optJSONObject(i) ?: continue))
        }
        return out
    }

    private fun parseGroups(arr: JSONArray?, sourceFallback: String): List<Group> {
        if (arr == null) return emptyList()
        val out = ArrayList<Group>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                Group(
                    phone = o.optString("phone"),
                    tail = o.optString("tail"),
                    primary = o.optBoolean("primary"),
                    source = o.optString("source").ifBlank { sourceFallback },
                    platforms = parsePlatforms(o.optJSONArray("platforms")),
                ),
            )
        }
        return out
    }

    private fun parsePlatform(row: JSONObject): Platform {
        val pwd = row.optString("password")
        return Platform(
            key = row.optString("key"),
            name = row.optString("name"),
            username = row.optString("username"),
            // has_password 为 false 但带明文密码时也算有密码
            hasPassword = row.optBoolean("has_password") || pwd.isNotBlank(),
            password = pwd,
        )
    }
}
