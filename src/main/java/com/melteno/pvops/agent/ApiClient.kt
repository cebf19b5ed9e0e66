/*
 * Single gateway from the phone to the workshop computer and to the hub. Workshop calls go through
 * `send`, which tries the bases from `workspaceApiBases` in order and pins certificates on non-LAN
 * bases through `workspaceHttp`. The first base that answers 2xx is stored in
 * `lastGoodWorkspaceBase`, which pushes it to the front of later candidate lists. Each reply is
 * turned into a JSON object with `ok`/`hint`, and `noteHold` copies account-hold and relogin
 * signals into `WorkshopHealth`. Hub calls use `pairClient` plus `hubPost`, and many members
 * simply forward to package-level request functions. Shared mutable state is limited to
 * `lastGoodWorkspaceBase`, the `pinned` client cache and the cached login-clock and overnight
 * settings.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/** 工作台请求的客户端：带上 X-Agent-Token / X-Pair-Pin / X-Bound-Phone。 */
internal fun workshopHttp(setup: OkHttpClient.Builder.() -> Unit): OkHttpClient =
    OkHttpClient.Builder().apply(setup).addInterceptor(WorkshopAuth.interceptor()).build()

/**
 * 手机端访问电脑工作台与总站的唯一入口。
 * 工作台地址：局域网优先，其次公网管道；最近一次答应的地址记为 [lastGoodWorkspaceBase]。
 */
object ApiClient {

    // Generic outcome: `message` carries the error text on failure; for `streamApkToFile` success
    // it carries the saved file's byte length as text.
    data class Result(val ok: Boolean, val message: String)

    // `retryAfter` and `waiting` are copied from a failed phone join. `waiting` is also set true
    // when the join succeeds but fetching the pairing info fails.
    data class ConnectResult(
        val ok: Boolean,
        val message: String?,
        val info: PairInfo? = null,
        val retryAfter: Int = 0,
        val waiting: Boolean = false,
    )

    // Consumed by `connectAndSaveByPhone`. `publicHost` decides whether the saved public backend
    // is dropped, `agentToken` and `pairPin` go to `WorkshopAuth`, and `apiBase` is used to fetch
    // the pairing info and then saved as the public backend.
    data class PhoneJoinResult(
        val ok: Boolean,
        val error: String,
        val publicHost: String = "",
        val pairPin: String = "",
        val agentToken: String = "",
        val apiBase: String = "",
        val waitingPc: Boolean = false,
        val retryAfter: Int = 0,
    )

    /** 总站登录结果：token 为空且 rejected 非空时不再尝试加入。 */
    data class HubLogin(val token: String, val rejected: String = "", val retryAfter: Int = 0)

    data class HubAuthReply(val ok: Boolean, val message: String, val waitSec: Int = 0)

    data class HubProfile(val nick: String, val avatar: String)

    data class AppUpdateInfo(
        val ok: Boolean,
        val message: String,
        val updateAvailable: Boolean = false,
        val versionCode: Int = 0,
        val versionName: String = "",
        val localVersionCode: Int = 0,
        val force: Boolean = false,
        val sha256: String = "",
        val sizeBytes: Long = 0L,
        val notes: String = "",
        val fastDownloadPath: String = "",
        val lanApkUrls: List<String> = emptyList(),
        val downloadHint: String = "",
        val primaryLanApkUrl: String = "",
        val official: Boolean = false,
        val officialApkUrls: List<String> = emptyList(),
    )

    // Media type used for every JSON request body built in this object.
    val jsonType = "application/json; charset=utf-8".toMediaType()

    // Default workshop client; built lazily on first use and shared by every workshop call that
    // does not pass another client.
    val client: OkHttpClient by lazy { workshopHttp { WorkshopHttpConfig(this) } }

    /** 走模型的长请求：读写与整体上限放宽到 180 s。 */
    val llmClient: OkHttpClient by lazy {
        workshopHttp {
            WorkshopHttpConfig(this)
            // These timeout calls come after `WorkshopHttpConfig`, so they override whatever read,
            // write and call timeouts it set; later builder calls win.
            readTimeout(180, TimeUnit.SECONDS)
            writeTimeout(60, TimeUnit.SECONDS)
            callTimeout(180, TimeUnit.SECONDS)
        }
    }

    // Each specialised client is built lazily through `workshopHttp`, so every one adds the
    // `WorkshopAuth` interceptor after its own setup.
    val todoClient: OkHttpClient by lazy { workshopHttp(okHttpTodoClientConfig) }
    val bankClient: OkHttpClient by lazy { workshopHttp(bankClientSetup) }
    val searchClient: OkHttpClient by lazy { workshopHttp(SearchClientConfig) }
    val uploadTableClient: OkHttpClient by lazy { workshopHttp(UploadTableClientConfig) }
    // Used only by `fetchUseReady` in this object.
    internal val useReadyClient: OkHttpClient by lazy { workshopHttp(UseReadyClientConfig) }

    /** 总站（配对、账号、检更）：证书钉在 HubPins 的两个主机上。 */
    val pairClient: OkHttpClient by lazy {
        // Built directly rather than through `workshopHttp`, so workshop auth headers are not
        // added. Hub calls that need identity set `Authorization` themselves, as `helloHub` does.
        OkHttpClient.Builder().certificatePinner(HubPins.pinner).build()
    }

    // Maps each unpinned client to its pinned copy, so the copy is built once per client. It is
    // concurrent because requests run on several IO threads.
    private val pinned = ConcurrentHashMap<OkHttpClient, OkHttpClient>()

    /** 公网管道地址走总站主机，套上证书钉；局域网地址原样用。 */
    fun workspaceHttp(base: String, http: OkHttpClient): OkHttpClient {
        // Bases that `useLanHealthProbe` treats as LAN get the client unchanged, without pinning.
        if (PairRoutes.useLanHealthProbe(base)) return http
        // `newBuilder` derives the pinned client from the given one, so it keeps that client's
        // timeouts and interceptors and adds only the pinner.
        return pinned.getOrPut(http) { http.newBuilder().certificatePinner(HubPins.pinner).build() }
    }

    /** 与 FetchPairInfo 同规则：局域网用工作台客户端，公网用总站客户端。 */
    fun smsClientForBase(base: String): OkHttpClient =
        if (PairRoutes.useLanHealthProbe(base)) client else pairClient

    // `hydrate` runs before `apply` on every call, so the headers `apply` adds reflect whatever
    // `hydrate` loads for this context.
    fun relayAuth(builder: Request.Builder, context: Context): Request.Builder {
        WorkshopAuth.hydrate(context)
        return WorkshopAuth.apply(builder)
    }

    // A distinct JVM name is needed: the extension and the two-argument function both compile to a
    // method taking a Builder and a Context, which would clash.
    @JvmName("relayAuthOn")
    fun Request.Builder.relayAuth(context: Context): Request.Builder = relayAuth(this, context)

    /* ──── 工作台地址 ──── */

    @Volatile
    var lastGoodWorkspaceBase: String = ""
        // Written only by `rememberWorkspaceBase`; `@Volatile` lets IO threads see the latest
        // value.
        private set

    // Stores the trimmed base without trailing slashes, so a base ending in "/ " is saved without
    // them. Blank input leaves the previous value in place.
    fun rememberWorkspaceBase(base: String) {
        val b = base.trim().trimEnd('/')
        if (b.isNotBlank()) lastGoodWorkspaceBase = b
    }

    /**
     * 候选地址：局域网 API，其次公网管道。
     * 局域网已探明可达时它在前；否则上次答应的地址在前。
     */
    fun workspaceApiBases(context: Context): List<String> {
        // Both sources are normalised the same way as `rememberWorkspaceBase`, so string equality
        // against the remembered base works.
        val lan = LanRoute.resolveLanBackend(context).trim().trimEnd('/')
        val pub = Prefs.publicBackendUrl(context).trim().trimEnd('/')
        // `LinkedHashSet` keeps first-insertion order and drops repeats, so adding `known` at the
        // end only appends whatever is not already present.
        val out = LinkedHashSet<String>()
        // Only entries starting with "http" count as known; blank or malformed addresses are
        // dropped here.
        val known = listOf(lan, pub).filter { it.startsWith("http") }
        val good = lastGoodWorkspaceBase
        // Example with LAN base L and public base P: if L was lately found reachable, the result
        // is [L, P]. If not, and P answered last, the result is [P, L].
        if (lan.isNotBlank() && LanRoute.lanPreferredCached(context)) out.add(lan)
        // The remembered base is used only if it still equals one of the current addresses, so a
        // base from an older pairing is not tried.
        if (good in known) out.add(good)
        out.addAll(known)
        return out.toList()
    }

    // Only text that starts with "{" after trimming is parsed. Blank text, arrays, HTML and
    // malformed JSON all give null.
    private fun parseObject(text: String): JSONObject? =
        try {
            if (text.trim().startsWith("{")) JSONObject(text) else null
        } catch (_: Exception) {
            null
        }

    /**
     * 回包里的账号暂停类错误记入 WorkshopHealth；改密要求重新登录时标记 passwordChanged。
     */
    private fun noteHold(json: JSONObject) {
        // Called on every parsed workshop and hub reply, success or failure, so holds and relogin
        // demands are caught wherever they appear.
        val err = json.optString("error").trim()
        if (WorkshopHealth.isAccountHoldError(err)) {
            WorkshopHealth.setAccountHold(
                err,
                json.optString("connection_label"),
                json.optString("hint"),
                json.optString("admin_contact"),
            )
            // A hold also marks the feature catalogue as denied, after the hold details are
            // stored.
            FeatureCatalog.rememberDenied()
        }
        // This only ever sets `passwordChanged`; clearing it is left to other code.
        if (json.optBoolean("relogin", false)) WorkshopHealth.passwordChanged = true
    }

    /** 非 2xx：保留服务端 JSON，补上 ok=false 与 hint（无 hint 时取 detail）。 */
    private fun failed(resp: Response, text: String): JSONObject {
        // Example: a 503 with body {"detail":"busy"} becomes
        // {"detail":"busy","ok":false,"hint":"busy"}. A 500 with an empty body becomes
        // {"ok":false,"hint":"HTTP 500"}.
        val j = parseObject(text) ?: JSONObject()
        // `noteHold` runs before the hint is chosen, so a hold error in this reply is recorded
        // before `accountHoldHint` is read.
        noteHold(j)
        j.put("ok", false)
        // A server-supplied hint is kept as is. Otherwise the hint falls back to `detail`, then
        // the hold hint if the error is a hold error, then the HTTP code.
        if (j.optString("hint").isBlank()) {
            val held = if (WorkshopHealth.isAccountHoldError(j.optString("error"))) WorkshopHealth.accountHoldHint else ""
            j.put("hint", j.optString("detail").ifBlank { held }.ifBlank { "HTTP ${resp.code}" })
        }
        return j
    }

    // `reply` is null only when no base produced an HTTP response; `lastError` is the user message
    // from the last connection failure.
    private class Sent(val reply: JSONObject?, val lastError: String)

    /** 依次试各地址：2xx 记住地址并返回；HTTP 错误记下继续；全部连不上 reply 为 null。 */
    private fun send(context: Context, path: String, method: String, body: JSONObject?, http: OkHttpClient): Sent {
        /**
         * The list is fetched fresh on every call, so a base remembered by one request reorders
         * the next.
         */
        val bases = workspaceApiBases(context)
        /**
         * Keeps the most recent non-2xx reply. If any base answered with an error, that reply is
         * returned even when later bases could not be reached.
         */
        var lastErr: JSONObject? = null
        /**
         * Default message when the candidate list is empty or every base answered with HTTP
         * errors.
         */
        var netError = "未连接电脑"
        for (base in bases) {
            // The path is appended directly after the base's trailing slashes are stripped, so
            // paths are expected to start with "/".
            val builder = Request.Builder().url(base.trimEnd('/') + path).relayAuth(context)
            // A null body becomes an empty JSON object, so a POST without a body still sends "{}".
            val payload = (body ?: JSONObject()).toString().toRequestBody(jsonType)
            // Any method other than "POST" or "DELETE" is sent as GET, so callers must pass upper
            // case; `workspaceResult` uppercases for this reason.
            when (method) {
                "POST" -> builder.post(payload)
                "DELETE" -> if (body == null) builder.delete() else builder.delete(payload)
                else -> builder.get()
            }
            try {
                // `execute` blocks the calling thread; callers that wrap this in `Dispatchers.IO`
                // keep it off the Android main thread, where network calls throw.
                workspaceHttp(base, http).newCall(builder.build()).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        lastErr = failed(resp, text)
                        // `return@use` leaves only the response block; the loop then moves to the
                        // next base. HTTP errors never mark the LAN as down.
                        return@use
                    }
                    // A base is remembered only after a 2xx, so `lastGoodWorkspaceBase` always
                    // names a base that really answered.
                    rememberWorkspaceBase(base)
                    // A blank 2xx body is read as "{}", so it carries no `ok` key. A non-JSON body
                    // becomes ok=false with a hint that the computer did not return data.
                    val j = parseObject(text.ifBlank { "{}" }) ?: JSONObject().put("ok", false).put("hint", "电脑返回的不是数据")
                    noteHold(j)
                    // Returning from `send` inside `use` still closes the response before the
                    // value leaves.
                    return Sent(j, "")
                }
            } catch (e: Exception) {
                // Only connection-level failures on a LAN base mark the LAN as down, which demotes
                // it in later candidate lists.
                if (PairRoutes.useLanHealthProbe(base)) LanRoute.markLanDown()
                netError = NetErrorCopy.userMessage(e.message)
            }
        }
        /**
         * Reached when no base gave a 2xx.
         */
        return Sent(lastErr, netError)
    }

    // Turns "nothing reachable" into an ok=false JSON whose hint is the last network message, so
    // callers always get an object.
    private fun replyOrOffline(sent: Sent): JSONObject =
        sent.reply ?: JSONObject().put("ok", false).put("hint", sent.lastError)

    /** GET 工作台 JSON；连不上时返回 ok=false 与 hint。 */
    fun getWorkspaceJson(context: Context, path: String, client: OkHttpClient = this.client): JSONObject =
        replyOrOffline(send(context, path, "GET", null, client))

    /** POST 工作台 JSON；连不上时返回 ok=false 与 hint。 */
    fun postWorkspaceJson(
        context: Context,
        path: String,
        body: JSONObject,
        timeoutClient: OkHttpClient = client,
    ): JSONObject {
        return replyOrOffline(send(context, path, "POST", body, timeoutClient))
    }

    // Unlike GET and POST, this returns null when no base answered at all.
    fun deleteWorkspaceJson(context: Context, path: String): JSONObject? =
        send(context, path, "DELETE", null, client).reply

    // Same behaviour as `getWorkspaceJson` with the default client.
    fun getWorkspaceJsonPublic(context: Context, path: String): JSONObject = getWorkspaceJson(context, path)

    // Same behaviour as `postWorkspaceJson` with the default client.
    fun postWorkspaceJsonPublic(context: Context, path: String, body: JSONObject): JSONObject =
        postWorkspaceJson(context, path, body)

    /** 统一结果：总是 JSON；连不上时 ok=false。 */
    suspend fun workspaceResult(context: Context, path: String, method: String, body: JSONObject?): JSONObject =
        withContext(Dispatchers.IO) {
            // The method is uppercased, so "post" or "delete" also match the branches in `send`.
            replyOrOffline(send(context, path, method.uppercase(), body, client))
        }

    // Polling every 800 ms for at most 180 s means roughly 225 polls before giving up.
    private const val JOB_POLL_MS = 800L
    private const val JOB_WAIT_MS = 180_000L

    /**
     * 起任务的回包带 job_id 且状态未完时，轮询 /api/agent/workspace/jobs/{id} 直到 done 或 error。
     * 完成时返回任务的 result（无 result 时返回任务本身）。
     */
    suspend fun waitWorkspaceJob(context: Context, start: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
        // A null start reply is treated like being offline.
        if (start == null) return@withContext JSONObject().put("ok", false).put("hint", "未连接电脑")
        val jobId = start.optString("job_id").trim()
        // Without a job id, or with a status that is already final, the start reply is returned
        // unchanged, so synchronous replies pass straight through.
        if (jobId.isBlank() || !jobPending(start)) return@withContext start
        val end = System.currentTimeMillis() + JOB_WAIT_MS
        var job: JSONObject = start
        while (jobPending(job)) {
            // The deadline is checked before each wait. The timeout reply keeps `job_id`, so the
            // caller can look the job up later.
            if (System.currentTimeMillis() > end) {
                return@withContext JSONObject().put("ok", false).put("job_id", jobId).put("hint", "电脑还在处理，请稍后再看")
            }
            delay(JOB_POLL_MS)
            val polled = getWorkspaceJson(context, "/api/agent/workspace/jobs/$jobId")
            // A poll without `status`, such as an offline ok=false reply, is ignored and the
            // previous job state is kept. A short disconnect therefore keeps waiting until the
            // deadline.
            if (polled.has("status")) job = polled
        }
        // A job ending in error becomes ok=false, carrying the error text and a hint that falls
        // back to that error text.
        if (job.optString("status") == "error") {
            return@withContext JSONObject().put("ok", false).put("job_id", jobId)
                .put("error", job.optString("error"))
                .put("hint", job.optString("hint").ifBlank { job.optString("error") })
        }
        // Any status outside the pending set ends the loop, including unknown ones. The job's
        // `result` is returned when present, otherwise the job object.
        job.optJSONObject("result") ?: job
    }

    // A missing status reads as "" and counts as finished.
    private fun jobPending(job: JSONObject): Boolean =
        job.optString("status") in setOf("queued", "pending", "running")

    // Android 28 and later expose only the long version code, truncated here to Int; older
    // releases use the deprecated int field. A missing package gives 0.
    fun localVersionCode(context: Context): Int = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
    } catch (_: PackageManager.NameNotFoundException) {
        0
    }

    /* ──── 总站账号 ──── */

    private fun hubUrl(path: String): String = PhonePairHubs.HUB.trimEnd('/') + path

    /** 向总站 POST JSON：返回（是否 2xx，回包 JSON）。 */
    suspend fun postHubAuth(path: String, body: JSONObject): Pair<Boolean, JSONObject> =
        withContext(Dispatchers.IO) { hubPost(path, body) }

    // Blocking call that returns the 2xx flag and the parsed body (an empty object if the body is
    // not JSON). Every reply goes through `noteHold`.
    private fun hubPost(path: String, body: JSONObject): Pair<Boolean, JSONObject> {
        val req = Request.Builder().url(hubUrl(path)).post(body.toString().toRequestBody(jsonType)).build()
        return try {
            pairClient.newCall(req).execute().use { resp ->
                val json = parseObject(resp.body?.string().orEmpty()) ?: JSONObject()
                noteHold(json)
                resp.isSuccessful to json
            }
        } catch (e: Exception) {
            // A network failure returns false plus a `detail` message, so `hubDetail` shows it to
            // the user.
            false to JSONObject().put("detail", NetErrorCopy.userMessage(e.message, ""))
        }
    }

    /** 总站回包里给人看的说明：detail、hint、error 依次，都没有用 fallback。 */
    fun hubDetail(data: JSONObject, fallback: String): String =
        data.optString("detail").trim()
            .ifBlank { data.optString("hint").trim() }
            .ifBlank { data.optString("error").trim() }
            .ifBlank { fallback }

    // The token is read from `user_token`, else `token`. Example: a 2xx without any token still
    // fails, with `rejected` taken from detail, hint, error or the fallback.
    private fun hubLogin(json: JSONObject, ok: Boolean, fallback: String): HubLogin {
        val token = json.optString("user_token").ifBlank { json.optString("token") }.trim()
        if (ok && token.isNotBlank()) return HubLogin(token)
        return HubLogin("", hubDetail(json, fallback), json.optInt("retry_after", 0))
    }

    /**
     * 加入前取总站 token：填了密码就用密码登录；否则用本机已存的 token。
     * 密码被拒（含锁定 retry_after）时 rejected 非空。
     */
    internal fun loginForJoin(context: Context, phone: String, hubPrefixes: List<String>, password: String): HubLogin {
        // With no password the saved token is returned and `rejected` stays empty. That token may
        // itself be blank, so a blank token alone does not mean the hub said no.
        if (password.isBlank()) return HubLogin(Prefs.userTokenFor(context, phone))
        val (ok, json) = hubPost("/api/auth/login", JSONObject().put("phone", phone).put("password", password))
        // On failure, the `status_code` field in the body decides through `HubAccount` whether the
        // stored connection password is wiped.
        if (!ok && HubAccount.forgetSavedPassword(json.optInt("status_code", 0))) Prefs.setConnectionPassword(context, "")
        return hubLogin(json, ok, "账号或密码不对")
    }

    /** 短信验证码登录：拿到 token 存下。 */
    suspend fun loginConnectBySms(context: Context, phone: String, code: String): Result {
        // The phone is normalised first, and the token is saved under that normalised form, not
        // under the raw input.
        val p = PhoneBindLogic.normalize(phone)
        if (p.isBlank()) return Result(false, "请输入11位手机号")
        val (ok, json) = postHubAuth("/api/auth/sms/login", JSONObject().put("phone", p).put("code", code))
        val login = hubLogin(json, ok, "验证码不对")
        if (login.token.isBlank()) return Result(false, login.rejected)
        Prefs.saveUserToken(context, p, login.token)
        return Result(true, "")
    }

    suspend fun resetConnectPassword(phone: String, code: String, password: String): HubAuthReply =
        resetConnectPasswordBody(phone, code, password)

    suspend fun sendConnectSms(phone: String, purpose: String): HubAuthReply =
        com.melteno.pvops.agent.sendConnectSms(phone, purpose)

    suspend fun changeLoginPassword(context: Context, old: String, next: String): HubAuthReply =
        com.melteno.pvops.agent.changeLoginPassword(context, old, next)

    /** 改密后：旧 token 作废，标记须重新登录，断开在线状态。 */
    fun lockWorkshopAfterPasswordChange(context: Context) {
        // Clears the token, the saved password and the online flag, then sets `passwordChanged`.
        // `refreshWorkshopFromHub` checks that flag and refuses to reconnect while it is set.
        Prefs.clearUserToken(context)
        Prefs.setConnectionPassword(context, "")
        Prefs.setOnline(context, false)
        WorkshopHealth.passwordChanged = true
    }

    /**
     * 总站 401 后：会话被顶掉或密码已改 → 标记须重新登录并返回 ""；
     * 否则（forceRefresh 时）用记住的密码重新登录，返回新 token。
     */
    fun recoverOrRequireRelogin(
        context: Context,
        phone: String,
        detail: String,
        hubPrefixes: List<String> = listOf(PhonePairHubs.HUB),
        userRequested: Boolean = false,
        forceRefresh: Boolean = true,
    ): String {
        // A hard revocation locks the workshop and returns "" without trying the saved password.
        if (HubAccount.isHardSessionRevoked(detail)) {
            lockWorkshopAfterPasswordChange(context)
            return ""
        }
        // The saved password comes from `HubAccount`, with the stored connection password as
        // input.
        val saved = HubAccount.passwordFor(phone, Prefs.connectionPassword(context))
        // Unless a refresh is forced or the user asked, nothing else happens and the stored token
        // is untouched. `helloHub` calls with forceRefresh=false, so a hub 401 there only acts on
        // hard revocation.
        if (!forceRefresh && !userRequested) return ""
        // With no saved password, the stored token for this phone is wiped and "" is returned.
        if (saved.isBlank()) {
            Prefs.saveUserToken(context, phone, "")
            return ""
        }
        val login = loginForJoin(context, phone, hubPrefixes, saved)
        // A failed re-login returns "" and leaves the previously stored token in place.
        if (login.token.isBlank()) return ""
        Prefs.saveUserToken(context, phone, login.token)
        return login.token
    }

    suspend fun fetchOfficialStatus(context: Context): JSONObject? = com.melteno.pvops.agent.fetchOfficialStatus(context)

    suspend fun accountFeatures(context: Context): JSONObject? = com.melteno.pvops.agent.accountFeatures(context)

    suspend fun fetchHubProfile(context: Context): HubProfile =
        withContext(Dispatchers.IO) { com.melteno.pvops.agent.fetchHubProfile(context) ?: HubProfile("", "") }

    /** 官方下发的水印开关、样式与开通平台存进 Prefs。 */
    fun persistOfficialFeatures(context: Context, raw: JSONObject?) {
        // Each setting is written only when its parser returns non-null, so keys missing from the
        // reply keep their previous values.
        if (raw == null) return
        FeatureCatalog.watermarkOf(raw)?.let { Prefs.setWatermarkOn(context, it) }
        FeatureCatalog.watermarkModeOf(raw)?.let { Prefs.setWatermarkMode(context, it) }
        FeatureCatalog.platformKeysOf(raw)?.let { Prefs.setOpenPlatforms(context, it) }
    }

    /* ──── 连接 ──── */

    fun normalizeConnectInput(input: String): String =
        input.trim().filterNot { it.isWhitespace() }.replace('：', ':').replace('。', '.').trimEnd('/')

    // Cleans the input the same way as `normalizeConnectInput` before extracting the host.
    fun normalizeHost(input: String): String = PairRoutes.hostFromUrl(normalizeConnectInput(input))

    fun isIpv4(host: String): Boolean {
        val parts = host.trim().split(".")
        return parts.size == 4 && parts.all { p -> p.isNotEmpty() && p.all(Char::isDigit) && p.toInt() in 0..255 }
    }

    fun isPrivateLanHost(host: String): Boolean = PairRoutes.isPrivateLanHost(host)

    suspend fun fetchPairInfo(input: String, pin: String?): ConnectResult = com.melteno.pvops.agent.fetchPairInfo(input, pin)

    /**
     * 按手机号连接：经总站加入，拿到管道地址后向电脑取配对包并保存。
     */
    suspend fun connectAndSaveByPhone(context: Context, phone: String, password: String = ""): ConnectResult {
        // The phone is normalised before joining, and the join uses the normalised form
        // throughout.
        val p = PhoneBindLogic.normalize(phone)
        if (p.isBlank()) return ConnectResult(false, "请输入11位手机号")
        val savedPublic = Prefs.publicBackendUrl(context)
        val join = joinByPhone(context, p, savedPublic, password)
        // On a failed join, `retryAfter` and `waitingPc` are passed on so the caller can show a
        // wait or retry.
        if (!join.ok) return ConnectResult(false, join.error, null, join.retryAfter, join.waitingPc)
        // An old public backend is cleared when the hub reports a host the join logic considers
        // stale, before anything new is saved.
        if (PhoneJoinLogic.shouldDropStaleWorkshop(savedPublic, join.publicHost)) Prefs.clearPublicBackend(context)
        // The current token is kept when the join returns none; the pin and phone are always
        // replaced.
        WorkshopAuth.remember(token = join.agentToken.ifBlank { WorkshopAuth.token }, pin = join.pairPin, phone = p)
        val pair = fetchPairInfo(join.apiBase, join.pairPin.ifBlank { null })
        // If the computer does not return pairing info, nothing is saved and the result is marked
        // as waiting.
        val info = pair.info ?: return ConnectResult(false, pair.message, null, waiting = true)
        // All settings are written only after pairing info was obtained, so a half-finished
        // connect leaves the old pairing intact.
        Prefs.setBindPhone(context, p)
        Prefs.savePairing(context, info.host, info, join.pairPin.ifBlank { null })
        Prefs.applyPublicBackend(context, join.apiBase)
        if (join.pairPin.isNotBlank()) Prefs.setPairPin(context, join.pairPin)
        // The new API base becomes the remembered base, so the next `send` tries it before the LAN
        // unless the LAN is known reachable.
        rememberWorkspaceBase(join.apiBase)
        Prefs.setOnline(context, true)
        return ConnectResult(true, "已按手机号连上车间", info)
    }

    /** 经总站重新取管道地址、口令与令牌（电脑换了口令或管道时用）。 */
    suspend fun refreshWorkshopFromHub(context: Context, allowProgramRepair: Boolean): Boolean {
        // No bound phone, or a pending relogin, returns false without any network call.
        val phone = Prefs.bindPhone(context)
        if (phone.isBlank() || WorkshopHealth.passwordChanged) return false
        // No password is passed, so `loginForJoin` reuses the saved hub token.
        val res = connectAndSaveByPhone(context, phone)
        // When the refresh fails, repair is allowed and the last good base is on the LAN, the LAN
        // is marked down.
        if (!res.ok && allowProgramRepair && PairRoutes.useLanHealthProbe(lastGoodWorkspaceBase)) LanRoute.markLanDown()
        return res.ok
    }

    suspend fun reconnectPreservingPairing(context: Context): ConnectResult =
        com.melteno.pvops.agent.reconnectPreservingPairing(context)

    /* ──── 心跳与健康 ──── */

    private fun healthUrl(base: String, allowProgramRepair: Boolean): String =
        base.trim().trimEnd('/') + "/health" + if (allowProgramRepair) "?repair=1" else ""

    // Blocking GET of the health URL; the body is read only inside `use`. A network failure gives
    // (false, "").
    private fun probe(base: String, context: Context, allowProgramRepair: Boolean): Pair<Boolean, String> = try {
        val req = Request.Builder().url(healthUrl(base, allowProgramRepair)).relayAuth(context).get().build()
        workspaceHttp(base, probeClient).newCall(req).execute().use { it.isSuccessful to it.body?.string().orEmpty() }
    } catch (_: Exception) {
        false to ""
    }

    /** GET {base}/health → WorkshopHealth.Inspect；要求重新登录时记入 passwordChanged。 */
    suspend fun inspectHealthUrl(base: String, context: Context, allowProgramRepair: Boolean): WorkshopHealth.Inspect =
        withContext(Dispatchers.IO) {
            // The body is checked for holds only when it is a JSON object, then passed on to
            // `inspect` with the HTTP success flag.
            val (ok, body) = probe(base, context, allowProgramRepair)
            parseObject(body)?.let(::noteHold)
            WorkshopHealth.inspect(body, ok)
        }

    suspend fun pingHealthUrl(base: String, context: Context): WorkshopHealth.Verdict = withContext(Dispatchers.IO) {
        // Same probe without the repair flag; the verdict comes from `WorkshopHealth.fromBody`.
        val (ok, body) = probe(base, context, false)
        parseObject(body)?.let(::noteHold)
        WorkshopHealth.fromBody(body, ok)
    }

    /** POST {base}/api/system/mobile-heartbeat，返回 HTTP 状态码（连不上为 -1）。 */
    suspend fun heartbeatCode(context: Context, base: String, allowProgramRepair: Boolean = false): Int =
        withContext(Dispatchers.IO) {
            // The heartbeat reports phone, device id, installed version code and the repair flag.
            val body = JSONObject()
                .put("phone", Prefs.bindPhone(context))
                .put("device_id", Prefs.phoneDeviceId(context))
                .put("version_code", localVersionCode(context))
                .put("repair", allowProgramRepair)
            val req = Request.Builder().url(base.trim().trimEnd('/') + "/api/system/mobile-heartbeat")
                .relayAuth(context).post(body.toString().toRequestBody(jsonType)).build()
            try {
                // Any HTTP status, including errors, is returned as is; only a connection failure
                // gives -1.
                workspaceHttp(base, probeClient).newCall(req).execute().use { resp ->
                    parseObject(resp.body?.string().orEmpty())?.let(::noteHold)
                    resp.code
                }
            } catch (_: Exception) {
                -1
            }
        }

    // `ConnectionTruth` alone decides which status codes count as online.
    suspend fun postHeartbeatTo(context: Context, base: String): Boolean =
        ConnectionTruth.heartbeatMeansOnline(heartbeatCode(context, base))

    // Posts a real heartbeat to each base in order, stops at the first one judged online and
    // returns it; null when none is.
    suspend fun firstHeartbeatOnline(context: Context, bases: List<String>): String? =
        bases.firstOrNull { postHeartbeatTo(context, it) }

    suspend fun postHeartbeat(context: Context) = com.melteno.pvops.agent.postHeartbeat(context)

    suspend fun pingBackend(context: Context, backendOverride: String?): Result =
        com.melteno.pvops.agent.pingBackend(backendOverride, context)

    suspend fun ping(context: Context): Result = pingBackend(context, null)

    suspend fun isOnline(context: Context): Boolean = ping(context).ok

    /**
     * 告诉总站这部手机在线：POST /api/phone-pair/heartbeat。
     * 回包的暂停类错误记入 WorkshopHealth；401 且会话被顶掉或改密时须重新登录。
     */
    suspend fun helloHub(context: Context) = withContext(Dispatchers.IO) {
        // Sent only when a phone is bound and a hub token is stored for it.
        val phone = Prefs.bindPhone(context)
        val token = Prefs.userTokenFor(context, phone)
        if (phone.isBlank() || token.isBlank()) return@withContext
        val body = JSONObject().put("phone", phone).put("device_id", Prefs.phoneDeviceId(context))
        val req = Request.Builder().url(hubUrl("/api/phone-pair/heartbeat"))
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody(jsonType)).build()
        try {
            pairClient.newCall(req).execute().use { resp ->
                val json = parseObject(resp.body?.string().orEmpty()) ?: JSONObject()
                // A 401 skips `noteHold`, and `recoverOrRequireRelogin` is called with
                // forceRefresh=false, so only a hard revocation locks the workshop.
                if (resp.code == 401) {
                    recoverOrRequireRelogin(context, phone, json.optString("detail"), forceRefresh = false)
                } else {
                    noteHold(json)
                    // A hold is cleared only by a 2xx reply that itself carries no hold error;
                    // non-2xx replies leave any recorded hold as it was.
                    if (resp.isSuccessful && !WorkshopHealth.isAccountHoldError(json.optString("error"))) {
                        WorkshopHealth.clearAccountHold()
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    suspend fun keepHubPhoneOnline(context: Context) = helloHub(context)

    suspend fun checkVersionGate(context: Context) = checkVersionGateBody(context)

    /** 电脑上没有平台账号时，把本机记住的账密补发过去。 */
    suspend fun restoreVaultCredentialsIfPcEmpty(context: Context) = withContext(Dispatchers.IO) {
        // Only vault entries with a key, username and password are kept.
        val vault = WorkshopPlatformsLogic.vaultItems(AccountVault.platforms(context))
            .filter { it.key.isNotBlank() && it.username.isNotBlank() && it.password.isNotBlank() }
        if (vault.isEmpty()) return@withContext
        // Uses the last good base, else the first candidate; without either, nothing is sent.
        val base = lastGoodWorkspaceBase.ifBlank { workspaceApiBases(context).firstOrNull().orEmpty() }
        if (base.isBlank()) return@withContext
        // The base is used as stored, since both the remembered base and the candidate list are
        // already stripped of trailing slashes.
        val req = Request.Builder().url("$base/api/external-login/workshop-platforms").relayAuth(context).get().build()
        val live = try {
            workspaceHttp(base, client).newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@withContext
                WorkshopPlatformsLogic.parse(r.body?.string().orEmpty())
            }
        } catch (_: Exception) {
            return@withContext
        }
        // Credentials are pushed only when the computer answered ok and reported no accounts, so
        // existing accounts on the computer are never overwritten here.
        if (!live.ok || WorkshopPlatformsLogic.hasAccounts(live)) return@withContext
        vault.forEach { saveWorkshopCredentials(context, it.key, it.username, it.password) }
    }

    /* ──── 其余调用方用到的类型 ──── */

    data class LoginClockInfo(
        val ok: Boolean,
        val enabled: Boolean,
        val logoutHour: Int,
        val loginHour: Int,
        val hint: String,
        val message: String = "",
        val logoutMinute: Int = 0,
        val loginMinute: Int = 0,
        val remindEnabled: Boolean = true,
        val remindHour: Int = 16,
        val remindMinute: Int = 0,
        val offlineAlert: Boolean = true,
        val vibrate: Boolean = true,
        val sound: String = "ding",
        val soundLogout: String = "drop",
        val soundDone: String = "chime",
        val offlineRepeatMin: Int = 15,
    )

    data class OvernightInfo(
        val ok: Boolean,
        val enabled: Boolean,
        val startHour: Int,
        val endHour: Int,
        val hint: String,
        val message: String = "",
    ) {
        /** 开关刚保存好、没有时段回包时：时段取默认 23–7 点。 */
        constructor(ok: Boolean, enabled: Boolean, hint: String, message: String) : this(ok, enabled, 23, 7, hint, message)
    }

    // `clock` is set only when the save succeeded.
    data class ClockSave(val ok: Boolean, val clock: LoginClockInfo?, val message: String?)
    // `code` is "PHONE_UNBOUND" when no phone is bound and empty in every other case built here.
    data class RemindSave(val ok: Boolean, val code: String, val message: String?)
    data class StartWorkStatus(val ok: Boolean, val platforms: Map<String, String>)
    // `sizeBytes` is -1 when the server sent no usable Content-Length.
    data class ApkProbe(val ok: Boolean, val sizeBytes: Long)

    data class UseReadyItem(val key: String, val label: String, val why: String)
    // As built by `fetchUseReady`, `reachable` is always true; an unreachable computer gives null
    // instead.
    data class UseReadySnap(val ready: Boolean, val missing: List<UseReadyItem>, val reachable: Boolean)

    data class MaintAlert(val key: String, val title: String, val body: String, val path: String)
    data class CategoryCount(val name: String, val count: Int, val alias: String?)
    data class TodayOrderItem(
        val id: String,
        val category: String,
        val status: String,
        val summary: String,
        val groupName: String,
        val sessionType: String,
        val sessionTypeLabel: String,
        val timeLabel: String,
    )
    data class TodayOrdersSummary(
        val ok: Boolean,
        val serverTime: String,
        val todayLabel: String,
        val total: Int,
        val filteredTotal: Int,
        val rangeNote: String,
        val categories: List<CategoryCount>,
        val sessionTypes: List<CategoryCount>,
        val items: List<TodayOrderItem>,
    )
    data class WorkflowApprovalItem(
        val id: String,
        val title: String,
        val workflowName: String,
        val situationLabel: String,
        val groupName: String,
        val summary: String,
        val hint: String,
        val runId: String,
    )
    data class WorkGroupItem(
        val id: String,
        val name: String,
        val regionTag: String?,
        val isWorkGroup: Boolean,
        val pendingOrderCount: Int,
    )
    data class WorkHealth(
        val level: String,
        val verdict: String,
        val normal: Boolean,
        val workOk: Boolean,
        val blockers: List<String>,
        val platformsOnline: Int,
    )
    data class HostSoftwareItem(
        val key: String,
        val label: String,
        val ok: Boolean,
        val required: Boolean,
        val detail: String,
        val downloadUrl: String,
        val downloadLabel: String,
        val how: String,
    )
    data class HostSoftwareStatus(
        val ok: Boolean,
        val ready: Boolean,
        val hint: String,
        val missingCount: Int,
        val items: List<HostSoftwareItem>,
    )
    data class MediaPendingCounts(
        val pendingTotal: Int,
        val pendingImage: Int,
        val pendingVideo: Int,
        val pendingFile: Int,
        val cached: Int,
        val newlyCompleted: Int,
    )
    data class MediaPendingInbox(
        val ok: Boolean,
        val counts: MediaPendingCounts,
        val uncached: List<JSONObject>,
        val cachedRecent: List<JSONObject>,
        val byGroup: List<JSONObject>,
        val hint: String,
        val collectorWxid: String,
    )
    data class HomeStats(val todayOrders: Int, val todayCompleted: Int, val activeWorkItems: Int, val pendingApprovals: Int)
    data class HomeHistory(
        val days: Int,
        val label: String,
        val orders: Int,
        val completed: Int,
        val activeWorkItems: Int,
        val pendingApprovals: Int,
    )
    data class HomeWorkflowItem(
        val itemId: String,
        val kind: String,
        val title: String,
        val statusLabel: String,
        val subtitle: String,
        val timeLabel: String,
        val done: Boolean,
    )
    data class HomeMediaCounts(
        val pendingClickCache: Int,
        val cachedClickCache: Int,
        val pendingImage: Int,
        val pendingVideo: Int,
        val pendingFile: Int,
    )
    data class SituationReminders(val count: Int, val hint: String, val afterHour: Int)
    data class EnvStatus(val ok: Boolean, val ready: Boolean, val hint: String, val raw: JSONObject)
    data class HomeSummary(
        val ok: Boolean,
        val serverTime: String,
        val todayLabel: String,
        val stats: HomeStats,
        val history: HomeHistory?,
        val workflow: List<HomeWorkflowItem>,
        val media: HomeMediaCounts,
        val humanReviews: JSONObject,
        val pendingHuman: JSONObject,
        val envStatus: EnvStatus?,
        val situationReminders: SituationReminders?,
    )
    data class HumanReviewItem(
        val id: String,
        val kind: String,
        val title: String,
        val summary: String,
        val where: String,
        val timeLabel: String,
    )
    data class PendingHumanItem(
        val id: String,
        val kind: String,
        val title: String?,
        val statusLabel: String,
        val summary: String,
        val hint: String,
        val platform: String,
        val guid: String,
        val groupName: String,
        val userInfo: Map<String, String>,
        val missingLabels: List<String>,
        val rejectReason: String,
    )

    // A null array gives an empty list; entries that are not objects are skipped.
    private fun objects(arr: org.json.JSONArray?): List<JSONObject> =
        if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }

    // Entries are read as strings and blank ones are dropped.
    private fun strings(arr: org.json.JSONArray?): List<String> =
        if (arr == null) emptyList() else (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }

    fun parseMediaItems(arr: org.json.JSONArray?): List<JSONObject> = objects(arr)

    fun parseMediaGroups(arr: org.json.JSONArray?): List<JSONObject> = objects(arr)

    fun parseHumanReviewsSummary(obj: JSONObject): JSONObject = obj.optJSONObject("human_reviews") ?: JSONObject()

    fun parsePendingHumanSummary(obj: JSONObject): JSONObject = obj.optJSONObject("pending_human") ?: JSONObject()

    // Null when the reply has no `env_status` object.
    fun parseEnvStatus(obj: JSONObject): EnvStatus? = obj.optJSONObject("env_status")?.let(::parseEnvObject)

    // `ok` defaults to true and `ready` to false when absent; the raw object is kept for fields
    // not parsed here.
    internal fun parseEnvObject(o: JSONObject): EnvStatus =
        EnvStatus(o.optBoolean("ok", true), o.optBoolean("ready", false), o.optString("hint"), o)

    internal fun parseHumanReviewItems(arr: org.json.JSONArray?): List<HumanReviewItem> = objects(arr).map { o ->
        HumanReviewItem(
            o.optString("id"), o.optString("kind"), o.optString("title"), o.optString("summary"),
            o.optString("where"), o.optString("time_label"),
        )
    }

    /** 审批接口不在时：把工作流审批列表当作人工审核项。 */
    internal suspend fun listWorkflowApprovalsAsHumanReviews(context: Context, limit: Int): List<HumanReviewItem>? =
        listWorkflowApprovals(context, limit)?.map {
            // The group name fills `where` and the situation label fills `timeLabel`; the whole
            // list is null when `listWorkflowApprovals` returns null.
            HumanReviewItem(it.id, "workflow_approval", it.title, it.summary, it.groupName, it.situationLabel)
        }

    /** human-attention / pending-human 列表：先缓存原包再解析。 */
    fun pendingHumanItems(json: JSONObject): List<PendingHumanItem> = objects(json.optJSONArray("items")).map { o ->
        val info = o.optJSONObject("user_info") ?: JSONObject()
        // Missing fields become empty strings. `userInfo` turns every value into a string, in the
        // order `keys()` yields.
        PendingHumanItem(
            id = o.optString("id"),
            kind = o.optString("kind"),
            title = o.optString("title"),
            statusLabel = o.optString("status_label"),
            summary = o.optString("summary"),
            hint = o.optString("hint"),
            platform = o.optString("platform"),
            guid = o.optString("guid"),
            groupName = o.optString("group_name"),
            userInfo = info.keys().asSequence().associateWith { info.optString(it) },
            missingLabels = strings(o.optJSONArray("missing_labels")),
            rejectReason = o.optString("reject_reason"),
        )
    }

    // The raw reply is cached under `key` before parsing, so the cache holds the full JSON, not
    // the parsed items.
    internal fun rememberList(context: Context, key: String, json: JSONObject): List<PendingHumanItem> {
        PageCache.put(context, key, json)
        return pendingHumanItems(json)
    }

    /* ──── 工作台功能：转给已有的请求函数 ──── */

    internal val downloadClient: OkHttpClient get() = llmClient

    // Same as `getWorkspaceJson` with the default client.
    internal fun getWorkspaceLive(context: Context, path: String): JSONObject = getWorkspaceJson(context, path)

    // Example: platform " Foo " gives the path ending ".../bill-upload/foo".
    fun billUploadBase(platform: String): String =
        "/api/agent/workspace/automation/bill-upload/" + platform.trim().lowercase()

    /** 本机文件读成字节：名字取显示名，其次路径末段。 */
    private fun readUri(context: Context, uri: android.net.Uri): Triple<String, ByteArray, String>? {
        // Returns the display name, bytes and MIME type, or null when the content cannot be read.
        val resolver = context.contentResolver
        // The name comes from `DISPLAY_NAME`, then the URI's last path segment, then "upload.bin".
        // A failing query only loses the display name.
        val name = try {
            resolver.query(uri, null, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (c.moveToFirst() && idx >= 0) c.getString(idx) else null
            }
        } catch (_: Exception) {
            null
        } ?: uri.lastPathSegment ?: "upload.bin"
        // The whole file is read into memory; a missing or unreadable stream returns null.
        val bytes = try { resolver.openInputStream(uri)?.use { it.readBytes() } } catch (_: Exception) { null } ?: return null
        // An unknown MIME type becomes "application/octet-stream".
        return Triple(name, bytes, resolver.getType(uri) ?: "application/octet-stream")
    }

    private suspend fun uploadUri(context: Context, path: String, uri: android.net.Uri, fields: Map<String, String>): JSONObject? {
        // The MIME type is dropped here; the file goes up as one part named "file". An unreadable
        // URI returns null without a request.
        val (name, bytes, _) = readUri(context, uri) ?: return null
        return postWorkspaceParts(context, path, listOf(Triple("file", name, bytes)), fields)
    }

    // Forwards to the package-level function, which takes its arguments in a different order; runs
    // on IO.
    suspend fun postWorkspaceParts(
        context: Context,
        path: String,
        parts: List<Triple<String, String, ByteArray>>,
        fields: Map<String, String> = emptyMap(),
    ): JSONObject? = withContext(Dispatchers.IO) { com.melteno.pvops.agent.postWorkspaceParts(context, fields, parts, path) }

    suspend fun tableWriteUpload(context: Context, uri: android.net.Uri, path: String, fields: Map<String, String>): JSONObject? =
        uploadUri(context, path, uri, fields)

    suspend fun tableWriteMasterUpload(context: Context, uri: android.net.Uri, role: String, jobId: String): JSONObject =
        com.melteno.pvops.agent.tableWriteMasterUpload(role, jobId, context, uri)

    // Blocking POST wrapped in `Dispatchers.IO`.
    suspend fun tableWriteSikeLines(context: Context, text: String, jobId: String): JSONObject =
        withContext(Dispatchers.IO) { postWorkspaceJson(context, "/api/agent/workspace/automation/table-write/sike/lines", JSONObject().put("job_id", jobId).put("text", text)) }

    // Uses `llmClient` for its longer read and call timeouts.
    suspend fun tableWriteSikeRun(context: Context, jobId: String): JSONObject =
        withContext(Dispatchers.IO) { postWorkspaceJson(context, "/api/agent/workspace/automation/table-write/sike/run", JSONObject().put("job_id", jobId), llmClient) }

    suspend fun templateHub(context: Context): JSONObject = withContext(Dispatchers.IO) {
        getWorkspaceJson(context, "/api/agent/workspace/automation/templates/hub")
    }

    suspend fun templateLibraryUpload(context: Context, uri: android.net.Uri): JSONObject? =
        uploadUri(context, "/api/agent/workspace/automation/templates/upload", uri, emptyMap())

    suspend fun templateShelfReplace(context: Context, uri: android.net.Uri, id: String): JSONObject? =
        uploadUri(context, "/api/agent/workspace/automation/templates/shelf/replace", uri, mapOf("id" to id))

    // Sends the job id and role as form fields next to the file.
    suspend fun anweiFillUpload(context: Context, jobId: String, role: String, uri: android.net.Uri): JSONObject? =
        uploadUri(context, "/api/agent/workspace/automation/anwei-fill/upload", uri, mapOf("job_id" to jobId, "role" to role))

    suspend fun billUploadAdd(context: Context, platform: String, jobId: String, uri: android.net.Uri): JSONObject? =
        uploadUri(context, billUploadBase(platform) + "/add", uri, mapOf("job_id" to jobId))

    suspend fun payrollImport(context: Context, uri: android.net.Uri): JSONObject? =
        uploadUri(context, "/api/agent/workspace/tools/payroll/import", uri, emptyMap())

    suspend fun payrollSave(context: Context, body: JSONObject): JSONObject? =
        workspaceResult(context, "/api/agent/workspace/tools/payroll/save", "POST", body)

    suspend fun payrollDelete(context: Context, id: String): JSONObject? =
        workspaceResult(context, "/api/agent/workspace/tools/payroll/delete", "POST", JSONObject().put("id", id))

    internal suspend fun formatAiUploadBytes(context: Context, bytes: ByteArray, filename: String, sessionId: String, mime: String?): JSONObject? =
        postWorkspaceParts(context, "/api/agent/workspace/tools/format-ai/upload", listOf(Triple("file", filename, bytes)),
            mapOf("session_id" to sessionId, "mime" to mime.orEmpty()))

    suspend fun anweiFillCreate(context: Context): JSONObject = com.melteno.pvops.agent.anweiFillCreate(context)
    suspend fun anweiFillHistory(context: Context, limit: Int = 20): JSONObject? = com.melteno.pvops.agent.anweiFillHistory(context, limit)
    suspend fun anweiFillLines(context: Context, jobId: String, text: String): JSONObject = com.melteno.pvops.agent.anweiFillLines(context, jobId, text)
    suspend fun anweiFillRun(context: Context, jobId: String, confirmBlank: Boolean, confirmedFields: Map<String, Any>?): JSONObject =
        com.melteno.pvops.agent.anweiFillRun(context, jobId, confirmBlank, confirmedFields)
    suspend fun anweiFillStatus(context: Context, jobId: String): JSONObject = com.melteno.pvops.agent.anweiFillStatus(context, jobId)
    suspend fun anweiFillTarget(context: Context, jobId: String, direction: String, target: String): JSONObject =
        com.melteno.pvops.agent.anweiFillTarget(context, jobId, direction, target)

    suspend fun automationTemplates(context: Context): JSONObject? = com.melteno.pvops.agent.automationTemplates(context)
    suspend fun bankLookupUpload(context: Context, uri: android.net.Uri, kind: String): JSONObject? =
        com.melteno.pvops.agent.bankLookupUpload(context, uri, kind)
    suspend fun billUploadCreate(context: Context, platform: String): JSONObject = com.melteno.pvops.agent.billUploadCreate(context, platform)
    suspend fun billUploadHistory(context: Context, platform: String): JSONObject = com.melteno.pvops.agent.billUploadHistory(context, platform)
    suspend fun billUploadStatus(context: Context, platform: String, jobId: String): JSONObject =
        com.melteno.pvops.agent.billUploadStatus(context, platform, jobId)
    suspend fun companyLookup(context: Context, keyword: String): JSONObject = companyLookupBody(context, keyword)
    suspend fun companyOwners(context: Context): JSONObject = companyOwnersBody(context)
    suspend fun deductDefaults(context: Context): JSONObject? = deductDefaultsBody(context)
    suspend fun saveDeductDefaults(context: Context, body: JSONObject): JSONObject? = saveDeductDefaultsRequest(context, body)
    suspend fun orgProfile(context: Context): JSONObject = withContext(Dispatchers.IO) {
        getWorkspaceJson(context, "/api/agent/workspace/org-profile")
    }
    suspend fun saveOrgProfile(context: Context, body: JSONObject): JSONObject? = saveOrgProfileRequest(context, body)
    suspend fun deductExport(context: Context, kind: String, names: String, allowMissing: Boolean, answersJson: String): JSONObject? =
        withContext(Dispatchers.IO) { deductExportBody(context, kind, names, allowMissing, answersJson) }
    suspend fun exportSearch(context: Context, query: String, cards: org.json.JSONArray): JSONObject? =
        withContext(Dispatchers.IO) { exportSearchResult(context, query, cards) }
    suspend fun fetchWorkshopPlatforms(context: Context): WorkshopPlatformsLogic.Info = fetchWorkshopPlatformsBody(context)
    suspend fun fetchAppUpdate(context: Context): AppUpdateInfo = com.melteno.pvops.agent.fetchAppUpdate(context)
    suspend fun fetchHostSoftware(context: Context): HostSoftwareStatus? =
        withContext(Dispatchers.IO) { com.melteno.pvops.agent.fetchHostSoftware(context) }
    // When the computer gives nothing, falls back to the cached settings, else the offline
    // default; only an ok result replaces the cache.
    suspend fun fetchLoginClock(context: Context): LoginClockInfo = withContext(Dispatchers.IO) {
        com.melteno.pvops.agent.fetchLoginClock(context) ?: readCachedLoginClock(context) { null }
    }.also { if (it.ok) lastLoginClock = it }
    // The result is cached even when `ok` is false.
    suspend fun fetchOvernight(context: Context): OvernightInfo = com.melteno.pvops.agent.fetchOvernight(context).also { lastOvernight = it }
    suspend fun getWorkspaceHomeBundle(context: Context, force: Boolean = false, cards: Boolean = false): JSONObject? =
        com.melteno.pvops.agent.getWorkspaceHomeBundle(force, cards, context)
    suspend fun getWorkspaceWoSummary(context: Context, force: Boolean): JSONObject? = com.melteno.pvops.agent.getWorkspaceWoSummary(force, context)
    suspend fun getWorkspaceWorkOrderDetail(context: Context, platform: String, woId: String): JSONObject? =
        com.melteno.pvops.agent.getWorkspaceWorkOrderDetail(platform, woId, context)
    suspend fun getWorkspaceWorkOrders(context: Context, platform: String, status: String, page: Int, pageSize: Int, force: Boolean): JSONObject? =
        com.melteno.pvops.agent.getWorkspaceWorkOrders(platform, status, force, context, page, pageSize)
    suspend fun invoiceAnnexLines(context: Context, text: String, jobId: String): JSONObject? =
        com.melteno.pvops.agent.invoiceAnnexLines(context, text, jobId)
    suspend fun postFormatAiJob(context: Context, instruction: String): JSONObject =
        withContext(Dispatchers.IO) { com.melteno.pvops.agent.postFormatAiJob(context, instruction) }
    suspend fun postPvAgentAction(context: Context, path: String, body: JSONObject): JSONObject =
        withContext(Dispatchers.IO) { com.melteno.pvops.agent.postPvAgentAction(context, path, body) }
    // Passes two empty strings for parameters this wrapper does not expose.
    suspend fun postStationCurves(
        context: Context, platform: String, powerNo: String, psGuid: String, orderGuid: String, nbSn: String,
        date: String, forceRefresh: Boolean,
    ): JSONObject? = com.melteno.pvops.agent.postStationCurves(context, platform, powerNo, psGuid, orderGuid, nbSn, date, "", "", forceRefresh)
    suspend fun previewOmCurveAudit(context: Context, guid: String): JSONObject = com.melteno.pvops.agent.previewOmCurveAudit(context, guid)
    suspend fun setAutomationSwitch(
        context: Context, kind: String, enabled: Boolean, oneForOneOn: Boolean = true, times: List<String>? = null,
        itemIntervalSec: Int? = null, engineerIds: List<String>? = null, platform: String? = null,
    ): JSONObject = com.melteno.pvops.agent.setAutomationSwitch(kind, enabled, oneForOneOn, platform, times, itemIntervalSec, engineerIds, context)

    // Forwards every filter; the callee takes them in a different order.
    suspend fun getTodoNearby(
        context: Context, platform: String, powerNo: String = "", woId: String = "", radiusKm: Double = 10.0,
        address: String = "", lat: Double? = null, lng: Double? = null, scope: String = "", issue: String = "",
        priority: String = "", elecAccount: String = "",
    ): JSONObject? = todoNearbyJson(context, platform, powerNo, woId, radiusKm, scope, issue, priority, address, lat, lng, elecAccount)
    suspend fun getTodoOverdue(context: Context, force: Boolean): JSONObject? = todoOverdueJson(force, context)
    suspend fun getTodoUpcoming(context: Context, days: Int, before: String, force: Boolean): JSONObject? =
        todoUpcomingJson(before, force, context, days)
    suspend fun getTodoWo(context: Context, platform: String, woId: String, force: Boolean): JSONObject? =
        todoWoJson(platform, woId, force, context)
    suspend fun getWorkflowItem(context: Context, id: String): JSONObject? = workflowItemJson(id, context)
    suspend fun getOmCurveHuman(context: Context, forceNetwork: Boolean): JSONObject? = omCurveHumanBody(forceNetwork, context)
    suspend fun getPvAgentSession(context: Context, chatId: String, resume: Boolean): JSONObject? =
        withContext(Dispatchers.IO) { pvAgentSessionBody(chatId, resume, context) }

    suspend fun setOmCurveAuto(context: Context, enabled: Boolean, confirm: Boolean, times: List<String>?, itemIntervalSec: Int?): JSONObject? =
        omCurveAutoRequest(enabled, confirm, times, itemIntervalSec, context)
    // Switches curve auto-audit on with confirmation; only if that returns non-null does it start
    // a one-off run with dryRun=false.
    suspend fun oneshotCurve(context: Context, times: List<String>?, itemIntervalSec: Int?): JSONObject? =
        omCurveAutoRequest(true, true, times, itemIntervalSec, context)?.let { runOmCurveOneshot(context, false) }
    suspend fun runOmCurveOneshot(context: Context, dryRun: Boolean): JSONObject? = runOmCurveOneshotBody(context, dryRun)
    suspend fun runOpsAutoDispatch(context: Context, dryRun: Boolean): JSONObject? = runOpsAutoDispatchBody(context, dryRun)
    suspend fun saveDispatchPlatformConfig(
        context: Context, platform: String, engineerIds: List<String>, enabled: Boolean, oneForOneOn: Boolean,
        times: List<String>?, itemIntervalSec: Int?, maxAssign: Int?,
    ): JSONObject? = saveDispatchPlatformConfigRequest(platform, engineerIds, enabled, oneForOneOn, times, itemIntervalSec, maxAssign, context)
    suspend fun oneshotDispatch(context: Context, platform: String, itemIntervalSec: Int?, maxAssign: Int?): JSONObject? =
        withContext(Dispatchers.IO) {
            // The platform is trimmed and lowercased in the path. A null interval or max-assign
            // removes that key, because `JSONObject.put` with null removes the mapping.
            postWorkspaceJson(context, "/api/agent/workspace/automation/dispatch/${platform.trim().lowercase()}/auto-run",
                JSONObject().put("dry_run", false).put("oneshot", true).put("item_interval_sec", itemIntervalSec).put("max_assign", maxAssign),
                todoClient)
        }
    suspend fun submitCurveAudit(context: Context, guid: String, action: String, remark: String, wcId: Int?): JSONObject? =
        submitOmCurveAudit(context, guid, action, true, remark, wcId)
    suspend fun setToolExportDir(context: Context, tool: String, dir: String): JSONObject? = toolExportDirRequest(tool, dir, context)

    suspend fun downloadPvAgentFile(context: Context, pathOrUrl: String): ByteArray? =
        withContext(Dispatchers.IO) { fetchPvAgentFile(pathOrUrl, context) }

    /** 地图瓦片经工作台取（手机不直连外部瓦片源）。 */
    suspend fun downloadMapTile(context: Context, z: Int, x: Int, y: Int): ByteArray? =
        downloadPvAgentFile(context, "/api/agent/workspace/map/tile/$z/$x/$y")

    /** 只给了磁盘路径（没有下载地址）时说明原因；可下载时为空。 */
    fun bareDiskPathReason(path: String): String {
        // Example: "D:\\a.xlsx" and "\\\\pc\\share" are disk paths; "/api/x" is not. `&&` binds
        // tighter than `||`, so the UNC check stands alone.
        val p = path.trim()
        val disk = p.length > 2 && p[1] == ':' && p[0].isLetter() || p.startsWith("\\\\")
        return if (disk) "电脑上的文件路径，手机打不开" else ""
    }

    suspend fun logFileAction(context: Context, kind: String, name: String, where: String, share: Boolean) {
        // The reply is ignored, so a failed log entry is silent.
        workspaceResult(
            context, "/api/agent/workspace/files/log", "POST",
            JSONObject().put("kind", kind).put("name", name).put("where", where).put("action", if (share) "share" else "save"),
        )
    }

    suspend fun openPlatformLogin(context: Context, key: String): JSONObject? =
        workspaceResult(context, "/api/external-login/systems/$key/open", "POST", JSONObject())

    /** 让电脑启动工具箱（阻塞调用，放在后台线程里）。 */
    fun runOfficeToolBlocking(context: Context, tool: String, show: Boolean): JSONObject =
        postWorkspaceJson(context, "/api/agent/workspace/tools/office/run", JSONObject().put("tool", tool).put("show", show))

    suspend fun postRefreshStatus(context: Context, body: String): JSONObject? = withContext(Dispatchers.IO) {
        // The body string is parsed with `JSONObject`, which throws on invalid JSON. The result is
        // null when no base answered.
        send(context, "/api/external-login/refresh-status", "POST", JSONObject(body), client).reply
    }

    fun fetchStartWorkStatus(context: Context): StartWorkStatus {
        // A missing `ok` defaults to true, and every platform value is read as a string.
        val j = getWorkspaceJson(context, "/api/agent/workspace/start-work/status")
        val p = j.optJSONObject("platforms") ?: JSONObject()
        return StartWorkStatus(j.optBoolean("ok", true), p.keys().asSequence().associateWith { p.optString(it) })
    }

    /** 可用性检查：3 秒内没答就算电脑没起来（null）。 */
    fun fetchUseReady(context: Context): UseReadySnap? {
        // Uses `useReadyClient`; returns null when no base answered.
        val j = send(context, "/api/agent/workspace/use-ready", "GET", null, useReadyClient).reply ?: return null
        // An ok=false reply without `ready`, such as a failure built by `failed`, is treated like
        // an unreachable computer.
        if (!j.optBoolean("ok", true) && !j.has("ready")) return null
        val missing = objects(j.optJSONArray("missing")).map {
            UseReadyItem(it.optString("key"), it.optString("label"), it.optString("why"))
        }
        // When `ready` is absent, readiness follows whether the missing list is empty.
        return UseReadySnap(j.optBoolean("ready", missing.isEmpty()), missing, true)
    }

    /* ──── 登录打卡与通宵 ──── */

    @Volatile private var lastLoginClock: LoginClockInfo? = null
    // Volatile caches read by the `readCached…` functions; only ok results are stored, except in
    // `fetchOvernight`.
    @Volatile private var lastOvernight: OvernightInfo? = null

    /** 最近一次读到或存好的设置；都没有时用 fallback，再没有就是连不上电脑时的默认值。 */
    fun readCachedLoginClock(context: Context, fallback: () -> LoginClockInfo?): LoginClockInfo =
        lastLoginClock ?: fallback() ?: LoginClockInfo(false, true, 4, 5, "", "")
    // The last fallback is a disabled 23–7 window with ok=false.
    fun readCachedOvernight(context: Context, fallback: () -> OvernightInfo?): OvernightInfo =
        lastOvernight ?: fallback() ?: OvernightInfo(false, false, 23, 7, "", "")

    // The cache is replaced only when the save reports ok.
    suspend fun setLoginClock(
        context: Context, logoutHour: Int, loginHour: Int, enabled: Boolean, logoutMinute: Int, loginMinute: Int,
        remindEnabled: Boolean? = null, remindHour: Int? = null, remindMinute: Int? = null,
    ): LoginClockInfo = loginClockRequest(
        enabled, logoutHour, logoutMinute, loginHour, loginMinute, remindEnabled, remindHour, remindMinute, context = context,
    ).also { if (it.ok) lastLoginClock = it }

    suspend fun postLoginClock(
        context: Context, offHour: Int, onHour: Int, enabled: Boolean, offMinute: Int = 0, onMinute: Int = 0,
    ): ClockSave {
        // Turns the clock result into a save result; the message falls back to the hint, then to
        // null.
        val c = setLoginClock(context, offHour, onHour, enabled, offMinute, onMinute)
        return ClockSave(c.ok, c.takeIf { it.ok }, c.message.ifBlank { c.hint }.ifBlank { null })
    }

    suspend fun postReloginRemind(context: Context, enabled: Boolean, minuteOfDay: Int): RemindSave {
        // No bound phone returns "PHONE_UNBOUND" without any network call.
        if (Prefs.bindPhone(context).isBlank()) return RemindSave(false, "PHONE_UNBOUND", null)
        // Uses the cached clock, else fetches one; a failed fetch returns the "not connected"
        // message.
        val c = lastLoginClock ?: fetchLoginClock(context).takeIf { it.ok } ?: return RemindSave(false, "", "电脑没连上")
        // Only the reminder fields change; the other times come from the current clock. Example:
        // minuteOfDay 1000 becomes 16:40.
        val saved = loginClockRequest(
            c.enabled, c.logoutHour, c.logoutMinute, c.loginHour, c.loginMinute,
            enabled, minuteOfDay / 60, minuteOfDay % 60, context = context,
        )
        if (saved.ok) lastLoginClock = saved
        return RemindSave(saved.ok, "", saved.message.ifBlank { null })
    }

    // Caches only ok results.
    suspend fun setOvernightEnabled(context: Context, enabled: Boolean): OvernightInfo =
        overnightRequest(context, enabled).also { if (it.ok) lastOvernight = it }

    suspend fun postOvernight(context: Context, enabled: Boolean): OvernightInfo = setOvernightEnabled(context, enabled)

    /* ──── 安装包更新 ──── */

    /** 更新地址候选：局域网主机带 8800/5174 端口，管道地址原样。 */
    fun resolveBackendCandidates(hostInput: String): List<String> = PhoneWorkshopPorts.pairBases(normalizeConnectInput(hostInput))

    /**
     * 下载顺序：工作台快速路径（带令牌）在前，其次官方地址。
     */
    fun apkDownloadCandidates(context: Context, fastPath: String, versionCode: Int, officialUrls: List<String>): List<Pair<String, Boolean>> {
        // Maps URL to a flag; `LinkedHashMap` with `putIfAbsent` keeps the first flag for each URL
        // and the insertion order.
        val out = LinkedHashMap<String, Boolean>()
        if (fastPath.isNotBlank()) {
            workspaceApiBases(context).forEach { base ->
                val url = if (fastPath.startsWith("http")) fastPath else base + "/" + fastPath.trimStart('/')
                // Workshop entries get true, matching `probeApkUrl`'s `appToken`, so they are
                // probed with the agent token.
                if (ApkDownloadPolicy.keepCandidate(url)) out.putIfAbsent("$url?v=$versionCode", true)
            }
        }
        // Official URLs come last with false; only http(s) entries are kept, and a URL already
        // listed keeps its earlier flag.
        officialUrls.filter { it.startsWith("http") }.forEach { out.putIfAbsent(it, false) }
        return out.toList()
    }

    /** HEAD 探测安装包：可下载时给出大小。 */
    fun probeApkUrl(url: String, appToken: Boolean, token: String): ApkProbe? = try {
        // Uses HEAD, so only headers are fetched.
        val b = Request.Builder().url(url).head()
        // The token header is sent only for workshop entries and only when a token exists.
        if (appToken && token.isNotBlank()) b.header("X-Agent-Token", token)
        // Pinned unless the URL is a LAN address. A network failure returns null; a non-2xx
        // returns an ApkProbe with ok=false.
        workspaceHttp(url, client).newCall(b.build()).execute().use { r ->
            ApkProbe(r.isSuccessful, r.header("Content-Length")?.toLongOrNull() ?: -1L)
        }
    } catch (_: Exception) {
        null
    }

    /** 续传到 dest.part，写完改名为 dest。 */
    fun streamApkToFile(request: Request, dest: java.io.File, totalBytes: Long, onProgress: ((Int, Long, Long) -> Unit)?): Result {
        // Partial data lives in "dest.part" until the download completes, so a broken download
        // never leaves a truncated file at `dest`.
        val part = java.io.File(dest.absolutePath + ".part")
        val have = if (part.isFile) part.length() else 0L
        // Example: a .part of 1,000,000 bytes sends "Range: bytes=1000000-".
        val req = if (have > 0) request.newBuilder().header("Range", "bytes=$have-").build() else request
        return try {
            // Uses `llmClient` for its long timeouts, pinned unless the URL is on the LAN.
            workspaceHttp(req.url.toString(), llmClient).newCall(req).execute().use { r ->
                if (!r.isSuccessful) return Result(false, "HTTP ${r.code}")
                // A 206 appends to the .part file; a 200 means the server sent the whole file, so
                // the .part is overwritten from zero.
                val append = r.code == 206
                var done = if (append) have else 0L
                val input = r.body?.byteStream() ?: return Result(false, "空回包")
                java.io.FileOutputStream(part, append).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Progress is done×100/total clamped to 0..100, so 500,000 of 2,000,000
                        // gives 25. With no known total, no progress is reported.
                        if (totalBytes > 0) onProgress?.invoke(((done * 100) / totalBytes).toInt().coerceIn(0, 100), done, totalBytes)
                    }
                }
                // An existing `dest` is deleted first, so the rename can take its place.
                if (dest.exists()) dest.delete()
                if (!part.renameTo(dest)) return Result(false, "安装包保存失败")
                // On success the message is the saved file's length in bytes.
                Result(true, "${dest.length()}")
            }
        } catch (e: Exception) {
            // Any exception, including one during the write, leaves the .part file and returns a
            // user message defaulting to "下载中断".
            Result(false, NetErrorCopy.updateMessage(e.message, "下载中断"))
        }
    }

    suspend fun downloadAppApk(
        context: Context, dest: java.io.File, onProgress: ((Int, Long, Long) -> Unit)?, fastPath: String,
        expectedSizeBytes: Long, versionCode: Int, officialUrls: List<String>,
    ): Result = withContext(Dispatchers.IO) {
        // Forwards to `downloadAppApkBody` on the IO dispatcher.
        downloadAppApkBody(context, fastPath, versionCode, officialUrls, expectedSizeBytes, dest, onProgress)
    }
}
