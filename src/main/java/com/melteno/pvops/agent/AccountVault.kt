/*
 * Keeps login-related values in one JSON file in the app's files directory and copies them back
 * into Prefs at startup. Each remember method builds a partial JSONObject and passes it to write.
 * write re-reads the file, merges through AccountVaultLogic.merge and rewrites the file whole, so
 * blank fields never erase stored values. read and write hold this object's lock, and I/O failures
 * are ignored.
 */
package com.melteno.pvops.agent

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * 账号信息本地持久化。
 *
 * 存什么：绑定手机号、服务端下发的平台缓存、各平台账号/密码、账号尾4位、phone_device_id。
 * 怎么存：应用私有文件 pv_account_vault.json；写入时与已有内容合并，读写失败静默忽略。
 */
object AccountVault {
    /** 绑定手机号。 */
    private const val K_PHONE = "bind_phone"
    /** 服务端下发的「各平台登录密码」缓存（原样 JSON）。 */
    private const val K_PLATFORMS = "platforms_cache"
    /** 登录键 → {username, password}。 */
    private const val K_ACCOUNTS = "platforms"
    /** 账号尾4位。 */
    private const val K_TAIL = "account_tail"
    /** 手机 deviceId。 */
    private const val K_DEVICE = "phone_device_id"

    /**
     * 启动回填：Prefs 中手机号、平台缓存、尾4位为空时从仓库回填；
     * phone_device_id 只要仓库中长度不少于 8 就覆盖写回。
     */
    fun restore(context: Context) {
        // A missing or corrupt file yields an empty object here, so every lookup below falls back
        // to blank and nothing is restored.
        val v = read(context)
        val phone = AccountVaultLogic.bindPhoneOf(v)
        if (phone.isNotBlank() && Prefs.bindPhone(context).isBlank()) Prefs.setBindPhone(context, phone)
        val cache = AccountVaultLogic.platformsCacheOf(v)
        if (cache.isNotBlank() && Prefs.workshopPlatformsCacheJson(context).isBlank()) {
            Prefs.cacheWorkshopPlatformsJson(context, cache)
        }
        val tail = v.optString(K_TAIL).trim()
        if (tail.isNotBlank() && Prefs.accountTail(context).isBlank()) Prefs.restoreAccountTail(context, tail)
        val dev = v.optString(K_DEVICE).trim()
        // Unlike the other fields, the device id is written back whenever it has at least 8
        // characters, whatever Prefs already holds. For example, a 7-character value is skipped.
        if (dev.length >= 8) Prefs.restorePhoneDeviceId(context, dev)
    }

    /**
     * 清登录态：从仓库删除手机号、尾4位、平台缓存与各平台账号密码，其余键（如 phone_device_id）保留。
     */
    fun clearLogin(context: Context) {
        val f = File(context.filesDir, AccountVaultLogic.FILE_NAME)
        // dropLogin works on a copy, and the file is rewritten directly rather than through write.
        // Going through write would merge with the old content and bring the removed keys back.
        val v = AccountVaultLogic.dropLogin(read(context))
        runCatching { f.writeText(v.toString()) }
    }

    /** 绑定手机号落盘（规范化后，为空则不存）。 */
    fun rememberPhone(context: Context, phone: String) {
        val p = PhoneBindLogic.normalize(phone)
        if (p.isNullOrBlank()) return
        write(context, JSONObject().put(K_PHONE, p))
    }

    /** 各平台登录密码缓存落盘（原样 JSON），并把解析出的账号一并入库。 */
    fun rememberPlatforms(context: Context, raw: String) {
        if (raw.isBlank()) return
        write(context, JSONObject().put(K_PLATFORMS, raw))
        // The raw cache is stored even when parsing yields nothing storable; in that case
        // rememberFromInfo writes nothing.
        rememberFromInfo(context, WorkshopPlatformsLogic.parse(raw))
    }

    /** 单个登录键的账号/密码落盘（登录键或账号为空则不存；密码为空时只存账号）。 */
    fun rememberCredential(context: Context, key: String, username: String, password: String) {
        val k = key.trim()
        val user = username.trim()
        if (k.isBlank() || user.isBlank()) return
        val entry = JSONObject().put("username", user)
        // A blank password is left out rather than stored empty, so mergePlatforms keeps any
        // password already saved for this key.
        if (password.isNotBlank()) entry.put("password", password)
        val platform = JSONObject().put(k, entry)
        write(context, JSONObject().put(K_ACCOUNTS, platform))
    }

    /** 把一次下发全量入库：每个有登录键和账号的平台一次性落盘；没有可存项则不写。 */
    fun rememberFromInfo(context: Context, info: WorkshopPlatformsLogic.Info) {
        val accounts = JSONObject()
        // Items with a blank key or username are skipped. Items sharing a key overwrite each
        // other, and the last one wins before the single write.
        for (it in info.items) if (it.key.isNotBlank() && it.username.isNotBlank()) {
            val entry = JSONObject().put("username", it.username)
            if (it.password.isNotBlank()) entry.put("password", it.password)
            accounts.put(it.key, entry)
        }
        if (accounts.length() == 0) return
        write(context, JSONObject().put(K_ACCOUNTS, accounts))
    }

    /** 查仓库中的平台账号。 */
    fun platforms(context: Context): JSONObject = AccountVaultLogic.platformsOf(read(context))

    /** 账号尾4位落盘。 */
    fun rememberTail(context: Context, tail: String) {
        if (tail.isBlank()) return
        write(context, JSONObject().put(K_TAIL, tail.trim()))
    }

    /** 手机 deviceId 落盘。 */
    fun rememberDevice(context: Context, deviceId: String) {
        if (deviceId.isBlank()) return
        write(context, JSONObject().put(K_DEVICE, deviceId))
    }

    @Synchronized
    private fun read(context: Context): JSONObject {
        val f = File(context.filesDir, AccountVaultLogic.FILE_NAME)
        if (!f.isFile) return JSONObject()
        // An unreadable file becomes null, which parse turns into an empty object.
        val text = runCatching { f.readText() }.getOrNull()
        return AccountVaultLogic.parse(text)
    }

    @Synchronized
    private fun write(context: Context, incoming: JSONObject) {
        val v = AccountVaultLogic.merge(read(context), incoming)
        val f = File(context.filesDir, AccountVaultLogic.FILE_NAME)
        runCatching { f.writeText(v.toString()) }
    }
}
