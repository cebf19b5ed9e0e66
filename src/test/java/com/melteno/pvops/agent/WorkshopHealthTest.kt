package com.melteno.pvops.agent

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// PvOpsApp stays out of the build until KeepAliveWatchdog and ApiClient exist (build-excludes.txt).
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class WorkshopHealthTest {
    @After
    fun reset() {
        WorkshopHealth.passwordChanged = false
        WorkshopHealth.clearAccountHold()
    }

    @Test
    fun healthBodyDecidesTheLinkVerdict() {
        assertEquals(WorkshopHealth.Verdict(true, WorkshopHealth.CONNECTED),
            WorkshopHealth.fromBody("""{"link_state":"online","phone_ok":true}""", true))
        assertEquals(WorkshopHealth.CONNECTING, WorkshopHealth.fromBody("""{"link_state":"connecting"}""", true).message)
        assertEquals(WorkshopHealth.UNREACHABLE, WorkshopHealth.fromBody("<html>", true).message)
        assertFalse(WorkshopHealth.fromBody("{}", false).ok)
    }

    @Test
    fun reloginMarksPasswordChanged() {
        val v = WorkshopHealth.fromBody("""{"link_state":"online","phone_ok":true,"relogin":true}""", true)
        assertEquals(WorkshopHealth.PASSWORD_CHANGED, v.message)
        assertTrue(WorkshopHealth.passwordChanged)
    }

    @Test
    fun holdLabelFallsBackToTheCodeDefault() {
        assertTrue(WorkshopHealth.isAccountHoldError(" usage_expired "))
        WorkshopHealth.setAccountHold("usage_expired", "", "")
        assertEquals("可用时长已结束", WorkshopHealth.accountHoldLabel)
        assertEquals("可用时长已结束", WorkshopHealth.accountHoldHint)
    }
}
