package com.melteno.pvops.agent

import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 个人资料：改昵称和头像，存在配对中心（hub）上，「我的」顶卡读的就是这一份。 */
class ProfileEditActivity : ScaledActivity() {

    private lateinit var avatarView: ImageView
    private lateinit var nickField: android.widget.EditText
    private lateinit var saveBtn: TextView
    /** The avatar picked here, as a data URL; null keeps the one on the hub. */
    private var newAvatar: String? = null
    private var saving = false

    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        lifecycleScope.launch {
            val url = withContext(Dispatchers.IO) { runCatching { ProfileAvatar.dataUrl(applicationContext, uri) }.getOrDefault("") }
            if (url.isBlank()) {
                Toast.makeText(this@ProfileEditActivity, "这张图片打不开，换一张试试", Toast.LENGTH_SHORT).show()
                return@launch
            }
            newAvatar = url
            showAvatar(url)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        val ctx = this
        val chrome = ChromeFresh.bar(this, "个人资料")
        val size = SoftUi.dp(ctx, 88)
        avatarView = ImageView(ctx).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            clipToOutline = true
            background = androidx.core.content.ContextCompat.getDrawable(ctx, R.drawable.bg_avatar_circle)
            contentDescription = "头像"
            setOnClickListener { pickImage.launch("image/*") }
        }
        nickField = SoftUi.insetField(ctx, "昵称（最多 12 个字）").apply {
            filters = arrayOf(InputFilter.LengthFilter(12))
            setSingleLine(true)
        }
        saveBtn = SoftUi.actionBtn(ctx, "保存", true, true) { save() }
        val body = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(SoftUi.dp(ctx, 16), SoftUi.dp(ctx, 24), SoftUi.dp(ctx, 16), SoftUi.dp(ctx, 16))
            addView(avatarView, LinearLayout.LayoutParams(size, size))
            addView(SoftUi.smallBtn(ctx, "换头像") { pickImage.launch("image/*") }.apply {
                (layoutParams as LinearLayout.LayoutParams).topMargin = SoftUi.dp(ctx, 8)
            })
            addView(TextView(ctx).apply {
                text = PhonePairCopy.mask(Prefs.bindPhone(ctx)).ifBlank { getString(R.string.tab_me) }
                textSize = 13f
                setTextColor(SoftUi.color(ctx, R.color.pv_muted))
                setPadding(0, 0, 0, SoftUi.dp(ctx, 12))
            })
            addView(SoftUi.sectionLabel(ctx, "昵称"))
            addView(nickField)
            addView(saveBtn)
        }
        setContentView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            SoftUi.applyPage(this)
            addView(chrome.root)
            addView(android.widget.ScrollView(ctx).apply { addView(body) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        showAvatar("")
        load()
    }

    private fun load() {
        lifecycleScope.launch {
            val profile = withContext(Dispatchers.IO) { fetchHubProfile(applicationContext) }
            // A nickname typed while the hub answered is kept.
            if (nickField.text.isNullOrBlank()) nickField.setText(profile.nick)
            if (newAvatar == null) showAvatar(profile.avatar)
        }
    }

    private fun showAvatar(dataUrl: String) {
        val bmp = ProfileAvatar.bitmap(dataUrl)
        if (bmp != null) avatarView.setImageBitmap(bmp) else avatarView.setImageResource(R.drawable.ic_line_user)
    }

    private fun save() {
        if (saving) return
        val nick = nickField.text?.toString()?.trim().orEmpty()
        if (nick.isEmpty()) {
            Toast.makeText(this, "请先填写昵称", Toast.LENGTH_SHORT).show()
            return
        }
        saving = true
        saveBtn.text = "正在保存…"
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) { saveHubProfileRequest(applicationContext, nick, newAvatar) }
            saving = false
            saveBtn.text = "保存"
            Toast.makeText(this@ProfileEditActivity, if (ok) "已保存" else "保存失败，请确认已登录并连上网络", Toast.LENGTH_SHORT).show()
            if (ok) finish()
        }
    }
}
