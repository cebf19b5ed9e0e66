package com.melteno.pvops.agent

import android.content.Context
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// PvOpsApp stays out of the build until its missing classes exist (build-excludes.txt).
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val port get() = server.address.port
    private val jobPolls = AtomicInteger()

    private fun reply(path: String, code: Int, body: String) = server.createContext(path) { ex ->
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** A port that nothing listens on: the LAN base that does not answer. */
    private fun deadPort(): Int = ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }

    /** 2130706433 is 127.0.0.1 written as one number: a host that PairRoutes counts as public. */
    private fun pair(lan: String, public: String) {
        Prefs.saveConnectionUrls(ctx, public, "$public/agent", "tok")
        Prefs.savePairing(
            ctx, "127.0.0.1", PairInfo("127.0.0.1", public, "$public/agent", "tok", lanBackendUrl = lan, publicBackendUrl = public),
        )
    }

    @Before
    fun start() {
        reply("/api/agent/workspace/login-mode", 200, """{"ok":true,"manual_only":true}""")
        reply("/api/agent/workspace/held", 403, """{"error":"usage_expired","hint":"","connection_label":""}""")
        server.createContext("/api/agent/workspace/jobs/") { ex ->
            val id = ex.requestURI.path.substringAfterLast('/')
            val body = when {
                jobPolls.incrementAndGet() < 2 -> """{"job_id":"$id","status":"running"}"""
                id == "good" -> """{"job_id":"good","status":"done","result":{"ok":true,"rows":3}}"""
                else -> """{"job_id":"$id","status":"error","error":"sheet_missing"}"""
            }.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stop() {
        server.stop(0)
        WorkshopHealth.clearAccountHold()
    }

    @Test
    fun lanIsTriedFirstThenThePublicPipeWhichIsRemembered() {
        val lan = "http://127.0.0.1:${deadPort()}"
        val public = "http://2130706433:$port"
        pair(lan, public)
        assertEquals(listOf(lan, public), ApiClient.workspaceApiBases(ctx))
        val got = ApiClient.getWorkspaceJson(ctx, "/api/agent/workspace/login-mode")
        assertTrue(got.optBoolean("manual_only"))
        assertEquals(public, ApiClient.lastGoodWorkspaceBase)
        assertEquals(listOf(public, lan), ApiClient.workspaceApiBases(ctx))
    }

    @Test
    fun heldAccountAndDeadLinkComeBackAsOkFalse() {
        pair("http://127.0.0.1:$port", "http://2130706433:${deadPort()}")
        val held = ApiClient.postWorkspaceJson(ctx, "/api/agent/workspace/held", JSONObject())
        assertFalse(held.optBoolean("ok", true))
        assertEquals("usage_expired", WorkshopHealth.accountHoldError)
        assertEquals("可用时长已结束", held.optString("hint"))

        pair("http://127.0.0.1:${deadPort()}", "http://2130706433:${deadPort()}")
        val offline = ApiClient.postWorkspaceJson(ctx, "/api/agent/workspace/login-mode", JSONObject())
        assertFalse(offline.optBoolean("ok", true))
        assertTrue(offline.optString("hint").isNotBlank())
    }

    @Test
    fun waitWorkspaceJobPollsUntilDoneOrError() = runBlocking {
        pair("http://127.0.0.1:$port", "http://2130706433:$port")
        val done = ApiClient.waitWorkspaceJob(ctx, JSONObject().put("job_id", "good").put("status", "queued"))
        assertEquals(3, done.optInt("rows"))
        jobPolls.set(0)
        val failed = ApiClient.waitWorkspaceJob(ctx, JSONObject().put("job_id", "bad").put("status", "running"))
        assertFalse(failed.optBoolean("ok", true))
        assertEquals("sheet_missing", failed.optString("error"))
        // A reply without a running job is handed back as it is.
        val plain = JSONObject().put("ok", true)
        assertEquals(plain, ApiClient.waitWorkspaceJob(ctx, plain))
    }
}
