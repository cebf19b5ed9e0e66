/*
 * Checks how ApiClient chooses a workspace base for a paired phone and how it reports problems. It
 * tries the LAN address first and then the public pipe, and whichever base answered last moves to
 * the front. Holds, dead links and failed jobs all come back as replies with ok false. Each test
 * writes a pairing into Prefs through pair, and ApiClient then reads it. StandInServer starts
 * before every test and stops after it, and the account hold it can leave in WorkshopHealth is
 * cleared too, so no test inherits another's server or hold.
 */
package com.melteno.pvops.agent

import android.content.Context
import com.sun.net.httpserver.HttpServer
import java.io.File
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

// ApiClient's workspace rules against the stand-in PC (stubs/StandInServer.java); only a job that ends in error,
// which the stand-in never makes, comes from a small server of the test's own.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * A getter rather than a stored value, so every use reads the application Robolectric made for
     * the current test.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Set by start, and overwritten by tests that restart the server with other data or at another
     * address.
     */
    private var port = 0

    /** A port that nothing listens on: the LAN base that does not answer. */
    private fun deadPort(): Int = ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }

    /** The stand-in's hub pipe to its PC; 2130706433 is 127.0.0.1 written as one number: a host PairRoutes counts as public. */
    private fun pipe(p: Int = port) = "http://2130706433:$p/w/15175"

    /**
     * Writes the same public address to both the connection URLs and the PairInfo, with /agent
     * appended for the agent URL; workspaceApiBases later builds its list from lanBackendUrl and
     * publicBackendUrl.
     */
    private fun pair(lan: String, public: String) {
        Prefs.saveConnectionUrls(ctx, public, "$public/agent", "standin-agent-token")
        Prefs.savePairing(
            ctx, "127.0.0.1",
            PairInfo("127.0.0.1", public, "$public/agent", "standin-agent-token", lanBackendUrl = lan, publicBackendUrl = public, pairPin = "4321"),
        )
    }

    @Before
    fun start() {
        // Port 0 lets the system pick a free port, which start returns; null passes no data file,
        // unlike the hold test, which passes its own.
        port = StandInServer.start(0, null)
    }

    @After
    fun stop() {
        StandInServer.stop()
        // The hold lives in process-wide WorkshopHealth state, so without this a hold set by one
        // test would still be in force in the next.
        WorkshopHealth.clearAccountHold()
    }

    @Test
    fun lanIsTriedFirstThenThePublicPipeWhichIsRemembered() {
        // deadPort closes its socket before returning, so nothing answers here and ApiClient has
        // to fall back to the pipe.
        val lan = "http://127.0.0.1:${deadPort()}"
        pair(lan, pipe())
        assertEquals(listOf(lan, pipe()), ApiClient.workspaceApiBases(ctx))
        val got = ApiClient.getWorkspaceJson(ctx, "/api/agent/workspace/account-features")
        assertEquals("13800138000", got.optString("phone"))
        assertEquals(pipe(), ApiClient.lastGoodWorkspaceBase)
        // The pipe answered last, so it now leads and the next call no longer waits on the dead
        // LAN address first.
        assertEquals(listOf(pipe(), lan), ApiClient.workspaceApiBases(ctx))
    }

    @Test
    fun connectByPhoneSavesThePcOnTheLanFirstAndItsPipeSecond() = runBlocking {
        // The server listens at BuildConfig.HUB_URL itself, because connectAndSaveByPhone reaches
        // the hub through that fixed address; the returned port replaces the one from start.
        port = StandInServer.startAt(BuildConfig.HUB_URL, null)
        val res = ApiClient.connectAndSaveByPhone(ctx, "13800138000", "pvops2024")
        assertTrue(res.message, res.ok)
        // The PC is saved with the hub URL as its LAN base and workshop.invalid as its pipe;
        // .invalid never resolves, so the read below can only succeed through the first base.
        assertEquals(listOf(BuildConfig.HUB_URL, "http://workshop.invalid:15175"), ApiClient.workspaceApiBases(ctx))
        assertEquals("13800138000", ApiClient.getWorkspaceJson(ctx, "/api/agent/workspace/account-features").optString("phone"))
    }

    @Test
    fun heldAccountAndDeadLinkComeBackAsOkFalse() {
        // The stand-in's account on hold, its reply giving no label or hint: the app's own default stands in.
        val held = File.createTempFile("standin-held", ".json").apply { deleteOnExit() }
        // JSONObject.quote escapes the default data path, so quotes or backslashes in it keep the
        // file valid JSON.
        held.writeText("""{"base":${JSONObject.quote(File(StandInServer.DEFAULT_DATA).absolutePath)},"account":{"hold":"usage_expired"}}""")
        port = StandInServer.start(0, held.path)
        // Only the LAN address answers, so the hold reply cannot come from a fallback.
        pair("http://127.0.0.1:$port", pipe(deadPort()))
        val reply = ApiClient.postWorkspaceJson(ctx, "/api/agent/workspace/login-mode", JSONObject())
        // optBoolean defaults to true here, so the assertion also fails when ok is missing, not
        // only when it is true.
        assertFalse(reply.optBoolean("ok", true))
        assertEquals("usage_expired", WorkshopHealth.accountHoldError)
        assertEquals("可用时长已结束", reply.optString("hint"))

        // Both bases are dead, yet the call still returns a JSON reply with ok false and a hint
        // instead of throwing.
        pair("http://127.0.0.1:${deadPort()}", pipe(deadPort()))
        val offline = ApiClient.postWorkspaceJson(ctx, "/api/agent/workspace/login-mode", JSONObject())
        assertFalse(offline.optBoolean("ok", true))
        assertTrue(offline.optString("hint").isNotBlank())
    }

    @Test
    fun waitWorkspaceJobPollsUntilDoneOrError() = runBlocking {
        pair("http://127.0.0.1:$port", pipe())
        val id = billUploadCreate(ctx, "ops").optString("job_id")
        val running = billUploadRun(ctx, "ops", id)
        // A status of running is what waitWorkspaceJob keys on to start polling.
        assertEquals("running", running.optString("status"))
        val done = ApiClient.waitWorkspaceJob(ctx, running)
        // The output name joins the platform, the job id and a fixed suffix; for example, id 7
        // gives ops-7-结果.txt.
        assertEquals("ops-$id-结果.txt", done.optJSONArray("outputs")?.optString(0))

        // Counts polls so the first reply says running and the second says error, which shows that
        // waitWorkspaceJob polls again instead of returning the first reply.
        val polls = AtomicInteger()
        val own = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        own.createContext("/api/agent/workspace/jobs/") { ex ->
            val body = (if (polls.incrementAndGet() < 2) """{"job_id":"bad","status":"running"}"""
            else """{"job_id":"bad","status":"error","error":"sheet_missing"}""").toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        own.start()
        try {
            // The pipe is dead, so every poll lands on this test's own server.
            pair("http://127.0.0.1:${own.address.port}", pipe(deadPort()))
            val failed = ApiClient.waitWorkspaceJob(ctx, JSONObject().put("job_id", "bad").put("status", "running"))
            assertFalse(failed.optBoolean("ok", true))
            assertEquals("sheet_missing", failed.optString("error"))
        } finally {
            // Done in finally so a failed assertion still stops the server; a delay of 0 closes it
            // at once.
            own.stop(0)
        }
        // A reply without a running job is handed back as it is.
        val plain = JSONObject().put("ok", true)
        assertEquals(plain, ApiClient.waitWorkspaceJob(ctx, plain))
    }
}
