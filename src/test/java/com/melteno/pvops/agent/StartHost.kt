package com.melteno.pvops.agent

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The start command's host (README, "Start command"): `mvn -B test -Pstart -Dhub.url=http://127.0.0.1:18700`.
 * It starts the stand-in, lets Robolectric bring up the app as Android would (PvOpsApp, then the activity of the
 * MAIN/LAUNCHER intent), opens the screen asked for, runs the main looper and the network until the screen settles,
 * prints its visible text and, where Robolectric's native graphics loads (linux x86_64), writes a PNG of it.
 * Its name matches none of surefire's test patterns: the normal run leaves it out.
 */
@RunWith(StartHost.Runner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class StartHost {
    class Runner(k: Class<*>) : RobolectricTestRunner(k) {
        companion object {
            init { if (NATIVE) System.setProperty("robolectric.graphicsMode", "NATIVE") }
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    private fun setting(name: String) = System.getProperty("start.$name").orEmpty().trim()

    @Test
    fun start() {
        StandInServer.startAt(BuildConfig.HUB_URL, setting("data").ifBlank { null })
        try {
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            var shown = connect(settle(follow(build(launch))))
            val feature = setting("open")
            val activity = setting("activity")
            if (feature.isNotBlank()) NativeFeatureRouter.open(shown, feature)
            if (activity.isNotBlank()) shown.startActivity(extras(Intent().setClassName(app, activity.let { if ('.' in it) it else "${app.packageName}.$it" })))
            if (feature.isNotBlank() || activity.isNotBlank()) shown = settle(follow(shown))
            report(shown)
        } finally {
            StandInServer.stop()
        }
    }

    /**
     * start.pair = phone:password is typed into the connect screen the launcher opens, and 连接 pressed, as a user does;
     * "none" leaves the connect screen of a fresh install.
     */
    private fun connect(shown: Activity): Activity {
        val p = setting("pair").split(':')
        if (shown !is ConnectActivity || p.size < 2) return shown
        shown.findViewById<EditText>(R.id.editPhone).setText(p[0])
        shown.findViewById<EditText>(R.id.editPassword).setText(p[1])
        shown.findViewById<View>(R.id.btnConnect).performClick()
        return settle(shown)
    }

    /** start.extras = key=value;key=value ("true"/"false" as booleans). */
    private fun extras(i: Intent): Intent {
        for (kv in setting("extras").split(';').filter { '=' in it }) {
            val (k, v) = kv.split('=', limit = 2)
            if (v == "true" || v == "false") i.putExtra(k, v.toBoolean()) else i.putExtra(k, v)
        }
        return i
    }

    private fun build(i: Intent): Activity =
        Robolectric.buildActivity(Class.forName(i.component!!.className).asSubclass(Activity::class.java), i).setup().get()

    /** The activity the shown one started, if it started one of the app's own. */
    private fun follow(from: Activity): Activity {
        val next = shadowOf(app).nextStartedActivity ?: return from
        if (next.component?.packageName != app.packageName) return from.also { println("(started outside the app: $next)") }
        return build(next)
    }

    /**
     * Runs the main looper and the network until the text on screen stays the same for 2 s (start.wait s at most).
     * The looper's clock moves with the wall clock, as a phone's does, so delayed posts (polls, countdowns) run.
     */
    private fun settle(first: Activity): Activity {
        var shown = first
        val end = System.nanoTime() + (setting("wait").toLongOrNull() ?: 30) * 1_000_000_000
        var last = emptyList<String>()
        var since = System.nanoTime()
        var clock = since
        while (System.nanoTime() < end) {
            val tick = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(tick - clock))
            clock = tick
            shown = follow(shown)
            val now = texts(shown.window.decorView)
            if (now != last) { last = now; since = System.nanoTime() }
            if (System.nanoTime() - since > 2_000_000_000) break
            Thread.sleep(20)
        }
        return shown
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown || !v.getGlobalVisibleRect(Rect()) -> emptyList()
        // An empty field shows its hint; a password field its dots.
        v is TextView -> listOf((v.transformationMethod?.getTransformation(v.text, v) ?: v.text).ifEmpty { v.hint ?: "" }.toString().trim())
            .filter { it.isNotEmpty() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun ownerOf(c: Context?): Activity? = c as? Activity ?: ownerOf((c as? ContextWrapper)?.baseContext)

    private fun report(shown: Activity) {
        println("\n=== ${shown.javaClass.simpleName} (hub ${BuildConfig.HUB_URL}) ===")
        texts(shown.window.decorView).forEach { println(it) }
        // A dialog of the shown screen, not one left behind on the screen it came from.
        val dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && ownerOf(it.context) === shown }?.window?.decorView
        if (dialog != null) {
            println("--- dialog ---")
            texts(dialog).forEach { println(it) }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("--- toast: $it") }
        val png = File(setting("png").ifBlank { "target/start-screen.png" })
        if (!NATIVE) {
            println("=== no PNG: Robolectric's native graphics loads on linux x86_64 only (here ${System.getProperty("os.name")} ${System.getProperty("os.arch")}); text only ===")
            return
        }
        val root = shown.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        root.draw(canvas)
        if (dialog != null) {
            // The dialog's own window, dimmed behind and centred, as the phone shows it.
            dialog.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
            dialog.layout(0, 0, dialog.measuredWidth, dialog.measuredHeight)
            canvas.drawColor(0x99000000.toInt())
            canvas.translate(60f, (1920 - dialog.measuredHeight) / 2f)
            canvas.clipRect(0, 0, dialog.measuredWidth, dialog.measuredHeight)
            dialog.draw(canvas)
        }
        png.absoluteFile.parentFile.mkdirs()
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== PNG: ${png.absolutePath} ===")
    }

    companion object {
        /** nativeruntime-dist-compat 1.0.19 holds native graphics for linux x86_64 only. */
        val NATIVE = System.getProperty("os.name").lowercase().startsWith("linux") &&
            System.getProperty("os.arch") in setOf("amd64", "x86_64")
    }
}
