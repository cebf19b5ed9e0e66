/*
 * Keeps the phone agent's settings in one private SharedPreferences store and exposes them as
 * typed getters and setters. Server addresses come from fallback chains: a stored value first,
 * then workspace records or other stored URLs, then defaults built from the saved PC IP or app
 * string resources. savePairing, saveConnectionUrls, signOut and clearPairing each change a group
 * of keys together. Many writers then tell AccountVault about the new value and call
 * WorkshopAuth.hydrate, which runs after the edit is queued with apply. Listeners can watch the
 * watermark and bind-phone keys for changes.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import java.util.UUID

object Prefs {
    private const val NAME = ""
    private const val KEY_PC_IP = ""
    private const val KEY_BACKEND = "backend_url"
    private const val KEY_PUBLIC_BACKEND = "public_backend_url"
    private const val KEY_UPDATE_HUB = "update_hub_url"
    private const val KEY_FRONTEND = "frontend_url"
    private const val KEY_LAN_BACKEND = "lan_backend_url"
    private const val KEY_LAN_FRONTEND = "lan_frontend_url"
    private const val KEY_AGENT_TOKEN = "agent_token"
    private const val KEY_PAIRED = "is_paired"
    private const val KEY_ONLINE = "is_online"
    private const val KEY_PAIR_PIN = "pair_pin"
    private const val KEY_BATTERY_PROMPTED = "battery_prompted"
    private const val KEY_AUTO_DOWNLOAD_APK = "auto_download_apk"
    private const val KEY_BIND_PHONE = "bind_phone"
    /**
     * Epoch-millis time at which the connection was switched on; setOnline, markTakenByOtherPhone
     * and clearPairing write 0 when it is off.
     */
    private const val KEY_ONLINE_AT = "is_online_at"
    private const val KEY_OTHER_PHONE_TAKEN = "other_phone_taken"
    private const val KEY_PLAT_CACHE = "workshop_platforms_cache_json"

    private const val KEY_WECHAT_SYNC_ACK = "wechat_sync_ack"
    private const val KEY_USER_TOKEN = "hub_user_token"
    private const val KEY_USER_TOKEN_PHONE = "hub_user_token_phone"
    /** 手机记住的填写密码 */
    private const val KEY_CONNECTION_PASSWORD = "connection_password"
    /** 记住的店铺尾号 */
    private const val KEY_ACCOUNT_TAIL = "workshop_account_tail"
    /**
     * Written by phoneDeviceId and restorePhoneDeviceId; both treat values shorter than 8
     * characters as missing.
     */
    private const val KEY_PHONE_DEVICE_ID = "phone_device_id"
    private const val KEY_NOVICE_GUIDE = "novice_guide_v2"
    private const val KEY_RELOGIN_REMIND = "relogin_remind_enabled"
    /**
     * Minute of the day from 0 upward; the getter's default of 16 * 60 = 960 is 16:00.
     */
    private const val KEY_RELOGIN_REMIND_MINUTE = "relogin_remind_minute_of_day"

    /**
     * Returns empty when the key is unset; defaultBackend and defaultFrontend use that to choose
     * between IP-based URLs and resource defaults.
     */
    fun pcIp(context: Context): String = sp(context).getString(KEY_PC_IP, "").orEmpty()

    /**
     * The default is used only when the key is absent; a stored blank string is returned as it is.
     */
    fun backendUrl(context: Context): String =
        sp(context).getString(KEY_BACKEND, null) ?: defaultBackend(context)

    /** 手机在外网可访问的 Hub 地址；依次取已存公网地址、后端地址、前端来源 */
    fun publicBackendUrl(context: Context): String {
        // Each candidate is checked with PairRoutes.isPublicBackendUrl in order (stored public
        // URL, backend URL, frontend origin), and the first that passes wins; if none passes, the
        // result is empty.
        val pub = sp(context).getString(KEY_PUBLIC_BACKEND, null).orEmpty().trim().trimEnd(*charArrayOf())
        if (PairRoutes.isPublicBackendUrl(pub)) return pub
        val backend = backendUrl(context).trim().trimEnd(*charArrayOf())
        if (PairRoutes.isPublicBackendUrl(backend)) return backend
        val origin = frontendOriginOrEmpty(context)
        if (PairRoutes.isPublicBackendUrl(origin)) return origin
        return ""
    }

    /**
     * 检查更新用的 Hub 地址。
     * 未配置时依次回退到工作台记录里的地址和 [publicBackendUrl]。
     */
    fun updateHubUrl(context: Context): String {
        // A stored non-blank hub URL is returned without the public-URL check that
        // publicBackendUrl applies.
        val raw = sp(context).getString(KEY_UPDATE_HUB, null).orEmpty().trim().trimEnd(*charArrayOf())
        if (raw.isNotBlank()) return raw
        // Takes the first workspace, in WorkspaceStore.list order, whose updateHubUrl is non-blank
        // after trimming.
        val fromWs = WorkspaceStore.list(context)
            .mapNotNull { it.updateHubUrl.trim().trimEnd(*charArrayOf()).takeIf { u -> u.isNotBlank() } }
            .firstOrNull()
        if (!fromWs.isNullOrBlank()) return fromWs
        // May still be empty when no stored, workspace or public address is found.
        return publicBackendUrl(context)
    }

    /** 手机记住的店铺尾号 */
    fun accountTail(context: Context): String =
        sp(context).getString(KEY_ACCOUNT_TAIL, null).orEmpty().trim()

    /** 手机登录手机号 */
    fun bindPhone(context: Context): String =
        PhoneBindLogic.normalize(sp(context).getString(KEY_BIND_PHONE, null))

    /** 记住本机登录手机号 */
    fun setBindPhone(context: Context, phone: String) {
        // Normalization comes before the blank check, so input that normalizes to blank leaves the
        // stored phone unchanged.
        val p = PhoneBindLogic.normalize(phone)
        if (p.isBlank()) return
        // apply updates the in-memory prefs at once, so AccountVault and hydrate below see the new
        // phone even before the disk write finishes.
        sp(context).edit().putString(KEY_BIND_PHONE, p).apply()
        AccountVault.rememberPhone(context, p)
        WorkshopAuth.hydrate(context)
    }

    /** 填写密码 */
    fun connectionPassword(context: Context): String =
        sp(context).getString(KEY_CONNECTION_PASSWORD, "").orEmpty().trim()

    fun setConnectionPassword(context: Context, password: String) {
        // A blank password is stored as well, which overwrites any earlier one.
        sp(context).edit().putString(KEY_CONNECTION_PASSWORD, password.trim()).apply()
    }

    /** 当前手机号的 hub token（号码不符时返回空） */
    fun userTokenFor(context: Context, phone: String): String {
        // The token is tied to the phone it was saved with; for example, if the saved phone
        // normalizes to A and B is asked for, the result is empty even when a token exists.
        val p = PhoneBindLogic.normalize(phone)
        val saved = PhoneBindLogic.normalize(
            sp(context).getString(KEY_USER_TOKEN_PHONE, ""),
        )
        if (p.isBlank() || saved != p) return ""
        return sp(context).getString(KEY_USER_TOKEN, "").orEmpty().trim()
    }

    fun saveUserToken(context: Context, phone: String, token: String) {
        val p = PhoneBindLogic.normalize(phone)
        val t = token.trim()
        // A blank token is a clear request, but it is honoured only when the phone is blank, no
        // phone was saved, or it matches the saved phone, so clearing for another number keeps the
        // current owner's token.
        if (t.isBlank()) {
            val oldPhone = PhoneBindLogic.normalize(
                sp(context).getString(KEY_USER_TOKEN_PHONE, ""),
            )
            if (p.isBlank() || oldPhone.isBlank() || oldPhone == p) {
                clearUserToken(context)
            }
            return
        }
        // A non-blank token with no usable phone is dropped, because userTokenFor could never
        // match it.
        if (p.isBlank()) return
        sp(context).edit()
            .putString(KEY_USER_TOKEN, t)
            .putString(KEY_USER_TOKEN_PHONE, p)
            .apply()
    }

    fun clearUserToken(context: Context) {
        sp(context).edit()
            .remove(KEY_USER_TOKEN)
            .remove(KEY_USER_TOKEN_PHONE)
            .apply()
    }

    /** 恢复店铺尾号（空值忽略） */
    fun restoreAccountTail(context: Context, tail: String) {
        val t = tail.trim()
        if (t.isBlank()) return
        sp(context).edit().putString(KEY_ACCOUNT_TAIL, t).apply()
    }

    fun restorePhoneDeviceId(context: Context, deviceId: String) {
        val d = deviceId.trim()
        // Only IDs of 8 or more characters are restored, and an existing ID of that length is
        // never replaced; a stored 3-character ID would be overwritten.
        if (d.length < 8) return
        val cur = sp(context).getString(KEY_PHONE_DEVICE_ID, "").orEmpty().trim()
        if (cur.length >= 8) return
        sp(context).edit().putString(KEY_PHONE_DEVICE_ID, d).apply()
    }

    /** 是否已完成新手引导（默认未完成） */
    fun noviceGuideDone(context: Context): Boolean =
        sp(context).getBoolean(KEY_NOVICE_GUIDE, false)

    fun markNoviceGuideDone(context: Context) {
        sp(context).edit().putBoolean(KEY_NOVICE_GUIDE, true).apply()
    }

    fun phoneAndroidId(context: Context): String {
        // Any exception while reading ANDROID_ID becomes an empty string before normalization.
        val raw = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        } catch (_: Exception) { "" }
        return PhoneDeviceIds.normalizeAndroidId(raw)
    }

    /** 手机身份 id（优先本机持久値，否则用 ANDROID_ID，都没有时随机生成） */
    fun phoneDeviceId(context: Context): String {
        val stored = sp(context).getString(KEY_PHONE_DEVICE_ID, "").orEmpty().trim()
        // PhoneDeviceIds.preferStored decides between the stored value and ANDROID_ID; if both
        // yield blank, a random UUID is used.
        var id = PhoneDeviceIds.preferStored(stored, phoneAndroidId(context))
        if (id.isBlank()) id = UUID.randomUUID().toString()
        // The store is written only when the chosen ID differs, but AccountVault is told about it
        // on every call.
        if (id != stored) sp(context).edit().putString(KEY_PHONE_DEVICE_ID, id).apply()
        AccountVault.rememberDevice(context, id)
        return id
    }

    /** 标记已被另一部手机连入：清除配对与在线状态 */
    fun markTakenByOtherPhone(context: Context) {
        // The flag and the cleared paired/online state go into one edit so no reader sees only
        // part of the change; isPaired still follows bindPhone, not KEY_PAIRED.
        sp(context).edit()
            .putBoolean(KEY_OTHER_PHONE_TAKEN, true)
            .putBoolean(KEY_PAIRED, false)
            .putBoolean(KEY_ONLINE, false)
            .putLong(KEY_ONLINE_AT, 0L)
            .apply()
        WorkshopAuth.hydrate(context)
    }

    fun otherPhoneTaken(context: Context): Boolean =
        sp(context).getBoolean(KEY_OTHER_PHONE_TAKEN, false)

    fun clearOtherPhoneTaken(context: Context) {
        sp(context).edit().putBoolean(KEY_OTHER_PHONE_TAKEN, false).apply()
    }

    /** 缓存平台 JSON，并交给 AccountVault 记住 */
    fun cacheWorkshopPlatformsJson(context: Context, raw: String) {
        val j = raw.trim()
        // Blank input is ignored, so the previous cache and AccountVault copy stay.
        if (j.isBlank()) return
        sp(context).edit().putString(KEY_PLAT_CACHE, j).apply()
        AccountVault.rememberPlatforms(context, j)
    }

    fun workshopPlatformsCacheJson(context: Context): String =
        sp(context).getString(KEY_PLAT_CACHE, null).orEmpty().trim()

    /** 微信同步是否已确认 */
    fun wechatSyncAck(context: Context): Boolean =
        sp(context).getBoolean(KEY_WECHAT_SYNC_ACK, false)

    fun setWechatSyncAck(context: Context, ack: Boolean) {
        sp(context).edit().putBoolean(KEY_WECHAT_SYNC_ACK, ack).apply()
    }

    fun applyPublicBackend(context: Context, url: String) {
        val p = url.trim().trimEnd(*charArrayOf())
        // URLs that fail the public check are dropped silently and the old value stays.
        if (!PairRoutes.isPublicBackendUrl(p)) return
        sp(context).edit().putString(KEY_PUBLIC_BACKEND, p).apply()
    }

    /** 清掉已存的公网地址、后端地址和电脑 IP */
    fun clearPublicBackend(context: Context) {
        // With KEY_BACKEND and the PC IP removed, backendUrl falls back to the default_backend
        // resource string.
        sp(context).edit()
            .remove(KEY_PUBLIC_BACKEND)
            .remove(KEY_BACKEND)
            .remove(KEY_PC_IP)
            .apply()
    }

    private fun frontendOriginOrEmpty(context: Context): String {
        // The origin is derived by PairRoutes.frontendOrigin from frontendUrl, so it may come from
        // the IP-based default when no frontend is stored.
        val base = PairRoutes.frontendOrigin(frontendUrl(context)).trim().trimEnd(*charArrayOf())
        return base
    }

    fun frontendUrl(context: Context): String =
        sp(context).getString(KEY_FRONTEND, null) ?: defaultFrontend(context)

    /** 电脑局域网后端地址 */
    fun lanBackendUrl(context: Context): String =
        sp(context).getString(KEY_LAN_BACKEND, null)?.trim()?.trimEnd(*charArrayOf()).orEmpty()

    fun lanFrontendUrl(context: Context): String =
        sp(context).getString(KEY_LAN_FRONTEND, null)?.trim()?.trimEnd(*charArrayOf()).orEmpty()

    /**
     * Falls back to the default_agent_token resource only when the key is absent.
     */
    fun agentToken(context: Context): String =
        sp(context).getString(KEY_AGENT_TOKEN, null)
            ?: context.getString(R.string.default_agent_token)

    /** 是否已登录（有登录手机号即视为已登录） */
    fun isPaired(context: Context): Boolean = bindPhone(context).isNotBlank()

    /** 是否处于【连接】开启状态 */
    fun isOnline(context: Context): Boolean = sp(context).getBoolean(KEY_ONLINE, false)

    fun setOnline(context: Context, online: Boolean) {
        // Turning on stamps the current time; turning off resets the stamp to 0 in the same edit.
        val ed = sp(context).edit().putBoolean(KEY_ONLINE, online)
        if (online) ed.putLong(KEY_ONLINE_AT, System.currentTimeMillis())
        else ed.putLong(KEY_ONLINE_AT, 0L)
        ed.apply()
    }

    /** PC 端工作台配对口令 */
    fun pairPin(context: Context): String =
        sp(context).getString(KEY_PAIR_PIN, "") ?: ""

    /** 保存配对口令并同步到工作台记录 */
    fun setPairPin(context: Context, pin: String) {
        val p = pin.trim()
        if (p.isBlank()) return
        // The write is skipped when the PIN has not changed, but the workspace record and hydrate
        // are still updated on every non-blank call.
        if (p != pairPin(context)) {
            sp(context).edit().putString(KEY_PAIR_PIN, p).apply()
        }
        WorkspaceStore.updatePairPin(context, p)
        WorkshopAuth.hydrate(context)
    }

    /** 是否已弹过「请关闭电池优化」 */
    fun batteryPrompted(context: Context): Boolean =
        sp(context).getBoolean(KEY_BATTERY_PROMPTED, false)

    fun setBatteryPrompted(context: Context, prompted: Boolean) {
        sp(context).edit().putBoolean(KEY_BATTERY_PROMPTED, prompted).apply()
    }

    /** 是否自动下载安装包（默认开） */
    fun autoDownloadApk(context: Context): Boolean =
        sp(context).getBoolean(KEY_AUTO_DOWNLOAD_APK, true)

    fun setAutoDownloadApk(context: Context, on: Boolean) {
        sp(context).edit().putBoolean(KEY_AUTO_DOWNLOAD_APK, on).apply()
    }

    /** 到点登录提醒（默认开，16:00） */
    fun reloginRemindEnabled(context: Context): Boolean =
        sp(context).getBoolean(KEY_RELOGIN_REMIND, true)

    fun setReloginRemindEnabled(context: Context, on: Boolean) {
        sp(context).edit().putBoolean(KEY_RELOGIN_REMIND, on).apply()
    }

    /** 提醒时刻，一天里的第几分钟 */
    fun reloginRemindMinuteOfDay(context: Context): Int =
        sp(context).getInt(KEY_RELOGIN_REMIND_MINUTE, 16 * 60)

    fun setReloginRemindMinuteOfDay(context: Context, minute: Int) {
        // The minute is stored without a range check.
        sp(context).edit().putInt(KEY_RELOGIN_REMIND_MINUTE, minute).apply()
    }

    fun savePairing(
        context: Context,
        ip: String,
        info: PairInfo,
        pin: String? = null,
        platforms: List<String> = WorkspaceLogic.ALL_PLATFORMS,
    ) {
        // The list is read before upsert, so shouldReplaceActivePrefs compares the new platforms
        // against the workspaces as they were before this pairing.
        val ws = WorkspaceStore.fromPairing(info, ip, pin, platforms)
        val oldList = WorkspaceStore.list(context)
        WorkspaceStore.upsert(context, ws)

        val replaceActive = WorkspaceLogic.shouldReplaceActivePrefs(ws.platforms, oldList)
        // The public backend is preferred; the plain backend URL is used only when the pairing
        // info has none.
        val backend = (info.publicBackendUrl ?: "").trim().trimEnd(*charArrayOf()).ifBlank {
            info.backendUrl.trim().trimEnd(*charArrayOf())
        }
        // Read before any write below, so it reflects the active public address before this
        // pairing.
        val currentPublic = publicBackendUrl(context).trim().trimEnd(*charArrayOf())
        val backendIsNew = backend.isNotBlank() && !backend.equals(currentPublic, ignoreCase = true)
        // Active prefs are overwritten when any one of three holds. For example, an already
        // logged-in phone re-pairing with the same public URL (case ignored) and replaceActive
        // false gets only its workspace record updated.
        val shouldOverwrite = replaceActive || backendIsNew || !isPaired(context)

        if (shouldOverwrite) {
            // KEY_BACKEND always gets info.backendUrl itself, even when a separate public URL was
            // used for the comparison above.
            val ed = sp(context).edit()
                .putString(KEY_PC_IP, ip.trim())
                .putString(KEY_BACKEND, info.backendUrl.trim().trimEnd(*charArrayOf()))
                .putString(KEY_FRONTEND, info.frontendAgentUrl.trim())
                .putString(KEY_AGENT_TOKEN, info.agentToken.trim())
                .putBoolean(KEY_PAIRED, true)
                .putBoolean(KEY_OTHER_PHONE_TAKEN, false)
            // 显式传入的口令优先，否则用配对包里的口令
            val p = pin?.trim().orEmpty().ifBlank { info.pairPin?.trim().orEmpty() }
            if (p.isNotBlank()) ed.putString(KEY_PAIR_PIN, p)
            val lanB = info.lanBackendUrl?.trim()?.trimEnd(*charArrayOf()).orEmpty()
            // LAN URLs missing from the pairing info are removed, so those of an earlier PC do not
            // linger.
            if (lanB.isNotBlank()) ed.putString(KEY_LAN_BACKEND, lanB)
            else ed.remove(KEY_LAN_BACKEND)
            val lanF = info.lanFrontendAgentUrl?.trim()?.trimEnd(*charArrayOf()).orEmpty()
            if (lanF.isNotBlank()) ed.putString(KEY_LAN_FRONTEND, lanF)
            else ed.remove(KEY_LAN_FRONTEND)
            val pub = info.publicBackendUrl?.trim()?.trimEnd(*charArrayOf()).orEmpty()
                .ifBlank { info.backendUrl.trim().trimEnd(*charArrayOf()) }
            // When the candidate fails the public check, any earlier stored public URL is kept.
            if (PairRoutes.isPublicBackendUrl(pub)) {
                ed.putString(KEY_PUBLIC_BACKEND, pub)
            }
            // 更新 Hub 地址：配对包未下发时用公网后端地址
            val hub = info.updateHubUrl?.trim()?.trimEnd(*charArrayOf()).orEmpty()
                .ifBlank { pub }
            // The fallback pub is used even if it failed the public check above.
            if (hub.isNotBlank()) ed.putString(KEY_UPDATE_HUB, hub)
            // 配对包下发账号尾号时记住
            val tail = (info.accountTail ?: "").trim().ifBlank { "" }
            if (tail.isNotBlank()) {
                ed.putString(KEY_ACCOUNT_TAIL, tail)
                AccountVault.rememberTail(context, tail)
            }
            // hydrate runs after apply so it reads the newly written pairing.
            ed.apply()
            WorkshopAuth.hydrate(context)
        }
    }

    /**
     * Unlike saveConnectionUrls, this sets no paired flag, PC IP or public URL and does not call
     * hydrate.
     */
    fun save(context: Context, backend: String, frontend: String) {
        sp(context).edit()
            .putString(KEY_BACKEND, backend.trim().trimEnd(*charArrayOf()))
            .putString(KEY_FRONTEND, frontend.trim())
            .apply()
    }

    /** 保存工作台链接；可带 Agent 令牌 */
    fun saveConnectionUrls(
        context: Context,
        backend: String,
        frontend: String,
        agentToken: String? = null,
    ) {
        val be = backend.trim().trimEnd(*charArrayOf())
        val fe = frontend.trim()
        val ed = sp(context).edit()
            .putString(KEY_BACKEND, be)
            .putString(KEY_FRONTEND, fe)
            .putBoolean(KEY_PAIRED, true)
        // A null or blank token leaves the stored agent token unchanged.
        agentToken?.trim()?.takeIf { it.isNotBlank() }?.let {
            ed.putString(KEY_AGENT_TOKEN, it)
        }
        // A PC IP is derived only when none is stored; the backend host is preferred over the
        // frontend host.
        if (pcIp(context).isBlank()) {
            val fromBe = PairRoutes.hostFromUrl(be)
            val ip = fromBe.ifBlank { PairRoutes.hostFromUrl(fe) }
            if (ip.isNotBlank()) ed.putString(KEY_PC_IP, ip)
        }
        // The public URL comes from the backend if it qualifies, otherwise from the frontend
        // origin; if neither qualifies, the stored public URL is left unchanged.
        if (PairRoutes.isPublicBackendUrl(be)) {
            ed.putString(KEY_PUBLIC_BACKEND, be)
        } else {
            val fromFront = PairRoutes.frontendOrigin(fe)
            if (PairRoutes.isPublicBackendUrl(fromFront)) {
                ed.putString(KEY_PUBLIC_BACKEND, fromFront)
            }
        }
        ed.apply()
        WorkshopAuth.hydrate(context)
    }

    /** 退出登录：停止保活服务，清本机登录态与配对 */
    fun signOut(context: Context) {
        // Failure to stop the service is ignored so sign-out always goes on to clear state.
        try {
            context.stopService(android.content.Intent(context, LinkKeepService::class.java))
        } catch (_: Exception) {}
        // The login keys are removed with commit, so they are off disk before clearPairing runs
        // its own apply edit.
        AccountVault.clearLogin(context)
        // 同步写磁盘
        sp(context).edit()
            .remove(KEY_BIND_PHONE)
            .remove(KEY_CONNECTION_PASSWORD)
            .remove(KEY_USER_TOKEN)
            .remove(KEY_USER_TOKEN_PHONE)
            .remove(KEY_ACCOUNT_TAIL)
            .commit()
        // clearPairing finishes with AccountVault.restore, after the vault login was cleared
        // above.
        clearPairing(context)
    }

    /** 清空所有配对凭证 */
    fun clearPairing(context: Context) {
        // Workspace records go first; bind phone and user token are not touched here, so isPaired
        // can stay true after clearPairing unless signOut also ran.
        WorkspaceStore.clearAll(context)
        sp(context).edit()
            .remove(KEY_PAIRED)
            .remove(KEY_PC_IP)
            .remove(KEY_BACKEND)
            .remove(KEY_FRONTEND)
            .remove(KEY_LAN_BACKEND)
            .remove(KEY_LAN_FRONTEND)
            .remove(KEY_PUBLIC_BACKEND)
            .remove(KEY_AGENT_TOKEN)
            .remove(KEY_PAIR_PIN)
            .putBoolean(KEY_ONLINE, false)
            .putLong(KEY_ONLINE_AT, 0L)
            .apply()
        WorkshopAuth.hydrate(context)
        // Runs after hydrate, once the pairing keys are already gone.
        AccountVault.restore(context)
    }

    private fun defaultBackend(context: Context): String {
        val ip = pcIp(context)
        return if (ip.isNotBlank()) "http://$ip:8800" else context.getString(R.string.default_backend)
    }

    private fun defaultFrontend(context: Context): String {
        val ip = pcIp(context)
        return if (ip.isNotBlank()) "http://$ip:5174/agent" else context.getString(R.string.default_frontend)
    }

    /* ──── 官方水印设置 ──── */

    /** 官方水印总开关 */
    fun watermarkOn(context: Context): Boolean =
        sp(context).getBoolean("official_watermark", true)

    fun setWatermarkOn(context: Context, on: Boolean) {
        sp(context).edit().putBoolean("official_watermark", on).apply()
    }

    /** 官方水印样式：logo / text，其余一律归为 account */
    fun watermarkMode(context: Context): String {
        // Matching ignores case and spaces, so " LOGO " reads as "logo" and any other value, such
        // as "icon", reads as "account".
        val raw = sp(context).getString("official_watermark_mode", "account")
            .orEmpty().trim().lowercase()
        return if (raw == "logo" || raw == "text") raw else "account"
    }

    fun setWatermarkMode(context: Context, mode: String) {
        val m = mode.trim().lowercase()
        // Normalized before storing, so the key only ever holds logo, text or account.
        val final = if (m == "logo" || m == "text") m else "account"
        sp(context).edit().putString("official_watermark_mode", final).apply()
    }

    /**
     * 允许的平台 key。
     * 未设置时返回 null；否则返回已保存的非空 key。
     */
    fun openPlatformKeys(context: Context): Set<String>? {
        // The contains check tells "never set" (null) apart from a stored empty list, which gives
        // an empty set.
        if (!sp(context).contains("official_open_platforms")) return null
        val raw = sp(context).getString("official_open_platforms", "").orEmpty()
        // For example, "a, B,,c" becomes {a, b, c}.
        return raw.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
    }

    fun setOpenPlatforms(context: Context, keys: Collection<String>) {
        // Keys not in WorkspaceLogic.ALL_PLATFORMS are dropped; if none remain, an empty string is
        // stored, which openPlatformKeys reads as an empty set rather than null.
        val clean = keys.map { it.trim().lowercase() }
            .filter { it in WorkspaceLogic.ALL_PLATFORMS }
            .distinct()
        sp(context).edit()
            .putString("official_open_platforms", clean.joinToString(",")).apply()
    }

    /** 监听水印开关、样式与绑定手机号的变化 */
    fun watchWatermark(
        context: Context,
        onChange: () -> Unit,
    ): android.content.SharedPreferences.OnSharedPreferenceChangeListener {
        // The caller keeps the returned listener and passes it to unwatchBindPhone to stop, since
        // that unregisters any listener from this store.
        val l = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "official_watermark" || key == "official_watermark_mode" || key == KEY_BIND_PHONE) onChange()
        }
        sp(context).registerOnSharedPreferenceChangeListener(l)
        return l
    }

    /** 单独监听绑定手机号变化 */
    fun watchBindPhone(
        context: Context,
        onChange: () -> Unit,
    ): android.content.SharedPreferences.OnSharedPreferenceChangeListener {
        val l = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == KEY_BIND_PHONE) onChange()
        }
        sp(context).registerOnSharedPreferenceChangeListener(l)
        return l
    }

    fun unwatchBindPhone(
        context: Context,
        listener: android.content.SharedPreferences.OnSharedPreferenceChangeListener,
    ) {
        sp(context).unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Every accessor opens the same named store in private mode, so all methods here share one set
     * of keys.
     */
    private fun sp(context: Context) =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
}
