package com.melteno.pvops.agent

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

// What the screen tests share: the phone paired with the stand-in, and what they read off a page.

/** Runs the main looper until [done] holds or [seconds] pass (the app's coroutines run on their own threads). */
internal fun waitFor(what: String, seconds: Long = 10, done: () -> Boolean) {
    val end = System.nanoTime() + seconds * 1_000_000_000
    while (!done() && System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    assertTrue("waited for $what", done())
}

/** The texts on screen: views left out of the layout (GONE) show nothing. */
internal fun texts(v: View?): List<String> = when {
    v == null || v.visibility == View.GONE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

internal fun Activity.shows(s: String) = texts(window.decorView).any { it.contains(s) }

/** Starts the stand-in at the hub address and pairs the phone with its account and PC. */
internal fun pairWithStandIn(ctx: Context) {
    StandInServer.startAt(BuildConfig.HUB_URL, null)
    connectStandIn(ctx)
}

/** Pairs the phone through the app's own connect, with the stand-in account's phone and connect password. */
internal fun connectStandIn(ctx: Context) {
    val res = runBlocking { ApiClient.connectAndSaveByPhone(ctx, "13800138000", "pvops2024") }
    assertTrue(res.message, res.ok)
    runBlocking { FeatureCatalog.remember(ApiClient.accountFeatures(ctx)) }
}
