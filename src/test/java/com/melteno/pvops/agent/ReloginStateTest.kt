package com.melteno.pvops.agent

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Prefs (and so its relogin-remind settings) stays out of the build until LinkKeepService
// compiles, which needs ApiClient; its read-back test belongs here once it does.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class ReloginStateTest {
    @After
    fun reset() {
        WorkshopHealth.passwordChanged = false
    }

    @Test
    fun passwordChangedHoldsTheReloginUntilConnectClearsIt() {
        val online = """{"link_state":"online","phone_ok":true}"""
        WorkshopHealth.fromBody("""{"link_state":"online","phone_ok":true,"relogin":true}""", true)
        // A later healthy reply does not clear it: the link still shows offline and asks to log in.
        assertEquals(WorkshopHealth.CONNECTED, WorkshopHealth.fromBody(online, true).message)
        assertTrue(ConnectionTruth.showOffline(0, false, WorkshopHealth.passwordChanged))
        assertTrue(ConnectionTruth.mustRelogin("", WorkshopHealth.passwordChanged))
        // ConnectActivity clears it after a successful connect.
        WorkshopHealth.passwordChanged = false
        assertFalse(ConnectionTruth.showOffline(0, false, WorkshopHealth.passwordChanged))
        assertFalse(ConnectionTruth.mustRelogin("", WorkshopHealth.passwordChanged))
    }
}
