/*
 * Runs a settings screen that saves a phone number and connection password to link with a PC,
 * shows connection status, fills per-platform account boxes, and toggles overnight and a
 * login-clock schedule. The login-clock section and the overnight row are hidden, but their values
 * are still loaded and applied. onViewCreated binds views, hides those rows, installs edit
 * watchers, inserts the account buttons and loads saved values. onResume and pull-to-refresh then
 * reload fields, status, overnight, login clock and platforms. Every network call runs in a
 * coroutine that re-checks _binding and isAdded before touching views, since the view may be gone
 * after the suspension. phoneDirty and platDirty keep user edits from being overwritten by
 * incoming data, while clockLoading and overnightLoading stop switch listeners from posting when
 * code sets a switch.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.melteno.pvops.agent.databinding.FragmentSettingsBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The layout is inflated by the Fragment constructor and only bound in onViewCreated, so no view
 * access is valid before then.
 */
class SettingsFragment : Fragment(R.layout.fragment_settings) {
    /**
     * Set in onViewCreated and nulled in onDestroyView; the binding getter throws in between those
     * lifetimes, which is why most methods first check _binding.
     */
    internal var _binding: FragmentSettingsBinding? = null
    internal val binding get() = _binding!!
    /**
     * True only while applyLoginClock sets the switch, so the switch listener ignores that change
     * instead of posting it to the server.
     */
    internal var clockLoading = false
    /**
     * Holds the latest online check; updateStatus cancels the previous one so an older result
     * cannot overwrite a newer one.
     */
    private var statusJob: Job? = null
    /**
     * Holds the polling loop started while waiting for the PC to accept a phone pairing; cancelled
     * on success, before a restart and in onDestroyView.
     */
    private var waitPcJob: Job? = null
    /** 用户刚改过框，拉列表时别盖掉 */
    private var phoneDirty = false
    /**
     * Holds the keys "hyyw", "skyworth" or "ops"; a present key makes fillPlat treat both the user
     * and password boxes of that platform as edited.
     */
    private val platDirty = mutableSetOf<String>()
    /**
     * Stops watchers from being added twice to the same views; reset in onDestroyView because a
     * new view brings new EditTexts.
     */
    private var draftWatchersBound = false

    /** 在设置页最上方插入「切换账号」「退出登录」两个按钮 */
    private fun addLogout() {
        // Takes the first ScrollView among the refresh layout's children; if there is none, or its
        // first child is not a LinearLayout, no buttons are added.
        val scroll = (0 until binding.settingsRefresh.childCount).map(binding.settingsRefresh::getChildAt).filterIsInstance<ScrollView>().firstOrNull() ?: return
        val column = scroll.getChildAt(0) as? LinearLayout ?: return
        // Inserting at index 0 and then 1 puts switch-account first and logout second, above all
        // existing content.
        column.addView(
            SoftUi.filledCta(requireContext(), "切换账号", "", SoftUi.CtaKind.TEAL) {
                ConnectActivity.openToSwitch(requireContext())
            },
            0,
        )
        column.addView(
            SoftUi.filledCta(requireContext(), "退出登录", "", SoftUi.CtaKind.TEAL) {
                AccountExit.confirm(requireContext(), SettingsFragmentLogoutAction(this))
            },
            1,
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentSettingsBinding.bind(view)
        // These login-clock views are hidden here and again at the end of every applyLoginClock,
        // so refreshes never make them visible.
        binding.loginClockTitle.visibility = View.GONE
        binding.switchLoginClock.visibility = View.GONE
        binding.loginClockHint.visibility = View.GONE
        binding.loginClockTimes.visibility = View.GONE
        binding.btnSaveLoginClock.visibility = View.GONE
        binding.loginRemindBlock.visibility = View.GONE
        binding.moreSectionTitle.visibility = View.GONE
        // The whole row holding the overnight switch is hidden, not just the switch.
        val rowOvernight = binding.switchOvernight.parent as View
        rowOvernight.visibility = View.GONE
        // Bound before any field is filled; watchers only mark focused boxes, so the loads below
        // do not mark anything dirty.
        bindDraftWatchers()

        addLogout()
        paintOpenPlatforms()
        loadFields()
        // Runs the same five loaders as onResume; only refreshOvernight stops the spinner, in its
        // finally block, so the spinner ends when the overnight fetch ends.
        PullRefresh.attach(binding.settingsRefresh) {
            loadFields()
            updateStatus()
            refreshOvernight()
            refreshLoginClock()
            loadPlatforms()
        }

        binding.btnSavePhone.setOnClickListener {
            val app = context?.applicationContext ?: return@setOnClickListener
            // The blank check runs on the normalized value, so input that normalizes to blank is
            // rejected.
            val phone = PhoneBindLogic.normalize(binding.editPhone.text?.toString())
            val connectPassword = binding.editConnectPassword.text?.toString()?.trim().orEmpty()
            if (phone.isBlank()) {
                Toast.makeText(requireContext(), R.string.connect_need_phone, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!HubAccount.readyToConnect(phone, connectPassword)) {
                Toast.makeText(requireContext(), R.string.connect_need_password, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The password is stored before the connect call, so it is kept even if connecting
            // fails.
            Prefs.setConnectionPassword(app, connectPassword)
            lifecycleScope.launch {
                val result = ApiClient.connectAndSaveByPhone(app, phone, connectPassword)
                // The view may have been destroyed during the network call.
                if (_binding == null || !isAdded) return@launch
                applyPhoneResult(app, phone, result)
            }
        }

        // Enables or disables the four time boxes and the save button together, then posts the new
        // state with the current box values.
        binding.switchLoginClock.setOnCheckedChangeListener { _, isOn ->
            if (clockLoading) return@setOnCheckedChangeListener
            binding.editLogoutHour.isEnabled = isOn
            binding.editLogoutMinute.isEnabled = isOn
            binding.editLoginHour.isEnabled = isOn
            binding.editLoginMinute.isEnabled = isOn
            binding.btnSaveLoginClock.isEnabled = isOn
            val app = context?.applicationContext ?: return@setOnCheckedChangeListener
            // Unparseable boxes fall back to a 4:00 logout and 5:00 login, e.g. an empty logout
            // hour box posts hour 4.
            val offH = binding.editLogoutHour.text?.toString()?.toIntOrNull() ?: 4
            val onH = binding.editLoginHour.text?.toString()?.toIntOrNull() ?: 5
            val offM = binding.editLogoutMinute.text?.toString()?.toIntOrNull() ?: 0
            val onM = binding.editLoginMinute.text?.toString()?.toIntOrNull() ?: 0
            lifecycleScope.launch {
                val res = ApiClient.postLoginClock(
                    app,
                    offH,
                    onH,
                    isOn,
                    offMinute = offM,
                    onMinute = onM,
                )
                if (_binding == null || !isAdded) return@launch
                val st = res.clock
                // On failure the cached clock is reapplied, which puts the switch and boxes back
                // to their last known state.
                if (res.ok && st != null) applyLoginClock(st) else {
                    applyLoginClock(ApiClient.readCachedLoginClock(app) { null })
                    Toast.makeText(
                        requireContext(),
                        res.message ?: "没接上电脑，晚点再试",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }

        // All four logout and login values must parse and fall in 0..23 or 0..59, e.g. a logout
        // hour of 24 is rejected. Unparseable remind values default to 16:00 but are still
        // range-checked.
        binding.btnSaveLoginClock.setOnClickListener {
            val app = context?.applicationContext ?: return@setOnClickListener
            val logoutH = binding.editLogoutHour.text?.toString()?.toIntOrNull()
            val loginH = binding.editLoginHour.text?.toString()?.toIntOrNull()
            val logoutM = binding.editLogoutMinute.text?.toString()?.toIntOrNull()
            val loginM = binding.editLoginMinute.text?.toString()?.toIntOrNull()
            val remindH = binding.editRemindHour.text?.toString()?.toIntOrNull() ?: 16
            val remindM = binding.editRemindMinute.text?.toString()?.toIntOrNull() ?: 0
            if (logoutH == null || loginH == null || logoutM == null || loginM == null ||
                logoutH !in 0..23 || loginH !in 0..23 ||
                logoutM !in 0..59 || loginM !in 0..59 ||
                remindH !in 0..23 || remindM !in 0..59
            ) {
                Toast.makeText(requireContext(), "时间要写成几时几分", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            lifecycleScope.launch {
                // The enabled state is read from the switch at launch time, not taken from the
                // listener.
                val enabled = binding.switchLoginClock.isChecked
                val saved = ApiClient.postLoginClock(
                    app,
                    logoutH,
                    loginH,
                    enabled,
                    offMinute = logoutM,
                    onMinute = loginM,
                )
                if (_binding == null || !isAdded) return@launch
                if (!saved.ok) {
                    Toast.makeText(requireContext(), saved.message ?: "保存过两晚没成", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // Remind settings are saved locally only after the clock post succeeded, as minute
                // of day, e.g. 16:30 gives 16*60+30 = 990.
                Prefs.setReloginRemindEnabled(app, enabled)
                Prefs.setReloginRemindMinuteOfDay(app, remindH * 60 + remindM)
                // The remind result only picks the toast text; a failed remind post does not undo
                // the saved clock.
                val onlyRemind = ApiClient.postReloginRemind(
                    app,
                    enabled,
                    remindH * 60 + remindM,
                )
                Toast.makeText(
                    requireContext(),
                    when {
                        // Minutes are zero-padded, so logout 4 and minute 5 reads as 4:05.
                        onlyRemind.ok -> "保存好了，$logoutH:${"%02d".format(logoutM)} 掐点登出，$loginH:${"%02d".format(loginM)} 续上，每天照开"
                        onlyRemind.code == "PHONE_UNBOUND" ->
                            "保存好了，先留在这台机子，绑上手机再同步"
                        else -> onlyRemind.message ?: "到点提醒晚点再同步"
                    },
                    Toast.LENGTH_LONG,
                ).show()
                // Reapplies the cached clock so the boxes show the stored, padded values.
                applyLoginClock(ApiClient.readCachedLoginClock(app) { null })
            }
        }

        // overnightLoading is true while code sets the switch, so those changes are not posted
        // back.
        binding.switchOvernight.setOnCheckedChangeListener { _, isOn ->
            if (overnightLoading) return@setOnCheckedChangeListener
            val app = context?.applicationContext ?: return@setOnCheckedChangeListener
            lifecycleScope.launch {
                val res = ApiClient.postOvernight(app, isOn)
                if (_binding == null || !isAdded) return@launch
                if (res.ok) {
                    // On success the displayed state is built locally from isOn instead of being
                    // fetched again.
                    applyOvernight(ApiClient.OvernightInfo(true, isOn, "", if (isOn) "已开启" else "已关闭"))
                } else {
                    applyOvernight(ApiClient.readCachedOvernight(app) { null })
                    Toast.makeText(requireContext(), res.message ?: "通宵设置暂时没生效", Toast.LENGTH_SHORT).show()
                }
            }
        }

        binding.btnCheckUpdate.setOnClickListener {
            startActivity(Intent(requireContext(), CheckUpdateActivity::class.java))
        }
        // Returning true consumes the long press so the click handler does not also open the
        // update screen; it returns true even when there is no context.
        binding.btnCheckUpdate.setOnLongClickListener {
            val app = context?.applicationContext ?: return@setOnLongClickListener true
            lifecycleScope.launch {
                // The toast is shown before the check starts, because checkNow suspends until it
                // has a result.
                Toast.makeText(requireContext(), "正在问下载站有没有新版本…", Toast.LENGTH_SHORT).show()
                val result = UpdateChecker.checkNow(app)
                if (_binding == null || !isAdded) return@launch
                AppUpdateChecker.showResult(requireContext(), app, result)
            }
            true
        }
    }

    /**
     * onViewCreated only loads fields directly, so the first status, overnight, login-clock and
     * platform fetches start here.
     */
    override fun onResume() {
        super.onResume()
        loadFields()
        refreshOvernight()
        refreshLoginClock()
        updateStatus()
        loadPlatforms()
    }

    /**
     * A platform's user and password boxes share one key, so typing in either protects both from
     * incoming values.
     */
    private fun bindDraftWatchers() {
        if (draftWatchersBound || _binding == null) return
        draftWatchersBound = true
        binding.editPhone.watchDirty { phoneDirty = true }
        binding.editHyywUser.watchDirty { platDirty += "hyyw" }
        binding.editHyywPass.watchDirty { platDirty += "hyyw" }
        binding.editSkyUser.watchDirty { platDirty += "skyworth" }
        binding.editSkyPass.watchDirty { platDirty += "skyworth" }
        binding.editOpsUser.watchDirty { platDirty += "ops" }
        binding.editOpsPass.watchDirty { platDirty += "ops" }
    }

    /** 只把用户在框里亲手输入的改动记为脏，程序 setText 不算 */
    private fun EditText.watchDirty(mark: () -> Unit) {
        addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (hasFocus()) mark()
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })
    }

    /**
     * Passes an empty incoming phone, so the number comes from the saved bind phone as
     * SettingsBindLogic.pickPhone chooses it.
     */
    private fun loadFields() {
        if (_binding == null || !isAdded) return
        val ctx = context ?: return
        val phone = SettingsBindLogic.pickPhone(Prefs.bindPhone(ctx), "")
        applyPhoneBox(phone)
        // A focused password box is left alone so a refresh does not replace what the user is
        // typing.
        if (!binding.editConnectPassword.hasFocus()) {
            binding.editConnectPassword.setText(Prefs.connectionPassword(ctx))
        }
        val paired = Prefs.isPaired(ctx)
        renderBanner(phone, paired, Prefs.isOnline(ctx))
    }

    /**
     * Whether to overwrite is decided by SettingsBindLogic.shouldApplyIncoming from the current
     * text, the incoming value, focus and phoneDirty.
     */
    private fun applyPhoneBox(incoming: String) {
        if (_binding == null) return
        val cur = binding.editPhone.text?.toString().orEmpty()
        if (SettingsBindLogic.shouldApplyIncoming(cur, incoming, binding.editPhone.hasFocus(), phoneDirty)) {
            binding.editPhone.setText(incoming)
        }
    }

    /**
     * Local vault values are shown first, then replaced by the server list if it loads; a failed
     * fetch leaves the local values in place.
     */
    private fun loadPlatforms() {
        val app = context?.applicationContext ?: return
        applyLocalVault(app)
        // Uses the view lifecycle scope, so the fetch is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val info = ApiClient.fetchWorkshopPlatforms(app)
            if (_binding == null || !isAdded) return@launch
            if (info.ok) applyPlatforms(info)
        }
    }

    /** 只露出已开通平台的账号卡片 */
    internal fun paintOpenPlatforms() {
        if (_binding == null) return
        val open = Prefs.openPlatformKeys(requireContext())
        binding.platHyywBox.visibility = if (WorkspaceLogic.settingsCardShown("hyyw", open)) View.VISIBLE else View.GONE
        binding.platSkyBox.visibility = if (WorkspaceLogic.settingsCardShown("skyworth", open)) View.VISIBLE else View.GONE
        binding.platOpsBox.visibility = if (WorkspaceLogic.settingsCardShown("ops", open)) View.VISIBLE else View.GONE
    }

    private fun applyLocalVault(app: Context) {
        if (_binding == null) return
        val vaultItems = WorkshopPlatformsLogic.vaultItems(AccountVault.platforms(app))
        // An empty vault returns early so boxes already filled are not cleared.
        if (vaultItems.isEmpty()) return
        applyPlatforms(WorkshopPlatformsLogic.mergeVault(WorkshopPlatformsLogic.empty(true), vaultItems))
    }

    /**
     * A platform missing from info reaches fillPlat as null and is treated as an empty user and
     * password.
     */
    internal fun applyPlatforms(info: WorkshopPlatformsLogic.Info) {
        if (_binding == null) return
        val byKey = info.items.associateBy { it.key }
        fillPlat("hyyw", binding.editHyywUser, binding.editHyywPass, binding.hyywAccountText, byKey["hyyw"])
        fillPlat("skyworth", binding.editSkyUser, binding.editSkyPass, binding.skyAccountText, byKey["skyworth"])
        fillPlat("ops", binding.editOpsUser, binding.editOpsPass, binding.opsAccountText, byKey["ops"])
        val phone = SettingsBindLogic.pickPhone(Prefs.bindPhone(requireContext()), info.phone)
        applyPhoneBox(phone)
        // The banner is updated only when a phone was found, so a blank result leaves it as it
        // was.
        if (phone.isNotBlank()) {
            renderBanner(phone, Prefs.isPaired(requireContext()), Prefs.isOnline(requireContext()))
        }
    }

    private fun fillPlat(
        key: String,
        userBox: EditText,
        passBox: EditText,
        current: TextView,
        platform: WorkshopPlatformsLogic.Platform?,
    ) {
        val user = platform?.username.orEmpty()
        val pass = platform?.password.orEmpty()
        // The account line treats the password as present if the incoming password is non-blank or
        // the platform reports hasPassword.
        current.text = SettingsBindLogic.currentAccountLine(user, pass.isNotBlank() || platform?.hasPassword == true)
        val dirty = key in platDirty
        if (SettingsBindLogic.shouldApplyIncoming(userBox.text?.toString().orEmpty(), user, userBox.hasFocus(), dirty)) {
            userBox.setText(user)
        }
        if (SettingsBindLogic.shouldApplyIncoming(passBox.text?.toString().orEmpty(), pass, passBox.hasFocus(), dirty)) {
            passBox.setText(pass)
        }
    }

    /**
     * overnightLoading stays true during the fetch, so switch changes made by code in that window
     * are not posted.
     */
    internal fun refreshOvernight() {
        if (_binding == null || !isAdded) return
        val app = context?.applicationContext ?: return
        lifecycleScope.launch {
            overnightLoading = true
            try {
                val info = ApiClient.fetchOvernight(app)
                if (_binding == null || !isAdded) return@launch
                applyOvernight(info)
            } finally {
                overnightLoading = false
                _binding?.let { PullRefresh.stop(it.settingsRefresh) }
            }
        }
    }

    /**
     * Setting isChecked fires the change listener, so the flag is raised around it to stop a post
     * back to the server.
     */
    internal fun applyOvernight(info: ApiClient.OvernightInfo) {
        if (_binding == null) return
        overnightLoading = true
        binding.switchOvernight.isChecked = info.enabled
        // The hint text is picked in order: hint, then message, then the default string.
        binding.overnightHint.text = when {
            info.hint.isNotBlank() -> info.hint
            info.message.isNotBlank() -> info.message
            else -> getString(R.string.settings_overnight_hint)
        }
        overnightLoading = false
    }

    /**
     * Shared by refreshOvernight, applyOvernight and the overnight switch listener.
     */
    internal var overnightLoading = false

    private fun refreshLoginClock() {
        if (_binding == null || !isAdded) return
        val app = context?.applicationContext ?: return
        lifecycleScope.launch {
            val info = ApiClient.fetchLoginClock(app)
            if (_binding == null || !isAdded) return@launch
            applyLoginClock(info)
        }
    }

    /**
     * clockLoading only wraps the switch change, which is the only step here that fires a listener
     * that posts. The save button is always enabled here, unlike in the switch listener.
     */
    internal fun applyLoginClock(info: ApiClient.LoginClockInfo) {
        if (_binding == null) return
        clockLoading = true
        binding.switchLoginClock.isChecked = info.enabled
        binding.editLogoutHour.isEnabled = info.enabled
        binding.editLogoutMinute.isEnabled = info.enabled
        binding.editLoginHour.isEnabled = info.enabled
        binding.editLoginMinute.isEnabled = info.enabled
        binding.btnSaveLoginClock.isEnabled = true
        clockLoading = false
        if (!binding.editLogoutHour.hasFocus()) {
            binding.editLogoutHour.setText(info.logoutHour.toString())
        }
        if (!binding.editLogoutMinute.hasFocus()) {
            // Minutes are padded to two digits, e.g. 5 is shown as "05"; the save handler parses
            // them back with toIntOrNull.
            binding.editLogoutMinute.setText(info.logoutMinute.toString().padStart(2, '0'))
        }
        if (!binding.editLoginHour.hasFocus()) {
            binding.editLoginHour.setText(info.loginHour.toString())
        }
        if (!binding.editLoginMinute.hasFocus()) {
            binding.editLoginMinute.setText(info.loginMinute.toString().padStart(2, '0'))
        }
        if (!binding.editRemindHour.hasFocus()) {
            binding.editRemindHour.setText(info.remindHour.toString())
        }
        if (!binding.editRemindMinute.hasFocus()) {
            binding.editRemindMinute.setText(info.remindMinute.toString().padStart(2, '0'))
        }
        binding.switchReloginRemind.isChecked = info.remindEnabled
        binding.switchLoginClock.visibility = View.GONE
        binding.loginClockTimes.visibility = View.GONE
        binding.loginClockTitle.visibility = View.GONE
        binding.loginClockHint.visibility = View.GONE
        binding.btnSaveLoginClock.visibility = View.GONE
        binding.loginRemindBlock.visibility = View.GONE
    }

    /**
     * Shows a checking state at once, then the result of ApiClient.isOnline once it returns.
     */
    internal fun updateStatus() {
        if (_binding == null || !isAdded) return
        val ctx = context ?: return
        renderStatus(pcOnline = false, checking = true)
        statusJob?.cancel()
        statusJob = viewLifecycleOwner.lifecycleScope.launch {
            val online = ApiClient.isOnline(ctx)
            if (_binding == null || !isAdded) return@launch
            renderStatus(pcOnline = online)
        }
    }

    private fun renderBanner(phone: String, paired: Boolean, online: Boolean, checking: Boolean = false) {
        if (_binding == null) return
        // Waiting means a phone is saved but pairing has not completed.
        val waiting = !paired && phone.isNotBlank()
        binding.statusPhoneText.text = if (phone.isBlank()) "还没保存号码" else phone
        binding.statusConnText.text =
            ConnectionStatusCopy.overallLine(paired, waiting, online, checking)
    }

    private fun renderStatus(pcOnline: Boolean, checking: Boolean = false) {
        if (_binding == null || !isAdded) return
        val ctx = context ?: return
        val paired = Prefs.isPaired(ctx)
        val phone = Prefs.bindPhone(ctx)
        val waiting = !paired && phone.isNotBlank()
        renderBanner(phone, paired, pcOnline, checking)
        val version = ApiClient.localVersionCode(ctx)
        // Two lines: the PC line, then the overall line followed by "  ·  v" and the local version
        // code.
        binding.statusText.text = buildString {
            append(ConnectionStatusCopy.pcLine(paired, pcOnline, checking))
            append('\n')
            append(ConnectionStatusCopy.overallLine(paired, waiting, pcOnline, checking))
            append("  ·  v").append(version)
        }
    }

    /**
     * Handles the three outcomes of a connect: connected, waiting for the PC, or failed; status is
     * refreshed after each.
     */
    internal fun applyPhoneResult(
        app: Context,
        phone: String,
        res: ApiClient.ConnectResult,
    ) {
        val info = res.info
        if (res.ok && info != null) {
            // Success stops any polling and clears phoneDirty so the saved number can be shown in
            // the box.
            waitPcJob?.cancel()
            phoneDirty = false
            Prefs.setBindPhone(app, phone)
            // Stores the backend and frontend agent URLs returned by the connect.
            Prefs.save(app, info.backendUrl, info.frontendAgentUrl)
            applyPhoneBox(phone)
            Toast.makeText(app, "已连接", Toast.LENGTH_SHORT).show()
            (activity as? MainActivity)?.reloadAgentWebView()
            refreshOvernight()
            loadPlatforms()
        } else if (res.waiting) {
            phoneDirty = false
            Prefs.setBindPhone(app, phone)
            applyPhoneBox(phone)
            Toast.makeText(app, PhonePairCopy.waitingPc(phone), Toast.LENGTH_SHORT).show()
            startWaitPc(app, phone)
        } else {
            Toast.makeText(
                app,
                NetErrorCopy.userMessage(res.message, "连接失败"),
                Toast.LENGTH_LONG,
            ).show()
        }
        updateStatus()
    }

    /**
     * Tries up to 40 times, 3 s apart, so about 120 s in all, and calls the phone-only connect
     * overload. Results that are not ok are ignored and polling goes on; it ends silently after
     * the last try.
     */
    private fun startWaitPc(app: Context, phone: String) {
        waitPcJob?.cancel()
        waitPcJob = viewLifecycleOwner.lifecycleScope.launch {
            repeat(40) {
                delay(3000)
                if (_binding == null || !isAdded) return@launch
                val res = ApiClient.connectAndSaveByPhone(app, phone)
                if (res.ok && res.info != null) {
                    applyPhoneResult(app, phone, res)
                    return@launch
                }
            }
        }
    }

    /**
     * Jobs are cancelled and the watcher flag is reset before the binding is dropped, so a later
     * view starts with fresh watchers.
     */
    override fun onDestroyView() {
        waitPcJob?.cancel()
        statusJob?.cancel()
        draftWatchersBound = false
        _binding = null
        super.onDestroyView()
    }
}
