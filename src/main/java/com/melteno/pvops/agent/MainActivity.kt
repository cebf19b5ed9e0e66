/*
 * Hosts the app's four-tab main screen. It first checks for stored credentials, then inflates the
 * pager, bottom bar and toolbar, and if inflation throws it falls back to a bare rescue page that
 * looks for an app update. The ViewPager2 and the bottom navigation bar are kept in step through
 * index/menu-id mappings. syncToolbarTitle repaints the toolbar and the tab badges on every
 * switch. Connection state comes from ConnectionMonitor and from foreground pings, passes through
 * onConnectionChanged, and reaches updateConnectionUi, which is the only writer of the toolbar
 * status dot and text. The update steps (check, download, install, and return from the
 * install-permission settings page) share pendingUpdate, downloadingUpdate and
 * awaitingInstallPermission. Listeners and the chat watcher are attached in onStart and detached
 * in onStop.
 */
package com.melteno.pvops.agent

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.navigation.NavigationBarView
import com.melteno.pvops.agent.databinding.ActivityMainBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File

class MainActivity : ScaledActivity(), ConnectionMonitor.Listener, AppUpdatePoller.Listener, AppUpdatePoller.ProgressListener {

    /**
     * Null until inflation succeeds. Most UI methods return early when it is null, so they also
     * run harmlessly on the rescue page.
     */
    private var binding: ActivityMainBinding? = null
    /**
     * The update the banner buttons and the install flow act on. It is set by showUpdateBanner,
     * startInstall and openDownloadedInstaller, and read by the resume and ready-installer checks.
     */
    private var pendingUpdate: ApiClient.AppUpdateInfo? = null
    /**
     * Set to true only in startInstall's final branch, after applyUpdate returns a non-failure
     * message. While it is true, onUpdateAvailable leaves the banner alone and offerReadyInstaller
     * may open the installer on the next resume.
     */
    private var downloadingUpdate = false
    /**
     * Set to true when the unknown-sources settings page is opened. maybeResumePendingInstall
     * passes it to UpdateInstallGate on return, and it is cleared once the installer actually
     * launches.
     */
    private var awaitingInstallPermission = false
    private var forcedInstallTried = 0
    /**
     * The running alpha animator on the connection dot. It is cancelled before each restart and in
     * onDestroy, so at most one animator runs.
     */
    private var connBreath: android.animation.ObjectAnimator? = null
    /**
     * The "error|hint" key of the last account-hold dialog shown. It stops the same dialog from
     * popping up on every offline callback, and is reset when the connection comes back online.
     */
    private var accountHoldDialogKey = ""
    // 后台盯其他会话是否跑完的协程
    private var chatWatch: Job? = null
    // 会话 id → 上次看到的状态
    private var chatSeen = mutableMapOf<String, String>()

    // 账号功能目录变化时回主线程刷新各页
    private val featureChangedListener: () -> Unit = {
        runOnUiThread { onFeaturesUpdated() }
    }

    companion object {
        // 「稍后」时记下的版本号(进程内有效)
        @Volatile var snoozedUpdateVersionCode: Int = 0


        const val TAB_HOME = "home"
        const val TAB_PVAGENT = "pvagent"
        const val TAB_HERMES = "hermes"
        const val TAB_TOOLS = "tools"
        const val TAB_SETTINGS = "settings"
        /**
         * Intent extra key whose value is one of the TAB_* names (or "review"). handleTabIntent
         * reads it on create and on every new intent.
         */
        const val EXTRA_TAB = "pv_tab"
        /** 调试包收到全局预览通知后，把展示用标题/正文交给 MainActivity 渲染到应用内。 */
        const val EXTRA_PREVIEW_NOTIFY = "preview_notify"
        /**
         * These two extras are only read when EXTRA_PREVIEW_NOTIFY is true on a ".debug" package.
         * Each falls back to built-in text when it is blank.
         */
        const val EXTRA_PREVIEW_TITLE = "preview_title"
        const val EXTRA_PREVIEW_TEXT = "preview_text"
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped by FontScale before the activity uses it, so resources and
        // inflation go through the wrapped context.
        super.attachBaseContext(FontScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The credential check runs before any layout is inflated. A user without credentials is
        // sent back to ConnectActivity and this activity finishes without ever building its UI.
        val phone = Prefs.bindPhone(this)
        val hasAnyCredentials = HubAccount.hasAnyCredentials(
            Prefs.userTokenFor(this, phone),
            Prefs.connectionPassword(this),
            Prefs.pairPin(this),
        )
        if (FirstBindPolicy.mustBindFirst(phone) || !hasAnyCredentials) {
            // 没有可用凭据：回连接页重新配对
            startActivity(
                Intent(this, ConnectActivity::class.java)
                    .putExtra("force_reconnect", true),
            )
            finish()
            return
        }
        try {
            // Inflation is wrapped because a failure here would otherwise crash on launch. Both
            // catch paths hand off to the rescue page instead.
            binding = ActivityMainBinding.inflate(layoutInflater)
            setContentView(binding!!.root)
        } catch (e: android.view.InflateException) {
            showRescueAndUpdate(e)
            return
        } catch (e: RuntimeException) {
            // Only RuntimeExceptions that look like layout failures are rescued. Such an exception
            // either has an InflateException as its cause or has a message mentioning
            // BottomNavigation or scaleX. Anything else is rethrown unchanged.
            if (e.cause is android.view.InflateException || e.message?.contains("BottomNavigation") == true || e.message?.contains("scaleX") == true) {
                showRescueAndUpdate(e)
                return
            }
            throw e
        }
        // IosScene must be ensured before its page drawable is requested for the wallpaper below.
        IosScene.ensure(this)
        // 页面壁纸
        binding!!.iosWallpaper.setImageDrawable(IosScene.pageDrawable(this))
        // 顶栏和底栏用同一种玻璃材质
        IosGlass.apply(binding!!.toolbar, IosMaterial.CHROME)
        IosGlass.apply(binding!!.bottomNav, IosMaterial.CHROME)
        // 更新横幅:实色底 + 描边
        binding!!.updateBanner.setCardBackgroundColor(
            ContextCompat.getColor(this, R.color.update_banner_solid),
        )
        binding!!.updateBanner.setStrokeColor(
            ContextCompat.getColor(this, R.color.update_banner_stroke),
        )
        // A transparent foreground removes the card's default overlay tint, so the solid
        // background color shows as set.
        binding!!.updateBanner.setCardForegroundColor(ColorStateList.valueOf(Color.TRANSPARENT))
        // These setup calls depend on binding being non-null. mountConnStatus must run before the
        // first updateConnectionUi call, or the status view lookups find nothing.
        applyLabeledBottomNav()
        setupSystemBarsAndInsets()
        mountConnStatus()
        bindUpdateBadge()
        syncToolbarTitle(0)
        LinkKeepService.ensureChannels(this)

        binding!!.viewPager.adapter = MainPagerAdapter(this)
        binding!!.viewPager.setBackgroundColor(Color.TRANSPARENT)
        // Swipe paging starts disabled. The insets listener later writes this flag again, setting
        // it to true whenever the keyboard is hidden.
        binding!!.viewPager.isUserInputEnabled = false
        // 相邻页常驻预渲染
        binding!!.viewPager.offscreenPageLimit = 1
        binding!!.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Each side checks the other's current value before writing it. The pager callback
                // and the bottom-nav listener set each other, and without these checks they would
                // keep re-triggering one another.
                navIdFor(position)?.let { id ->
                    if (binding!!.bottomNav.selectedItemId != id) {
                        binding!!.bottomNav.selectedItemId = id
                    }
                }
                syncToolbarTitle(position)
                // 切页时顺手拉一次账号功能权限
                syncAccountFeatures()
            }
        })
        // Maps menu ids to pager positions in the same order as navIdFor and MainPagerAdapter.
        // Unknown ids fall back to page 0. Returning true marks the item as selected.
        binding!!.bottomNav.setOnItemSelectedListener { item ->
                val index = when (item.itemId) {
                    R.id.nav_home -> 0
                    R.id.nav_pvagent -> 1
                    R.id.nav_tools -> 2
                    R.id.nav_settings -> 3
                    else -> 0
                }
                if (binding!!.viewPager.currentItem != index) {
                    binding!!.viewPager.setCurrentItem(index, false)
                }
                syncToolbarTitle(index)
                true
            }

        // If the UI never inflated, back simply closes the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding == null) {
                    finish()
                    return
                }
                if (binding!!.viewPager.currentItem != 1) {
                    binding!!.viewPager.setCurrentItem(2, false)
                } else {
                    finish()
                }
            }
        })

        // Snoozing stores the version in the companion field and hides the banner. A version code
        // of 0 means no pending update, and then nothing is recorded.
        binding!!.btnUpdateLater.setOnClickListener {
            val code = pendingUpdate?.versionCode ?: 0
            if (code > 0) snoozedUpdateVersionCode = code
            downloadingUpdate = false
            binding!!.updateBanner.visibility = View.GONE
        }
        // If a complete APK for the pending update is already on disk, it goes straight to the
        // system installer. Otherwise it runs a fresh check-and-install when nothing is pending,
        // or restarts the install for the known update.
        binding!!.btnUpdateNow.setOnClickListener {
            if (pendingUpdate?.let { downloadedApkReady(it) } == true) {
                openDownloadedInstaller(pendingUpdate!!)
            } else {
                downloadingUpdate = false
                if (pendingUpdate == null) runCheckUpdate(installIfAvailable = true) else startInstall(pendingUpdate!!)
            }
        }

        // Applies any tab or debug-preview request from the launching intent, now that the pager
        // exists.
        handleTabIntent(intent)
        // Sets the initial status text before ConnectionMonitor reports anything. Users with no
        // bound phone and no pairing see the unpaired hint, and everyone else sees the connecting
        // message.
        if (Prefs.bindPhone(this).isBlank() && !Prefs.isPaired(this)) {
            updateConnectionUi(false, getString(R.string.status_unpaired_hint))
        } else {
            updateConnectionUi(false, "正在连接PC端")
        }
        requestNeededPermissions()
        // The delayed discovery runs on ProcessRelay.scope, not lifecycleScope, so the check can
        // still finish if this activity goes away. runCatching swallows any failure.
        binding!!.root.postDelayed({
            binding?.updateBanner?.visibility = View.GONE
            ProcessRelay.scope.launch { runCatching { AppUpdatePoller.discoverAndNotify(applicationContext) } }
        }, 800)
    }

    /** 主界面加载失败时的兜底页：检查更新并引导安装。 */
    private fun showRescueAndUpdate(cause: Exception) {
        // Builds the rescue page in code because the XML layout just failed to inflate. The 24dp
        // padding becomes 48dp at the top.
        val dp = SoftUi.dp(this, 24)
        val root = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.pv_bg))
            setPadding(dp, dp * 2, dp, dp)
        }
        val title = android.widget.TextView(this).apply {
            text = getString(R.string.app_name)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.pv_text))
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
        val body = android.widget.TextView(this).apply {
            text = "页面打开失败，正在检查更新…"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.pv_muted))
            setPadding(0, dp, 0, dp)
        }
        val button = Button(this).apply {
            text = getString(R.string.update_now)
            // Stays disabled until the update check below returns, so the user cannot start an
            // install with no info.
            isEnabled = false
        }
        root.addView(title); root.addView(body); root.addView(button)
        setContentView(root)
        // Background services are still started on the rescue page, so the link stays up even
        // though the main UI is gone.
        LinkKeepService.ensureChannels(this)
        LinkKeepService.start(this)
        ProcessRelay.ensure(this)
        Log.e("MainActivity", "inflate rescue: ${cause.message}", cause)
        lifecycleScope.launch {
            val info = runCatching { AppUpdatePoller.discoverAndNotify(applicationContext) }.getOrNull()
            // When a newer build is available, the install starts at once and the button lets the
            // user retry it. Otherwise the button recreates the activity to try inflating again.
            if (info?.ok == true && info.updateAvailable) {
                body.text = getString(
                    R.string.update_banner_body,
                    info.versionName.ifBlank { info.versionCode.toString() },
                    info.versionCode,
                    info.notes.ifBlank { "修复打开闪退" }, "点立即更新，按系统提示安装。",
                )
                button.isEnabled = true
                button.setOnClickListener { startRescueInstall(info, body) }
                startRescueInstall(info, body)
            } else {
                body.text = "页面打开失败。请打开官网 site.example 再装一次最新手机包。"
                button.text = "再试一次"
                button.isEnabled = true
                button.setOnClickListener { recreate() }
            }
        }
    }

    /**
     * Runs applyUpdate, shows its message, and then tries the on-disk APK directly. If the system
     * installer cannot be opened and the gate allows it, it opens the unknown-sources settings
     * instead.
     */
    private fun startRescueInstall(info: ApiClient.AppUpdateInfo, body: android.widget.TextView) {
        lifecycleScope.launch {
            val msg = runCatching { AppUpdatePoller.applyUpdate(applicationContext, info) }
                .getOrElse { it.message ?: "安装失败" }
            body.text = msg
            // 安装包已下载完整时直接打开系统安装页
            val apk = UpdateInstallGate.apkFile(applicationContext, info.versionCode)
            // 100,000 bytes is the minimum size accepted as a usable download here. A shorter or
            // missing file skips the direct-install attempt.
            if (apk.isFile && apk.length() >= 100_000L) {
                if (SilentUpdateInstaller.launchViewInstall(this@MainActivity, apk)) {
                    return@launch
                }
                if (SilentUpdateInstaller.declaresRequestInstallPackages(this@MainActivity) &&
                    UpdateInstallGate.shouldOpenUnknownSources(
                        false,
                        SilentUpdateInstaller.canInstallPackages(this@MainActivity),
                    )
                ) {
                    awaitingInstallPermission = true
                    SilentUpdateInstaller.openUnknownSourcesSettings(this@MainActivity)
                }
            }
        }
    }

    /** 底栏统一显示文字标签。 */
    private fun applyLabeledBottomNav() {
        // All three sizes come from dimension resources, so the bar's height, icon size and item
        // padding follow the resource qualifiers. The insets listener later adds the
        // navigation-bar inset on top of this height.
        val hPx = resources.getDimensionPixelSize(R.dimen.bottom_nav_height)
        val iconPx = resources.getDimensionPixelSize(R.dimen.bottom_nav_icon)
        val itemPadV = resources.getDimensionPixelSize(R.dimen.design_bottom_navigation_margin)
        binding!!.bottomNav.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED
        binding!!.bottomNav.isItemActiveIndicatorEnabled = true
        binding!!.bottomNav.apply {
            minimumHeight = hPx
            itemIconSize = iconPx
            itemPaddingTop = itemPadV
            itemPaddingBottom = itemPadV
            requestLayout()
        }
    }

    private fun syncToolbarTitle(position: Int) {
        if (binding == null) return
        // The agent page (position 1) hides this toolbar entirely. Badges are still repainted
        // first, so they update on every tab change, including the switch to that page.
        val usesBrandBar = position == 1
        binding!!.toolbar.visibility = if (usesBrandBar) View.GONE else View.VISIBLE
        binding!!.toolbar.isTitleCentered = false
        binding!!.toolbar.logo = null
        paintTabBadges()
        if (usesBrandBar) return
        // Position 2 is titled as the tools center, position 3 as the profile page, and every
        // other position as the workbench.
        val title = when (position) {
            2 -> getString(R.string.tab_tools_center)
            3 -> getString(R.string.tab_me)
            else -> getString(R.string.tab_workbench)
        }
        binding!!.toolbar.title = title
    }

    private fun setupSystemBarsAndInsets() {
        // Edge-to-edge layout. The window draws under the system bars, so the listener below must
        // pad the toolbar and bottom bar by hand.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // Status-bar icons are dark on a light theme and light in night mode.
        controller.isAppearanceLightStatusBars = !PhoneTheme.isNight(this)
        binding!!.toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.pv_text))
        val tv = android.util.TypedValue()
        // Reads the theme's actionBarSize. If the attribute does not resolve, it falls back to
        // 56dp converted with display density (168px at density 3).
        val actionBarHeight = if (theme.resolveAttribute(
                androidx.appcompat.R.attr.actionBarSize,
                tv,
                true,
            )
        ) {
            android.util.TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
        } else {
            (56 * resources.displayMetrics.density).toInt()
        }
        // Recomputed on every insets change. The toolbar height becomes the action bar height plus
        // the status bar inset, e.g. 168px + 72px = 240px. Layout params are only reassigned when
        // the value changes, to avoid needless relayouts.
        ViewCompat.setOnApplyWindowInsetsListener(binding!!.mainColumn) { v, insets ->
            val statusH = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            binding!!.toolbar.setPadding(
                binding!!.toolbar.paddingLeft, statusH,
                binding!!.toolbar.paddingRight, binding!!.toolbar.paddingBottom,
            )
            val toolbarLp = binding!!.toolbar.layoutParams
            val targetH = actionBarHeight + statusH
            if (toolbarLp.height != targetH) {
                toolbarLp.height = targetH
                binding!!.toolbar.layoutParams = toolbarLp
            }

            // 软键盘弹起时整列让出键盘高度，底栏收起；否则底栏吃掉导航栏 inset。
            val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val rawNavBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            // With the keyboard up, the column is padded by the keyboard height and the nav inset
            // is treated as 0. Example: IME bottom 900px gives 900px column padding, and the
            // bottom bar is hidden.
            val navBottom = if (imeVisible) 0 else rawNavBottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, if (imeVisible) imeBottom else 0)
            // 底栏高度 = 固定内容高度 + 导航栏 inset
            val navH = resources.getDimensionPixelSize(R.dimen.bottom_nav_height)
            binding!!.bottomNav.setPadding(
                binding!!.bottomNav.paddingLeft, binding!!.bottomNav.paddingTop,
                binding!!.bottomNav.paddingRight, navBottom,
            )
            val bnLp = binding!!.bottomNav.layoutParams
            // The bottom bar grows by the navigation inset and puts that inset in its bottom
            // padding, e.g. 168px + 48px gives 216px, so the items stay above the system
            // navigation bar.
            val targetNavH = navH + navBottom
            if (bnLp.height != targetNavH) {
                bnLp.height = targetNavH
                binding!!.bottomNav.layoutParams = bnLp
            }
            binding!!.bottomNav.minimumHeight = navH
            binding!!.bottomNav.visibility = if (imeVisible) View.GONE else View.VISIBLE
            // 键盘弹起时禁止翻页，避免切走输入中的页面。
            binding!!.viewPager.isUserInputEnabled = !imeVisible
            // Returns the insets unconsumed, so child views still receive them.
            insets
        }
        // Forces a first dispatch, so the sizes above are applied without waiting for a system
        // insets change.
        ViewCompat.requestApplyInsets(binding!!.mainColumn)

        // 已绑定手机号时尝试显示新手引导
        if (Prefs.bindPhone(this).isNotBlank()) {
            // Posted so the guide runs after the current layout pass, once the main views are
            // attached.
            binding!!.root.post { NoviceGuide.maybeShow(this) }
        }
    }

    /** 把 agent 路径交给原生路由打开。 */
    fun openAgentPath(path: String, title: String? = null, hint: String? = null) {
        NativeFeatureRouter.open(this, path, title, hint)
    }

    override fun onStart() {
        super.onStart()
        // These services and the monitor are started on every start, including on the rescue page.
        // The early return below only skips the UI-bound work.
        LinkKeepService.start(this)
        ProcessRelay.ensure(this)
        maybeAskBatteryExemption()
        // ConnectionMonitor reports back through onConnectionChanged. onStop detaches this
        // listener, so no callbacks arrive while the activity is stopped.
        ConnectionMonitor.start(lifecycleScope, this, this)
        FeatureCatalog.addListener(featureChangedListener)
        syncAccountFeatures()
        if (binding == null) return
        // The update listener and the chat watcher are only attached when the main UI exists.
        // onStop removes and cancels them again.
        AppUpdatePoller.addListener(this)
        ChromeFresh.paintMainFromHome(this)
        watchOtherChats()
    }

    /** 离开某个会话时记下它的状态，仍在生成的会话留待后台补记完成。 */
    fun chatLeft(id: String, working: Boolean) {
        // A blank id is ignored. ChatDoneNotice.leaving decides what to remember, and a null
        // result drops the session from chatSeen.
        if (id.isBlank()) return
        val s = ChatDoneNotice.leaving(working)
        if (s == null) chatSeen.remove(id) else chatSeen[id] = s
    }

    /** 每 3s 检查进行中的会话，同步远端进度并记下已完成的会话。 */
    private fun watchOtherChats() {
        // Any earlier loop is cancelled first, so repeated onStart calls never leave two watchers
        // polling.
        chatWatch?.cancel()
        chatWatch = lifecycleScope.launch {
            while (isActive) {
                val st = ChatHistoryStore.load(this@MainActivity)
                // Only the first 6 sessions that ChatDoneNotice says are still waiting are treated
                // as in-flight. Sessions already in chatSeen are checked too, and distinct()
                // removes duplicates from the union.
                val inflight = st.sessions.filter { ChatDoneNotice.waiting(it.messages) }
                    .map { it.id }.take(6)
                (inflight + chatSeen.keys).distinct().forEach { sid ->
                    if (sid == chatOnScreen()) {
                        chatSeen.remove(sid); return@forEach
                    }
                    // 只对进行中的会话拉远端
                    val remote = if (sid in inflight) ApiClient.getPvAgentSession(this@MainActivity, sid, false) else null
                    // History is reloaded for each session rather than reusing the store loaded at
                    // the top of the loop, so writes from earlier iterations are seen.
                    val localMsgs = ChatHistoryLogic.get(ChatHistoryStore.load(this@MainActivity), sid)?.messages
                    val d = ChatDoneNotice.look(localMsgs, remote, sid, chatSeen[sid], chatOnScreen())
                    if (d.sync && remote != null) {
                        // 进度签名变了才落库
                        val remoteMsgs = PvAgentChatLogic.remotesFromSession(remote)
                        // A missing local thread gets the signature "", and a missing thread is
                        // always written. Otherwise the remote messages replace the local ones
                        // only when the two thread signatures differ.
                        val sigNow = localMsgs?.let { PvAgentChatLogic.threadSig(it) } ?: ""
                        val sigNew = PvAgentChatLogic.threadSig(remoteMsgs)
                        if (localMsgs == null || sigNow != sigNew) {
                            ChatHistoryStore.replaceMessages(this@MainActivity, sid, remoteMsgs)
                        }
                    }
                    if (d.done) ChatDoneNotice.add(this@MainActivity, sid)
                    // The verdict decides whether the session stays tracked. When it is not
                    // forgotten, its new seen state is stored for the next 3-second pass.
                    if (d.forget) chatSeen.remove(sid) else chatSeen[sid] = d.seen
                }
                // Badges are repainted once per pass, after every session has been processed, as
                // long as the activity is alive and inflated.
                if (!isFinishing && binding != null) paintTabBadges()
                delay(3000)
            }
        }
    }
    private fun chatOnScreen(): String {
        // A chat id is only reported when the agent page (position 1) is showing. If the fragment
        // reports no shown chat, the store's current id is passed instead. Every other page yields
        // "".
        if (binding != null && binding!!.viewPager.currentItem == 1) {
            val shown = findPvAgentFragment()?.shownChatId()
            val current = if (shown == null) ChatHistoryStore.load(this).currentId else ""
            return ChatDoneNotice.onScreen(true, shown, current)
        }
        return ""
    }

    /**
     * False when no update has been discovered yet. Otherwise TabNotice compares the installed
     * version code with the discovered one.
     */
    private fun updateIsLive() = AppUpdatePoller.lastAvailable?.let {
        TabNotice.updatePending(ApiClient.localVersionCode(this), it.versionCode, it.updateAvailable)
    } ?: false

    private fun bindUpdateBadge() { if (binding == null) return; paintTabBadges() }

    /** 底栏角标：未读通知按标签分摊，会话完成只计在智能体标签。 */
    fun paintTabBadges() {
        if (binding == null) return
        val code = ApiClient.localVersionCode(this)
        val readIds = NotificationInbox.readIds(this)
        val inbox = NotificationInbox.list(this)
            .filter { !NoticeCenterLogic.staleUpdate(it, code) && it.id !in readIds && "inbox-${it.id}" !in readIds }
        val counts = TabNotice.counts(inbox, updateIsLive())
        val onAgent = binding!!.viewPager.currentItem == 1
        // Chat-done notices are not counted while the agent page is showing, so that tab's badge
        // clears while the user is on it.
        val done = if (onAgent) 0 else ChatDoneNotice.count(this)
        putTabBadge(R.id.nav_home, counts.home)
        putTabBadge(R.id.nav_tools, counts.tools)
        putTabBadge(R.id.nav_settings, counts.me)
        putTabBadge(R.id.nav_pvagent, done)
        // 在智能体页时同步刷新历史记录红点
        if (onAgent) supportFragmentManager.fragments.filterIsInstance<PvAgentFragment>().firstOrNull()?.paintHistoryBadge()
    }

    private fun putTabBadge(menuId: Int, count: Int) {
        val badge = binding!!.bottomNav.getOrCreateBadge(menuId)
        // 数字角标:红底白字
        badge.backgroundColor = 0xFFFA5151.toInt()      // #FA5151
        badge.badgeTextColor = 0xFFFFFFFF.toInt()
        // With a 2-character limit the badge cannot show two digits. Material badges render counts
        // above 9 as "9+", so 12 appears as "9+".
        badge.maxCharacterCount = 2
        badge.isVisible = count > 0
        // The number is only written for positive counts. A zero count just hides the badge.
        if (count > 0) badge.number = count
    }

    override fun onStop() {
        // The watcher is cancelled first, so no polling pass runs after the activity has stopped.
        // The progress listener removed here is the one added in onResume.
        chatWatch?.cancel(); chatWatch = null   // 切走就停监视(切回 onStart 重起)
        AppUpdatePoller.removeProgressListener(this)
        AppUpdatePoller.removeListener(this)
        FeatureCatalog.removeListener(featureChangedListener)
        ConnectionMonitor.detachListener(this)
        super.onStop()
    }

    override fun onDestroy() {
        connBreath?.cancel(); connBreath = null
        super.onDestroy()
    }

    /**
     * Arrives off the main thread, so all UI work is posted with runOnUiThread. The badge and
     * workbench pages refresh before the downloading check, so they update even mid-download.
     */
    override fun onUpdateAvailable(info: ApiClient.AppUpdateInfo) {
        runOnUiThread {
            bindUpdateBadge()
            supportFragmentManager.fragments.filterIsInstance<WorkbenchFragment>().forEach { it.reload() }
            if (downloadingUpdate) return@runOnUiThread
            // Newness is decided by UpdateInstallGate from the server flag and both version codes,
            // not by comparing the codes here.
            val newer = UpdateInstallGate.isNewer(
                flagged = info.updateAvailable,
                remoteCode = info.versionCode,
                localCode = info.localVersionCode,
            )
            if (!newer) {
                binding!!.updateBanner.visibility = View.GONE
                return@runOnUiThread
            }
            // 更新横幅不常驻，新版只亮底栏红点。
            binding!!.updateBanner.visibility = View.GONE
        }
    }

    override fun onDownloadProgress(percent: Int, bytesRead: Long, totalBytes: Long) {
        runOnUiThread {
            binding?.updateBanner?.visibility = View.GONE
        }
    }

    /**
     * With installIfAvailable false, a "checking" toast is shown and an available update only
     * becomes pendingUpdate. With it true, an available update goes straight into startInstall.
     */
    private fun runCheckUpdate(installIfAvailable: Boolean, showToastIfLatest: Boolean = false) {
        if (!installIfAvailable) {
            Toast.makeText(this, R.string.update_checking, Toast.LENGTH_SHORT).show()
        }
        lifecycleScope.launch {
            val info = try {
                AppUpdatePoller.discoverAndNotify(applicationContext)
            } catch (e: Exception) {
                // Cancellation is rethrown, so leaving the lifecycle scope stops the coroutine
                // instead of showing an error toast.
                if (e is CancellationException) throw e
                Toast.makeText(this@MainActivity, NetErrorCopy.updateMessage(e.message, "检查失败"), Toast.LENGTH_LONG).show()
                return@launch
            }
            // A null result or ok=false is reported as a failed check using the server message. It
            // is never treated as "up to date".
            if (info == null || !info.ok) {
                Toast.makeText(this@MainActivity, NetErrorCopy.updateMessage(info?.message, "检查失败"), Toast.LENGTH_LONG).show()
                return@launch
            }
            if (!info.updateAvailable) {
                if (showToastIfLatest) {
                    Toast.makeText(
                        this@MainActivity,
                        getString(R.string.update_latest, info.localVersionCode),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                // The banner is only hidden when no download is in progress.
                if (!downloadingUpdate) binding!!.updateBanner.visibility = View.GONE
                return@launch
            }
            if (installIfAvailable) startInstall(info) else showUpdateBanner(info)
        }
    }

    private fun showUpdateBanner(info: ApiClient.AppUpdateInfo) {
        pendingUpdate = info
        binding?.updateBanner?.visibility = View.GONE
    }

    private fun downloadedApk(info: ApiClient.AppUpdateInfo): File =
        UpdateInstallGate.apkFile(this, info.versionCode)

    /**
     * A missing file counts as length 0. UpdateInstallGate then compares the on-disk length with
     * the size the server advertised.
     */
    private fun downloadedApkReady(info: ApiClient.AppUpdateInfo): Boolean {
        val apk = downloadedApk(info)
        val len = if (apk.isFile) apk.length() else 0L
        return UpdateInstallGate.fileMatchesExpected(len, info.sizeBytes)
    }

    private fun offerReadyInstaller() {
        // Falls back to the poller's last discovered update when nothing is pending. It returns
        // immediately when neither exists.
        val info = pendingUpdate ?: AppUpdatePoller.lastAvailable ?: return
        if (downloadingUpdate && downloadedApkReady(info)) {
            // Even with a complete download, the installer is only offered when the gate accepts
            // the remote version against the local one. downloadingUpdate is cleared first so
            // later resumes do not re-open it.
            if (!UpdateInstallGate.mayInstall(info.versionCode, info.localVersionCode)) return
            downloadingUpdate = false
            showDownloadProgressUi(100, info.sizeBytes, info.sizeBytes)
            openDownloadedInstaller(info)
        }
    }

    private fun showDownloadProgressUi(percent: Int, bytesRead: Long, totalBytes: Long) {
        binding?.updateBanner?.visibility = View.GONE
    }

    /** 从「允许安装未知应用」设置页回来后继续打开安装页。 */
    private fun maybeResumePendingInstall() {
        // Needs a pending update. UpdateInstallGate combines the waiting flag, download
        // completeness and the current install permission. The flag is only cleared after the
        // installer really launched, so a failed launch is retried on the next resume.
        val info = pendingUpdate ?: return
        val apk = downloadedApk(info)
        val ready = downloadedApkReady(info)
        if (!UpdateInstallGate.resumeShouldOpenInstaller(
                awaitingInstallPermission,
                ready,
                SilentUpdateInstaller.canInstallPackages(this),
            )
        ) return
        if (!SilentUpdateInstaller.launchViewInstall(this, apk)) return
        awaitingInstallPermission = false
        binding!!.updateBannerTitle.text = getString(R.string.update_installing_title)
        binding!!.updateBannerProgressText.visibility = View.VISIBLE
        binding!!.updateBannerProgressText.text = "请确认系统安装提示"
    }

    /**
     * Returns true only when the system installer was launched. It returns false if the APK is
     * incomplete, if the permission settings page was opened instead, or if neither could be done,
     * in which case a toast is shown.
     */
    private fun openDownloadedInstaller(info: ApiClient.AppUpdateInfo): Boolean {
        val apk = downloadedApk(info)
        if (!downloadedApkReady(info)) return false
        val launched = SilentUpdateInstaller.launchViewInstall(this, apk)
        if (launched) {
            awaitingInstallPermission = false
            return true
        }
        // Settings are only opened when the app declares the install-packages permission and the
        // gate says the permission is missing. Otherwise the user just gets a retry toast.
        if (SilentUpdateInstaller.declaresRequestInstallPackages(this) &&
            UpdateInstallGate.shouldOpenUnknownSources(false, SilentUpdateInstaller.canInstallPackages(this))
        ) {
            awaitingInstallPermission = true
            pendingUpdate = info
            SilentUpdateInstaller.openUnknownSourcesSettings(this)
            binding!!.updateBannerTitle.text = "需要允许安装"
            binding!!.updateBannerBody.visibility = View.VISIBLE
            binding!!.updateBannerBody.text =
                "请在列表里找到「光伏运维助手」并允许。找不到就点底部「更多」。返回助手后会自动打开安装页。"
            return false
        }
        Toast.makeText(this, "没能打开系统安装页，请再点打开安装", Toast.LENGTH_LONG).show()
        return false
    }

    private fun startInstall(info: ApiClient.AppUpdateInfo) {
        pendingUpdate = info
        // Explicitly installing a snoozed version clears the snooze.
        if (info.versionCode == snoozedUpdateVersionCode) snoozedUpdateVersionCode = 0
        showDownloadProgressUi(0, 0L, 0L)
        lifecycleScope.launch {
            // Any exception becomes its message (or a default failure text). The branches below
            // classify that string through UpdateInstallGate.
            val msg = runCatching { AppUpdatePoller.applyUpdate(applicationContext, info) }
                .getOrElse { it.message ?: "安装失败" }
            // A busy result means a download is already running or finished, so it tries to open
            // the existing APK and returns before the toast.
            if (UpdateInstallGate.isBusy(msg)) {
                showDownloadProgressUi(100, 0L, 0L)
                openDownloadedInstaller(info)
                return@launch
            }
            downloadingUpdate = false
            // The branches are checked in order: handed to the system (browser install), needs
            // install permission, failure, and otherwise success.
            if (UpdateInstallGate.handedToSystem(msg)) {
                downloadingUpdate = false
                showUpdateBanner(info)
                binding!!.updateBannerTitle.text = "请在浏览器里安装"
                binding!!.updateBannerBody.visibility = View.VISIBLE
                binding!!.updateBannerBody.text = msg
                binding!!.updateBannerProgress.visibility = View.GONE
                binding!!.updateBannerProgressText.visibility = View.GONE
            } else if (UpdateInstallGate.isNeedInstallPermission(msg)) {
                awaitingInstallPermission = true
                pendingUpdate = info
                SilentUpdateInstaller.openUnknownSourcesSettings(this@MainActivity)
                showUpdateBanner(info)
                binding!!.updateBannerProgressText.visibility = View.VISIBLE
                binding!!.updateBannerProgressText.text = msg
            } else if (UpdateInstallGate.isFail(msg)) {
                downloadingUpdate = false
                showUpdateBanner(info)
                binding!!.updateBannerProgressText.visibility = View.VISIBLE
                binding!!.updateBannerProgressText.text = msg
            } else {
                showDownloadProgressUi(100, 0L, 0L)
                binding!!.updateBannerProgressText.text = msg
                // Marks the download as done, so offerReadyInstaller can open the installer on a
                // later resume if the attempt below does not.
                downloadingUpdate = true
                // The installer is not opened again when the message says the system prompt is
                // already showing or the install was already submitted.
                if (!msg.contains("请确认") && !msg.contains("已提交")) {
                    openDownloadedInstaller(info)
                }
            }
            Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent() calls see this one rather than the
        // launch intent.
        setIntent(intent)
        handleTabIntent(intent)
        syncAccountFeatures()
    }

    private fun handleTabIntent(intent: Intent?) {
        if (binding == null) return
        // Both the agent and the legacy hermes names open the agent tab, and "review" opens home.
        // Unknown or missing values leave the current tab unchanged.
        when (intent?.getStringExtra(EXTRA_TAB)) {
            TAB_PVAGENT -> selectTab(TAB_PVAGENT)
            TAB_HERMES -> selectTab(TAB_PVAGENT)
            "review" -> selectTab(TAB_HOME)
            TAB_TOOLS -> selectTab(TAB_TOOLS)
            TAB_SETTINGS -> selectTab(TAB_SETTINGS)
            TAB_HOME -> selectTab(TAB_HOME)
        }
        // 调试包：预览通知同时弹系统通知并打开详情页。
        if (packageName.endsWith(".debug") && intent?.getBooleanExtra(EXTRA_PREVIEW_NOTIFY, false) == true) {
            val previewTitle = intent.getStringExtra(EXTRA_PREVIEW_TITLE).orEmpty().ifBlank { "预览通知" }
            val previewBody = intent.getStringExtra(EXTRA_PREVIEW_TEXT).orEmpty().ifBlank { "点开这条就能看见全文" }
            LinkKeepService.showRelayNotification(this, previewTitle, previewBody)
            startActivity(
                NotificationDetailActivity.intent(
                    this,
                    NotificationLogic.make(previewTitle, previewBody),
                ),
            )
        }

    }

    fun selectTab(index: Int) {
        if (binding == null) return
        // Out-of-range indices are clamped, e.g. 7 goes to page 3 and -1 to page 0, so navIdFor
        // always returns a menu id here.
        val safeIndex = index.coerceIn(0, 3)
        binding!!.viewPager.setCurrentItem(safeIndex, false)
        navIdFor(safeIndex)?.let { menuId ->
            if (binding!!.bottomNav.selectedItemId != menuId) binding!!.bottomNav.selectedItemId = menuId
        }
        syncToolbarTitle(safeIndex)
    }

    private fun navIdFor(index: Int): Int? = when (index) {
        0 -> R.id.nav_home
        1 -> R.id.nav_pvagent
        2 -> R.id.nav_tools
        3 -> R.id.nav_settings
        else -> null
    }

    fun selectTab(tab: String) {
        if (binding == null) return
        // Unrecognized names fall back to the home tab (0).
        val (idx, menuId) = when (tab) {
            TAB_PVAGENT, TAB_HERMES -> 1 to R.id.nav_pvagent
            TAB_TOOLS -> 2 to R.id.nav_tools
            TAB_SETTINGS -> 3 to R.id.nav_settings
            else -> 0 to R.id.nav_home
        }
        binding!!.viewPager.setCurrentItem(idx, false)
        if (menuId != 0 && binding!!.bottomNav.selectedItemId != menuId) {
            binding!!.bottomNav.selectedItemId = menuId
        }
        syncToolbarTitle(idx)
    }

    /** 切到智能体标签并在其中打开链接。 */
    fun openHermesUrl(url: String) {
        // Switches tabs first and posts the fragment lookup, so it runs after the page switch has
        // been handled. If no agent fragment is found, the URL is dropped.
        selectTab(1)
        binding!!.viewPager.post {
            findPvAgentFragment()?.loadUrl(url)
        }
    }

    private fun findPvAgentFragment(): PvAgentFragment? {
        // Looks in the activity's own fragments first, where FragmentStateAdapter adds its pages,
        // then in the children of the primary navigation fragment.
        for (f in supportFragmentManager.fragments) {
            when (f) {
                is PvAgentFragment -> return f
            }
        }
        val vpFrag = supportFragmentManager.primaryNavigationFragment ?: return null
        for (f in vpFrag.childFragmentManager.fragments) {
            if (f is PvAgentFragment) return f
        }
        return null
    }

    /**
     * Prevents a second ConnectActivity launch when the password-changed signal arrives more than
     * once. It is reset when the connection comes back online.
     */
    private var connectRecallLaunched = false

    private fun onFeaturesUpdated() {
        // May be invoked from runOnUiThread after teardown, so it returns when the activity is
        // finishing or has no UI.
        if (isFinishing || binding == null) return
        LoginStatusRow.paintFromCache(this)
        supportFragmentManager.fragments.forEach { f ->
            when (f) {
                is ToolsCenterFragment -> f.reloadTiles()
                is WorkbenchFragment -> f.refreshPlatformsUi()
                else -> Unit
            }
        }
    }


    private fun maybeAskBatteryExemption() {
        // Returns when the app is already exempt or the user was already asked once.
        val pm = getSystemService(PowerManager::class.java) ?: return
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        if (Prefs.batteryPrompted(this)) return
        // The prompted flag is written before launching, so the prompt is never repeated even if
        // the settings page cannot be opened.
        Prefs.setBatteryPrompted(this, true)
        // 部分系统没有这个设置页，打不开就算了
        runCatching {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(Uri.parse("package:$packageName")))
        }
    }

    override fun onConnectionChanged(online: Boolean, message: String) {
        // This exact message is treated as a password change. It stops monitoring, wipes the
        // token, password and pairing, and starts ConnectActivity in a cleared task.
        if (message == "账号密码不对，请重新输入账号密码。") {
            if (connectRecallLaunched) return
            connectRecallLaunched = true
            ConnectionMonitor.stop()
            // 密码已失效：清掉本地凭据，回连接页重新登录
            Prefs.clearUserToken(this)
            Prefs.setConnectionPassword(this, "")
            Prefs.clearPairing(this)
            Prefs.setOnline(this, false)
            startActivity(
                Intent(this, ConnectActivity::class.java)
                    .putExtra("force_reconnect", true)
                    .putExtra("password_changed", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            )
            finish()
            return
        }
        // The online flag is persisted for every other message. The early return above skips it
        // because pairing is already cleared there.
        Prefs.setOnline(this, online)
        if (online) {
            connectRecallLaunched = false
            accountHoldDialogKey = ""
            // Going online resets the recall and hold-dialog guards, sends a heartbeat, and may
            // show the version mismatch dialog and refresh feature-gated pages.
            lifecycleScope.launch { ApiClient.postHeartbeat(this@MainActivity) }
            // 心跳消息为空时显示默认的在线文案
            updateConnectionUi(true, message.ifBlank { getString(R.string.status_online) })
            showVersionGateIfNeeded()
            onFeaturesUpdated()
            return
        }
        val holdError = WorkshopHealth.accountHoldError
        if (holdError.isNotBlank()) {
            // 账号受限：状态栏显示受限原因，同一原因只弹一次说明
            val label = WorkshopHealth.accountHoldLabel.ifBlank { message.ifBlank { "账号受限" } }
            val hint = WorkshopHealth.accountHoldHint.ifBlank { label }
            updateConnectionUi(false, label)
            onFeaturesUpdated()
            // The dialog is keyed on error plus hint, so a changed reason shows a new dialog while
            // the same reason stays quiet.
            val key = "$holdError|$hint"
            if (key != accountHoldDialogKey && !isFinishing) {
                accountHoldDialogKey = key
                showAccountHoldDialog(label, hint, WorkshopHealth.accountHoldContact.ifBlank { "admin@site.example" })
            }
            return
        }
        // A message containing the unpaired marker is shown as is only when no phone is bound.
        // Every other offline message is replaced with the connecting text.
        val f = if (!message.contains("未配对") || Prefs.bindPhone(this).isNotBlank()) "正在连接PC端" else message
        updateConnectionUi(false, f)
    }

    /**
     * Holds the version-gate message currently on screen, or "" when none is shown.
     */
    private var versionGateShown = ""

    private fun showAccountHoldDialog(title: String, hint: String, contact: String) {
        val blue = Color.parseColor("#1677FF")
        val pad = SoftUi.dp(this, 20)
        // Both the title badge and the email row run this same action, so either tap opens the
        // contact dialog.
        val emailAction = { showContactAdminDialog(title, hint, contact) }
        val content = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(pad, SoftUi.dp(this@MainActivity, 18), pad, SoftUi.dp(this@MainActivity, 8))
        }
        val titleRow = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        titleRow.addView(android.widget.TextView(this).apply {
            text = title
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.pv_text))
            setTypeface(typeface, Typeface.BOLD)
            layoutParams = android.widget.LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f,
            )
        })
        val titleInfo = makeBlueInfoBadge(blue, 26).apply {
            isClickable = true
            isFocusable = true
            setOnClickListener { emailAction() }
        }
        titleRow.addView(titleInfo)
        content.addView(titleRow)
        content.addView(android.widget.TextView(this).apply {
            text = hint
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f)
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.pv_muted))
            setPadding(0, SoftUi.dp(this@MainActivity, 12), 0, SoftUi.dp(this@MainActivity, 14))
        })
        // 弱提示态：底色+边框+信息蓝 i，明确可点。
        val emailRow = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            isClickable = true
            isFocusable = true
            setPadding(
                SoftUi.dp(this@MainActivity, 12),
                SoftUi.dp(this@MainActivity, 9),
                SoftUi.dp(this@MainActivity, 14),
                SoftUi.dp(this@MainActivity, 9),
            )
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = SoftUi.dp(this@MainActivity, 10).toFloat()
                // The fill and stroke use #AARRGGBB colors of the same blue as the badge. The fill
                // is at about 8% alpha and the stroke at about 30%.
                setColor(Color.parseColor("#141677FF"))
                setStroke(SoftUi.dp(this@MainActivity, 1), Color.parseColor("#4D1677FF"))
            }
            setOnClickListener { emailAction() }
            addView(makeBlueInfoBadge(blue, 20))
            addView(android.widget.TextView(this@MainActivity).apply {
                text = "联系管理员"
                setTextColor(blue)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                setTypeface(typeface, Typeface.BOLD)
                setPadding(SoftUi.dp(this@MainActivity, 8), 0, 0, 0)
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f,
                )
            })
            addView(android.widget.TextView(this@MainActivity).apply {
                text = "›"
                setTextColor(blue)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                setTypeface(typeface, Typeface.BOLD)
            })
        }
        content.addView(emailRow)
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setView(content)
            .setPositiveButton("知道了", null)
            .show()
    }

    /** 蓝底白字的圆形 i 徽标。 */
    private fun makeBlueInfoBadge(color: Int, sizeDp: Int): android.widget.TextView {
        val size = SoftUi.dp(this, sizeDp)
        return android.widget.TextView(this).apply {
            text = "i"
            contentDescription = "联系管理员"
            setTextColor(Color.WHITE)
            // Badges 24dp and larger use 14sp text, so the 26dp title badge gets 14sp and the 20dp
            // row badge gets 12sp.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, if (sizeDp >= 24) 14f else 12f)
            setTypeface(Typeface.SERIF, Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
            }
            layoutParams = android.widget.LinearLayout.LayoutParams(size, size)
        }
    }

    private fun showContactAdminDialog(statusTitle: String, hint: String, contact: String) {
        if (isFinishing) return
        // The phone number is masked before being shown. "未绑定" (not bound) is shown when no phone
        // is bound.
        val phone = PhonePairCopy.mask(Prefs.bindPhone(this)).ifBlank { "未绑定" }
        val body = buildString {
            append("当前账号：").append(phone).append('\n')
            append("账号状态：").append(statusTitle).append('\n')
            append("说明：").append(hint).append("\n\n")
            append("管理员联系方式：").append(contact)
        }
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("联系管理员")
            .setMessage(body)
            .setPositiveButton("复制联系方式") { _, _ ->
                val cm = getSystemService(android.content.Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager
                cm?.setPrimaryClip(android.content.ClipData.newPlainText("管理员联系方式", contact))
                Toast.makeText(this, "已复制管理员联系方式：$contact", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("知道了", null)
        // The email button is only added when the contact contains "@". If no mail app can handle
        // the mailto intent, a toast repeats the address.
        if (contact.contains("@")) {
            builder.setNeutralButton("发邮件") { _, _ ->
                runCatching {
                    startActivity(
                        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$contact"))
                            .putExtra(Intent.EXTRA_SUBJECT, "PV agent 账号状态咨询（$phone）"),
                    )
                }.onFailure {
                    Toast.makeText(this, "请通过邮箱联系：$contact", Toast.LENGTH_SHORT).show()
                }
            }
        }
        builder.show()
    }

    // 两端版本不匹配时弹一次提示；点「知道了」后同一提示可再次弹出。
    private fun showVersionGateIfNeeded() {
        val msg = VersionGate.message
        // A message equal to the one already shown is skipped. Pressing OK clears the record, so
        // the same message can appear again on the next online event.
        if (msg.isBlank() || msg == versionGateShown || isFinishing) return
        versionGateShown = msg
        AlertDialog.Builder(this)
            .setTitle("两边的程序版本对不上")
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("知道了") { _, _ -> versionGateShown = "" }
            .show()
    }

    private var connStatus: View? = null

    private fun mountConnStatus() {
        // The status view is inflated without attaching, then added at the end of the toolbar.
        // connStatus stays null until this runs.
        val v = layoutInflater.inflate(R.layout.toolbar_conn_status, binding!!.toolbar, false)
        val lp = Toolbar.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ).apply { gravity = Gravity.CENTER_VERTICAL or Gravity.END; marginEnd = SoftUi.dp(this@MainActivity, 6) }
        binding!!.toolbar.addView(v, lp)
        connStatus = v
    }

    private fun updateConnectionUi(online: Boolean, message: String) {
        if (binding == null) return
        // 所有连接状态写入都收口到这里：按短文案决定点色和字色。
        val short = ConnectionToolbarCopy.short(online, message)
        val dot = connStatus?.findViewById<View>(R.id.toolbarConnDot)
        dot?.setBackgroundResource(
            when (short) {
                "正在连接PC端" -> R.drawable.dot_wait
                "已连接" -> R.drawable.dot_online       // 绿
                "连接中" -> R.drawable.dot_wait
                else -> R.drawable.dot_offline          // 红（未连接）
            },
        )
        // Only the connected state breathes. Every other state resets the dot to full opacity.
        breatheConn(dot, short == "已连接")
        connStatus?.findViewById<android.widget.TextView>(R.id.toolbarConnStatus)?.apply {
            text = short
            setTextColor(when (short) { "正在连接PC端", "连接中" -> SoftUi.loginWait(this@MainActivity)
                "已连接" -> SoftUi.loginOk(this@MainActivity); else -> SoftUi.loginOff(this@MainActivity) })
            setTypeface(typeface, Typeface.BOLD)
        }
        // 主页登录状态行与 toolbar 同步刷新
        LoginStatusRow.paintFromCache(this)
    }

    /** 已连接时状态点呼吸(α 1↔0.35)，其它状态静止实心。 */
    private fun breatheConn(dot: View?, on: Boolean) {
        // The previous animator is always cancelled, even when the dot is missing, so no animation
        // keeps running on a stale view.
        connBreath?.cancel(); connBreath = null
        if (dot == null) return
        if (on) {
            dot.alpha = 1f
            connBreath = android.animation.ObjectAnimator.ofFloat(dot, View.ALPHA, 1f, 0.35f).apply {
                // 1100ms in each direction with reverse repeat, so one full fade-out-and-back
                // cycle takes 2.2s.
                duration = 1100
                repeatCount = android.animation.ObjectAnimator.INFINITE
                repeatMode = android.animation.ObjectAnimator.REVERSE
                start()
            }
        } else dot.alpha = 1f
    }

    /** toolbar 上的刷新说明文字，空则隐藏。 */
    fun setToolbarFresh(text: String) {
        if (binding == null) return
        val t = connStatus?.findViewById<android.widget.TextView>(R.id.toolbarFresh) ?: return
        // Text is trimmed before the blank check, so whitespace-only input hides the label.
        val s = text.trim()
        t.text = s
        t.visibility = if (s.isBlank()) View.GONE else View.VISIBLE
    }

    fun reloadWebViews() {
        // Checks both the activity's fragments and the primary navigation fragment's children,
        // matching findPvAgentFragment's search.
        supportFragmentManager.fragments.forEach { if (it is WorkbenchFragment) it.reload() }
        val vpFrag = supportFragmentManager.primaryNavigationFragment
        vpFrag?.childFragmentManager?.fragments?.forEach { if (it is WorkbenchFragment) it.reload() }
    }

    @Deprecated("Use reloadWebViews()")
    fun reloadAgentWebView() = reloadWebViews()

    /**
     * Registered as a property initializer, so it exists before the activity starts, as the
     * Activity Result API requires.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        if (result.values.any { !it }) {
            Toast.makeText(this, R.string.permission_notify_rationale, Toast.LENGTH_LONG).show()
        } else {
            LinkKeepService.start(this)
        }
    }

    private fun requestNeededPermissions() {
        val needed = mutableListOf<String>()
        // Notification permission is only requested on Android 13 (TIRAMISU) and later. On older
        // versions the list stays empty and no dialog appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            needed += Manifest.permission.POST_NOTIFICATIONS
        }
        // The service is started before the permission result comes back. The launcher callback
        // starts it again once permission is granted.
        LinkKeepService.start(this)
        if (needed.isNotEmpty()) permissionLauncher.launch(needed.toTypedArray())
        maybeAskBatteryExemption()
    }

    private class MainPagerAdapter(activity: AppCompatActivity) :
        FragmentStateAdapter(activity) {
        /**
         * Four pages, in the same order as navIdFor and the bottom-nav mapping. Every position
         * from 3 up gets the profile page.
         */
        override fun getItemCount(): Int = 4

        override fun createFragment(position: Int): Fragment = when (position) {
            0 -> WorkbenchFragment()
            1 -> PvAgentFragment()
            2 -> ToolsCenterFragment()
            else -> ProfileFragment()
        }
    }

    override fun onResume() {
        super.onResume()
        // Everything below needs the main UI, so the rescue page skips it.
        if (binding == null) return
        ChromeFresh.paintMainFromHome(this)
        LoginStatusRow.paintFromCache(this)
        // Resuming the install comes first, so a return from the unknown-sources settings opens
        // the installer before the badge and download checks run.
        maybeResumePendingInstall()
        bindUpdateBadge()
        // Added on each resume and removed in onStop.
        AppUpdatePoller.addProgressListener(this)
        offerReadyInstaller()
        syncAccountFeatures()
        // Unpaired users get no provisional status and no ping.
        if (!Prefs.isPaired(this)) return
        // Shows a provisional state right away: the hold reason if one is known, otherwise "连接中"
        // (connecting). The ping below then overwrites it.
        if (WorkshopHealth.accountHoldError.isNotBlank()) {
            updateConnectionUi(false, WorkshopHealth.accountHoldLabel.ifBlank { WorkshopHealth.accountHoldHint })
        } else {
            updateConnectionUi(false, "连接中")
        }
        // 回前台探一次连接，结果交给连接监视器并刷新 toolbar
        lifecycleScope.launch {
            // A failed ping leaves the provisional status in place. Password and hold flags set by
            // the ping are routed through onConnectionChanged, so they share its handling.
            val result = runCatching { ApiClient.ping(this@MainActivity) }.getOrNull() ?: return@launch
            if (isFinishing) return@launch
            if (WorkshopHealth.passwordChanged) {
                onConnectionChanged(false, "账号密码不对，请重新输入账号密码。")
                return@launch
            }
            if (WorkshopHealth.accountHoldError.isNotBlank()) {
                onConnectionChanged(
                    false,
                    WorkshopHealth.accountHoldLabel.ifBlank { WorkshopHealth.accountHoldHint },
                )
                return@launch
            }
            // A normal result is reported to ConnectionMonitor, and the toolbar is updated
            // directly, with "未连接" (not connected) when the failure message is blank.
            ConnectionMonitor.noteLiveProbe(this@MainActivity, result.ok, result.message)
            if (!isFinishing && binding != null) {
                updateConnectionUi(
                    result.ok,
                    if (result.ok) "已连接" else result.message.ifBlank { "未连接" },
                )
            }
        }
    }

    /** 拉取账号功能权限，有结果就记下并刷新各页。 */
    private fun syncAccountFeatures() {
        // Accounts without a bound phone are never queried.
        if (Prefs.bindPhone(this).isBlank()) return
        lifecycleScope.launch {
            val account = runCatching { ApiClient.accountFeatures(applicationContext) }.getOrNull()
            if (isFinishing) return@launch
            // The password and hold checks also run when the request failed and account is null,
            // since the call may have set these flags.
            if (WorkshopHealth.passwordChanged) {
                onConnectionChanged(false, "账号密码不对，请重新输入账号密码。")
                return@launch
            }
            if (WorkshopHealth.accountHoldError.isNotBlank()) {
                onConnectionChanged(
                    false,
                    WorkshopHealth.accountHoldLabel.ifBlank { WorkshopHealth.accountHoldHint },
                )
                return@launch
            }
            // Only a successful result is stored in FeatureCatalog and persisted before the pages
            // are refreshed.
            if (account != null) {
                FeatureCatalog.remember(account)
                ApiClient.persistOfficialFeatures(applicationContext, account)
                onFeaturesUpdated()
            }
        }
    }

}
