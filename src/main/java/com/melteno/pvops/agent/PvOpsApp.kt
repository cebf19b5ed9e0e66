/*
 * Wraps the base context through FontScale, then runs the startup steps in a fixed order in
 * onCreate, and starts LinkKeepService only when a bound phone or a pairing is recorded.
 */
package com.melteno.pvops.agent

import android.app.Application
import android.content.Context
import android.util.Log

/** 全局初始化：主题、缓存、账号与登录态恢复；已绑定手机或已配对时启动链路保活服务。*/
class PvOpsApp : Application() {
    override fun attachBaseContext(base: Context) { super.attachBaseContext(FontScale.wrap(base)) }
    override fun onCreate() {
        PhoneTheme.apply(this)
        // PhoneTheme.apply is called before super.onCreate; every other startup step runs after
        // it.
        super.onCreate()
        PageCache.guard(this)
        // 把大文档存取挂到应用缓存目录。
        BigExtras.attach(cacheDir)
        // 恢复上次记住的账号。
        AccountVault.restore(this)
        // 挂上应用上下文以便 WorkshopAuth 持久化/恢复登录态。
        WorkshopAuth.attach(this)
        // 注册页面生命周期回调。
        registerActivityLifecycleCallbacks(PageBack.Lifecycle)
        ProcessRelay.ensure(this)
        KeepAliveWatchdog.arm(this)
        if (Prefs.bindPhone(this).isNotBlank() || Prefs.isPaired(this)) {
            try {
                // A start failure is only logged, so application startup still completes.
                LinkKeepService.start(this)
            } catch (e: Exception) {
                Log.w(TAG, "LinkKeepService start: ${e.message}")
            }
        }
    }

    companion object {
        private const val TAG = "PvOpsApp"
    }
}
