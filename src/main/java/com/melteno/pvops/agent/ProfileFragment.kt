/*
 * Shows the "me" tab: a hero card with nickname, phone-tail subtitle and avatar above a list of
 * tiles built by MeMenu. onViewCreated sets up the binding, adapter and click handlers, then calls
 * submitTiles and refreshConn. onResume calls both again, so night mode, font-size label and badge
 * count stay current. refreshConn fills the hero from the locally bound phone, then, in a
 * coroutine tied to the view, pings the backend, loads the hub profile and redraws the hero and
 * tiles. _binding is non-null only between onViewCreated and onDestroyView, and the async paths
 * check it before touching views.
 */
package com.melteno.pvops.agent

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.melteno.pvops.agent.databinding.FragmentProfileBinding
import kotlinx.coroutines.launch

/** 我的 Tab（大卡片框 + 悬浮卡片列表） */
class ProfileFragment : Fragment(R.layout.fragment_profile) {

    private var _binding: FragmentProfileBinding? = null
    /**
     * Throws if read while _binding is null, so code that may run after the view is gone reads
     * _binding directly.
     */
    private val binding get() = _binding!!

    private lateinit var adapter: FloatingTileAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentProfileBinding.bind(view)
        SoftUi.applyPage(binding.profileRefresh)
        // Every tile tap goes to onClick; the adapter must exist before submitTiles runs.
        adapter = FloatingTileAdapter(true) { onClick(it) }
        binding.profileGrid.layoutManager = LinearLayoutManager(requireContext())
        binding.profileGrid.adapter = adapter
        // The four hero views share one action, so a tap anywhere on the card opens
        // ProfileEditActivity.
        val openAccount = { startActivity(Intent(requireContext(), ProfileEditActivity::class.java)) }
        binding.profileHero.setOnClickListener { openAccount() }
        binding.profileHeroName.setOnClickListener { openAccount() }
        binding.profileHeroAvatar.setOnClickListener { openAccount() }
        binding.profileHeroIcon.setOnClickListener { openAccount() }
        submitTiles()
        // Pull-to-refresh reruns the same refresh; its spinner is stopped in refreshConn's finally
        // block.
        PullRefresh.attach(binding.profileRefresh) { refreshConn() }
        refreshConn()
    }

    override fun onResume() {
        super.onResume()
        submitTiles()
        refreshConn()
    }

    private fun submitTiles() {
        adapter.submit(
            MeMenu.tiles(
                PhoneTheme.isNight(requireContext()),
                FontScale.label(requireContext()),
                updateBadgeCount(),
            ),
        )
    }

    /** 「我的」角标数：剔除过期的更新通知后，连同待更新状态一起计数。 */
    private fun updateBadgeCount(): Int {
        // A detached fragment gets a count of 0.
        val ctx = context ?: return 0
        val local = ApiClient.localVersionCode(ctx)
        val inbox = NotificationInbox.list(ctx).filter {
            !NoticeCenterLogic.staleUpdate(it, local)
        }
        // lastAvailable is null before any poll; then version 0 and "not available" are passed on.
        val lastAvailable = AppUpdatePoller.lastAvailable
        val update = TabNotice.updatePending(
            local,
            lastAvailable?.versionCode ?: 0,
            lastAvailable?.updateAvailable == true,
        )
        return TabNotice.counts(inbox, update).me
    }

    private fun refreshConn() {
        // A refresh arriving after the view is torn down does nothing.
        if (_binding == null || !isAdded || view == null) return
        val app = context?.applicationContext ?: return
        val account = Prefs.bindPhone(app)
        val phoneTail = PhoneBindLogic.tail(account)
        val fallbackNick = PhonePairCopy.mask(account)
        // The subtitle is empty when no tail is found, e.g. no bound phone.
        val sub = if (phoneTail.isNotBlank()) "尾号 $phoneTail" else ""
        // 先用本地已绑定账号填充，后端资料返回后再覆盖
        if (binding.profileHeroName.text.isNullOrBlank() ||
            binding.profileHeroName.text == getString(R.string.tab_me)
        ) {
            binding.profileHeroName.text = fallbackNick.ifBlank { getString(R.string.tab_me) }
        }
        binding.profileHeroSub.text = sub
        // This scope is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val unified = ApiClient.ping(app)
                // Checked again because the view may be gone once ping returns.
                if (_binding == null || !isAdded) return@launch
                ConnectionMonitor.noteLiveProbe(app, unified.ok, unified.message)
                if (unified.ok) {
                    // Account features are fetched and remembered only after a successful ping.
                    FeatureCatalog.remember(ApiClient.accountFeatures(app))
                }

                // There is no catch here: an exception from these calls ends the block, but
                // finally still stops the spinner.
                val hubProfile = ApiClient.fetchHubProfile(app)
                // A blank nick falls back to the masked phone, then to the tab title.
                binding.profileHeroName.text = hubProfile.nick.ifBlank {
                    fallbackNick.ifBlank { getString(R.string.tab_me) }
                }
                binding.profileHeroSub.text = sub
                showAvatar(hubProfile.avatar)
                // Resubmitting the tiles lets the badge pick up the latest poller state.
                submitTiles()
            } finally {
                // Uses _binding because the view may already be destroyed when this runs.
                _binding?.let { PullRefresh.stop(it.profileRefresh) }
            }
        }
    }

    private fun onClick(t: FloatingTile) {
        // "account" and "conn" share the settings branch; unmatched ids go to PhoneTools, with the
        // host only if it is a MainActivity.
        when (t.id) {
            "account", "conn",
            "settings" -> startActivity(Intent(requireContext(), SettingsHostActivity::class.java))
            "org" -> NativeFeatureRouter.open(requireContext(), "/me/org", "本单位资料", "")
            "defaults" -> NativeFeatureRouter.open(requireContext(), "/settings?sub=defaults", "扣款函默认值", "")
            "sources" -> NativeFeatureRouter.open(requireContext(), "/me/sources", "数据源管理", "")
            "storage" -> NativeFeatureRouter.open(requireContext(), "/settings?sub=storage", "存储空间", "")
            "theme" -> PhoneTheme.setNight(requireContext(), !PhoneTheme.isNight(requireContext()))
            "font_scale" -> showFontScaleDialog()
            "login" -> startActivity(Intent(requireContext(), StatusMonitorActivity::class.java))
            "login_remind" -> startActivity(Intent(requireContext(), LoginRemindActivity::class.java))
            "switch_account" ->
                ConnectActivity.openToSwitch(requireContext())
            "login_password" -> startActivity(Intent(requireContext(), LoginPasswordActivity::class.java))
            "check_update" -> startActivity(Intent(requireContext(), CheckUpdateActivity::class.java))
            "logout" ->
                AccountExit.confirm(requireContext()) { ConnectActivity.openAfterSignOut(requireContext()) }
            else -> PhoneTools.open(requireContext(), t, activity as? MainActivity)
        }
    }

    private fun showFontScaleDialog() {
        val ctx = requireContext()
        // The dialog preselects the index of the current choice.
        val items = FontScale.labels
        SoftUi.showChoices(AlertDialog.Builder(ctx)
            .setTitle("字体大小")
            .setSingleChoiceItems(items, FontScale.index(ctx)) { dialog, which ->
                FontScale.choose(ctx, which)
                dialog.dismiss()
                // The activity is recreated after the choice is saved, so its views are rebuilt.
                requireActivity().recreate()
            }
            .setNegativeButton("取消", null)
            .create())
    }

    private fun showAvatar(dataUrl: String?) {
        val b = _binding ?: return
        // Returns without change if either view is missing from the binding.
        val img = b.profileHeroAvatar ?: return
        val icon = b.profileHeroIcon ?: return
        // A null URL becomes an empty string; a null bitmap makes the placeholder icon show
        // instead.
        val bmp = ProfileAvatar.bitmap(dataUrl.orEmpty())
        if (bmp == null) {
            img.setImageDrawable(null)
            img.visibility = View.GONE
            icon.visibility = View.VISIBLE
        } else {
            img.setImageBitmap(bmp)
            img.visibility = View.VISIBLE
            // INVISIBLE keeps the icon's layout space while the avatar covers it.
            icon.visibility = View.INVISIBLE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding is released with the view; the null checks above rely on this.
        _binding = null
    }
}
