/*
 * Holds the Android-free JSON operations behind the account vault: parsing, merging a partial
 * update into the stored document, removing login keys, and reading single fields. merge,
 * mergePlatforms and dropLogin copy their input through toString before changing it, so the
 * caller's objects are left untouched.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

/**
 * 账号仓库的纯逻辑（无 Android 依赖）。
 *
 * 仓库文件：应用私有 pv_account_vault.json
 *   { bind_phone, platforms_cache, account_tail, phone_device_id, platforms: { key: {username,password} } }
 *
 * - merge：深合并，只有「有值」才覆盖；incoming 省略或空串不会擦旧值。
 */
object AccountVaultLogic {
    /** 仓库文件名。 */
    const val FILE_NAME = "pv_account_vault.json"

    /** 解析仓库 JSON；空或损坏时返回空对象。 */
    fun parse(raw: String?): JSONObject {
        if (raw.isNullOrBlank()) return JSONObject()
        return try {
            JSONObject(raw)
        } catch (_: Exception) {
            JSONObject()
        }
    }

    /**
     * 深合并：incoming 的有效字段覆盖 current，current 已有而 incoming 无的保留不擦。
     * platforms 子对象按键逐个合并；其余键：incoming 为空串时不覆盖。
     */
    fun merge(current: JSONObject, incoming: JSONObject): JSONObject {
        // Starting from a string round-trip copy means current is never mutated. Keys present only
        // in current pass through unchanged.
        val out = JSONObject(current.toString())
        val keys = incoming.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val v = incoming.opt(k) ?: continue
            // Only a JSONObject under platforms is merged key by key. A platforms value of any
            // other type falls to the branches below and replaces the stored one, unless it is a
            // blank string.
            if (k == "platforms" && v is JSONObject) {
                val base = out.optJSONObject("platforms") ?: JSONObject()
                out.put("platforms", mergePlatforms(base, v))
            } else if (v is String && v.isBlank()) {
                continue // 空串不擦旧值
            } else {
                // Non-string values such as numbers or nested objects always overwrite, even when
                // empty.
                out.put(k, v)
            }
        }
        return out
    }

    /** platforms 按登录键合并：同键 incoming 的 username/password 非空才覆盖，缺失键保留旧账号密码。 */
    fun mergePlatforms(current: JSONObject, incoming: JSONObject): JSONObject {
        val out = JSONObject(current.toString())
        val keys = incoming.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val inc = incoming.optJSONObject(k) ?: continue
            val un = inc.optString("username").trim()
            val pw = inc.optString("password")
            // For example, incoming {a:{username:" ",password:""}} is skipped, so the stored a
            // stays; {a:{password:"x"}} keeps the old username and sets the password to x.
            if (un.isBlank() && pw.isBlank()) continue
            val cur = out.optJSONObject(k) ?: JSONObject()
            val entry = JSONObject(cur.toString())
            // username is trimmed before storing, but password is kept exactly as given.
            if (un.isNotBlank()) entry.put("username", un)
            if (pw.isNotBlank()) entry.put("password", pw)
            out.put(k, entry)
        }
        return out
    }

    /** 清登录态：删手机号、尾4位、服务端下发缓存与各平台账号密码，其余键保留。 */
    fun dropLogin(doc: JSONObject): JSONObject {
        val out = JSONObject(doc.toString())
        out.remove("bind_phone")
        out.remove("account_tail")
        out.remove("platforms_cache")
        out.remove("platforms")
        return out
    }

    /** 判某键是否保留：clearPairing 为 false 时全部保留；否则只保留账号相关键。 */
    fun keepAcrossUpdate(clearPairing: Boolean, key: String): Boolean {
        if (!clearPairing) return true
        // With clearPairing true, only these five vault keys return true, and any other key
        // returns false.
        return setOf("bind_phone", "platforms_cache", "platforms", "account_tail", "phone_device_id").contains(key)
    }

    /** platforms：登录键 → {username,password}；缺失时返回空对象。 */
    fun platformsOf(doc: JSONObject): JSONObject = doc.optJSONObject("platforms") ?: JSONObject()

    /** bind_phone（规范化后）。 */
    fun bindPhoneOf(doc: JSONObject): String {
        val p = doc.optString("bind_phone")
        return PhoneBindLogic.normalize(p)
    }

    /** platforms_cache（服务端下发原样 JSON，去首尾空白；未存为空串）。 */
    fun platformsCacheOf(doc: JSONObject): String {
        return doc.optString("platforms_cache").trim()
    }
}
