/*
 * Probes the paired backend in a repeating coroutine and turns each result into an online flag and
 * a message. It announces only changes, to LinkKeepService and to a weakly held listener on the
 * main thread. start launches the loop once in ProcessRelay.scope. Each round waits a delay from
 * ConnectionTruth.nextProbeDelayMs, or less if a conflated nudge arrives from the network callback
 * or a re-attach. probeOnce and noteLiveProbe share the consecutive counters and the
 * last-announced pair, and announce uses that pair to drop repeats. stop cancels the loop,
 * unregisters the callback and resets all of this state.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 连接状态监控：周期探测后端，经 [ConnectionTruth] 消抖后再通知监听者与常驻服务。
 */
object ConnectionMonitor {

  /**
   * Callbacks are always delivered through ui.post, so implementations run on the main looper.
   */
  interface Listener {
    fun onConnectionChanged(online: Boolean, message: String)
  }

  private val ui = Handler(Looper.getMainLooper())

  private var appContext: Context? = null
  /**
   * A weak reference keeps this singleton from holding a screen alive; once it is cleared,
   * announce still updates the service but skips the callback.
   */
  private var listenerRef: WeakReference<Listener>? = null
  private var job: Job? = null

  /**
   * Hard failures force consecutiveOffline to 3. consecutiveOnline == 1 marks the first success
   * after a failure, which sends a heartbeat and a version check instead of a keep-alive.
   */
  private var consecutiveOffline = 0
  private var consecutiveOnline = 0
  /**
   * null means nothing has been announced since the last reset, so the next announce cannot be
   * deduplicated away.
   */
  private var lastAnnouncedOnline: Boolean? = null
  private var lastAnnouncedMessage = ""
  private var netCallback: ConnectivityManager.NetworkCallback? = null
  /**
   * With a CONFLATED channel, several nudges sent while a probe runs collapse into one early
   * wake-up.
   */
  private val nudge = Channel<Unit>(Channel.CONFLATED)

  fun start(scope: CoroutineScope, context: Context, listener: Listener?) {
    if (listener != null) {
      listenerRef = WeakReference(listener)
      // When a listener re-attaches, the last announcement is replayed. Relogin and plain-offline
      // results that are no longer reliable are held back for the next probe to decide.
      val prev = lastAnnouncedOnline
      val msg = lastAnnouncedMessage
      if (prev != null) {
        // 尚未确认改密时不重放密码错误提示
        val staleRelogin = msg == "账号密码不对，请重新输入账号密码。" && !WorkshopHealth.passwordChanged
        // 普通掉线结论不直接重放，交给后续探测重新判定
        val staleOffline = !prev && WorkshopHealth.accountHoldError.isBlank() &&
          ConnectionToolbarCopy.short(false, msg) != "正在连接PC端" &&
          !msg.contains("未配对")
        if (!staleRelogin && !staleOffline) {
          ui.post { listener.onConnectionChanged(prev, msg) }
        }
      } else if (Prefs.isPaired(context)) {
        // This placeholder goes straight to the listener and is not recorded in
        // lastAnnouncedMessage.
        ui.post { listener.onConnectionChanged(false, "连接中") }
      }
    }
    // The application context is kept, not the caller's, so stop can unregister the callback later
    // without holding an activity.
    val app = context.applicationContext
    appContext = app
    watchNetwork(app)
    // If the loop is already running, only the listener and callback change. No second job starts,
    // and a reconnect hint just wakes the existing loop.
    if (job?.isActive == true) {
      if (listener != null && ConnectionTruth.immediateReconnect(true, false)) {
        nudgeNow()
      }
      return
    }
    // State is reset before the launch so the first probe's result always gets through announce's
    // duplicate check.
    consecutiveOffline = 0
    consecutiveOnline = 0
    lastAnnouncedOnline = null
    lastAnnouncedMessage = ""
    job = ProcessRelay.scope.launch {
      // 进程起来先跑第一轮；若不在线，先做一次静默重连再探测。
      probeOnce(app)
      if (lastAnnouncedOnline != true &&
        !WorkshopHealth.passwordChanged &&
        WorkshopHealth.accountHoldError.isBlank()
      ) {
        // Errors from the silent reconnect are swallowed so the polling loop below still starts.
        withContext(Dispatchers.IO) {
          try {
            ApiClient.reconnectPreservingPairing(app)
          } catch (e: Exception) {
            Unit
          }
        }
        probeOnce(app)
      }
      while (isActive) {
        val wait = ConnectionTruth.nextProbeDelayMs(consecutiveOffline, Random.nextDouble())
        // A timeout returns null and a nudge returns early; either way exactly one probe follows.
        withTimeoutOrNull(wait) { nudge.receive() }
        if (!isActive) break
        probeOnce(app)
      }
    }
  }

  /**
   * After stop, a later start begins from a blank state and registers a fresh network callback.
   */
  fun stop() {
    job?.cancel()
    job = null
    consecutiveOffline = 0
    consecutiveOnline = 0
    lastAnnouncedOnline = null
    lastAnnouncedMessage = ""
    listenerRef = null
    val app = appContext
    val cb = netCallback
    if (app != null && cb != null) {
      try {
        app.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb)
      } catch (e: Exception) {
      }
    }
    netCallback = null
    appContext = null
  }

  /**
   * Leaves the job and listener untouched, so the next probe re-announces even an unchanged
   * result.
   */
  fun clearReloginState() {
    consecutiveOffline = 0
    consecutiveOnline = 0
    lastAnnouncedOnline = null
    lastAnnouncedMessage = ""
  }

  private fun watchNetwork(context: Context) {
    // netCallback is set only after registration succeeds, so a failed registration is tried again
    // on the next start.
    if (netCallback != null) return
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
    val cb = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        // This runs on a ConnectivityManager thread and only posts to the channel; the probe
        // itself stays on the loop.
        if (ConnectionTruth.immediateReconnect(false, true)) nudgeNow()
      }
    }
    try {
      cm.registerDefaultNetworkCallback(cb)
      netCallback = cb
    } catch (e: Exception) {
    }
  }

  private fun nudgeNow() {
    nudge.trySend(Unit)
  }

  fun detachListener(listener: Listener) {
    // Comparing by identity means an older screen detaching cannot drop a newer listener.
    if (listenerRef?.get() === listener) listenerRef = null
  }

  private suspend fun probeOnce(context: Context) {
    if (!Prefs.isPaired(context)) {
      consecutiveOffline = 3
      consecutiveOnline = 0
      announce(context, false, "未配对")
      return
    }
    val officialStatus = ApiClient.fetchOfficialStatus(context)
    // The relogin check runs before the hold and ping checks, so a password failure takes
    // precedence over every other message.
    if (ConnectionTruth.mustRelogin("", WorkshopHealth.passwordChanged)) {
      WorkshopHealth.passwordChanged = true
      consecutiveOffline = 3
      consecutiveOnline = 0
      Prefs.setOnline(context, false)
      announce(context, false, "账号密码不对，请重新输入账号密码。")
      return
    }
    // Here a hold error counts only when an official status was fetched; after the ping it is
    // checked again without that condition.
    if (officialStatus != null && WorkshopHealth.accountHoldError.isNotBlank()) {
      consecutiveOffline = 3
      consecutiveOnline = 0
      Prefs.setOnline(context, false)
      announce(context, false, WorkshopHealth.accountHoldLabel.ifBlank { WorkshopHealth.accountHoldHint })
      return
    }
    val out = ApiClient.ping(context)
    if (ConnectionTruth.mustRelogin(out.message, WorkshopHealth.passwordChanged)) {
      WorkshopHealth.passwordChanged = true
      consecutiveOffline = 3
      consecutiveOnline = 0
      Prefs.setOnline(context, false)
      announce(context, false, "账号密码不对，请重新输入账号密码。")
      return
    }
    if (WorkshopHealth.accountHoldError.isNotBlank()) {
      consecutiveOffline = 3
      consecutiveOnline = 0
      Prefs.setOnline(context, false)
      announce(context, false, WorkshopHealth.accountHoldLabel.ifBlank { WorkshopHealth.accountHoldHint })
      return
    }
    if (out.ok) {
      Prefs.setOnline(context, true)
      consecutiveOnline++
      consecutiveOffline = 0
      // 刚上线时发心跳并检查版本门槛，之后只做保活；再刷新局域网路由。
      withContext(Dispatchers.IO) {
        // Example: the counter goes from 0 to 1 after an outage, so a heartbeat and version gate
        // run; at 2 and above only the keep-alive runs.
        if (consecutiveOnline != 1) {
          ApiClient.keepHubPhoneOnline(context)
        } else {
          ApiClient.postHeartbeat(context)
          ApiClient.checkVersionGate(context)
        }
        try {
          // LanRoute errors are ignored so the online announcement still goes out.
          LanRoute.refresh(context)
        } catch (e: Exception) {
          Unit
        }
      }
      announce(context, true, out.message.ifBlank { "已连接" })
      return
    }
    consecutiveOffline++
    consecutiveOnline = 0
    // This result is announced at once, without waiting for the offline debounce.
    if (out.message == "未连接") {
      Prefs.setOnline(context, false)
      announce(context, false, "未连接")
      return
    }
    // Below the ConnectionTruth threshold nothing is announced, so the previous state stays
    // visible during brief failures.
    val showOffline = ConnectionTruth.showOffline(consecutiveOffline, false, false)
    if (showOffline) {
      Prefs.setOnline(context, false)
      // One reconnect plus a second ping. Success is treated as a first success, with counters
      // reset and the heartbeat and version gate sent.
      val re = withContext(Dispatchers.IO) { ApiClient.reconnectPreservingPairing(context) }
      if (re.ok) {
        val retry = withContext(Dispatchers.IO) { ApiClient.ping(context) }
        if (retry.ok) {
          Prefs.setOnline(context, true)
          consecutiveOffline = 0
          consecutiveOnline = 1
          withContext(Dispatchers.IO) {
            ApiClient.postHeartbeat(context)
            ApiClient.checkVersionGate(context)
          }
          announce(context, true, retry.message.ifBlank { "已连接" })
          return
        }
      }
      if (WorkshopHealth.passwordChanged) {
        val pwMsg = "账号密码不对，请重新输入账号密码。"
        announce(context, false, pwMsg)
        return
      }
      if (WorkshopHealth.accountHoldError.isNotBlank()) {
        announce(
          context,
          false,
          WorkshopHealth.accountHoldLabel.ifBlank { WorkshopHealth.accountHoldHint }.ifBlank { "后端无响应" }
        )
        return
      }
      // Fallbacks go in order: password message, hold label or hint, the ping message, then the
      // fixed no-response text.
      announce(context, false, out.message.ifBlank { "后端无响应" })
      return
    }
  }

  private fun announce(context: Context, online: Boolean, message: String) {
    // An identical online and message pair is dropped, so repeated probes notify nothing.
    if (lastAnnouncedOnline == online && lastAnnouncedMessage == message) return
    lastAnnouncedOnline = online
    lastAnnouncedMessage = message
    // The service is updated even when no listener is attached.
    LinkKeepService.updateLink(context.applicationContext, online, message)
    val listener = listenerRef?.get() ?: return
    ui.post { listener.onConnectionChanged(online, message) }
  }

  /**
   * 把外部活探测得的结果并入与后台探测共用的消抖状态。
   */
  fun noteLiveProbe(context: Context, online: Boolean, message: String) {
    if (WorkshopHealth.passwordChanged || message == "账号密码不对，请重新输入账号密码。") {
      consecutiveOffline = 3
      consecutiveOnline = 0
      Prefs.setOnline(context, false)
      announce(context, false, "账号密码不对，请重新输入账号密码。")
      return
    }
    if (WorkshopHealth.accountHoldError.isNotBlank()) {
      consecutiveOffline = 3
      consecutiveOnline = 0
      Prefs.setOnline(context, false)
      announce(context, false, WorkshopHealth.accountHoldLabel.ifBlank { WorkshopHealth.accountHoldHint })
      return
    }
    if (online) {
      consecutiveOffline = 0
      // maxOf keeps a higher count; from 0 it becomes 1, so the next background success reaches 2
      // and sends only a keep-alive.
      consecutiveOnline = maxOf(consecutiveOnline, 1)
      Prefs.setOnline(context, true)
      announce(context, true, message.ifBlank { "已连接" })
    } else if (message == "未连接") {
      consecutiveOffline = 3
      consecutiveOnline = 0
      Prefs.setOnline(context, false)
      announce(context, false, "未连接")
    }
  }
}
