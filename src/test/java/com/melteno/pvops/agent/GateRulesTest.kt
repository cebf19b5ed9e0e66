/*
 * Unit checks of three pure rule objects: VersionGate's prompt and force rules, FirstBindPolicy's
 * bind gate, and BillUploadCopy's reading of platforms and spreadsheet names. VersionGate keeps
 * its message between calls, so the order of the note calls is part of the test.
 */
package com.melteno.pvops.agent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// PvOpsApp stays out of the build until ApiClient and its other missing classes land.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class GateRulesTest {
    /**
     * A reply from the backend in which only the phone's minimum version and the PC's version
     * vary.
     */
    private fun health(minPhone: Int, pc: Int) =
        WorkshopHealth.Inspect(program = true, workshopOpen = true, phoneOk = true, minPhoneVersion = minPhone, pcVersion = pc)

    @Test
    fun versionGateFlagsAnOldPhoneAndForcesOnlyWithANewEnoughPc() {
        // Local code 664 is below the minimum of 700, so the message names 700.
        VersionGate.note(health(minPhone = 700, pc = 120), localCode = 664)
        assertTrue(VersionGate.message.contains("700"))
        // A reply that is not from the backend tells nothing: the prompt stays.
        VersionGate.note(WorkshopHealth.Inspect(false, false, false), 664)
        assertTrue(VersionGate.message.isNotBlank())
        // With a minimum of 600, the local 664 passes and the message is cleared.
        VersionGate.note(health(minPhone = 600, pc = 120), 664)
        assertEquals("", VersionGate.message)

        // The first flag is required; with it set, PC versions 0 and 120 allow forcing while 121
        // does not.
        assertFalse(VersionGate.allowForce(false, 0))
        assertTrue(VersionGate.allowForce(true, 0))
        assertTrue(VersionGate.allowForce(true, 120))
        assertFalse(VersionGate.allowForce(true, 121))
    }

    @Test
    fun firstBindPolicyAnswers() {
        // Empty and short numbers must bind first, while an 11-digit number does not.
        assertTrue(FirstBindPolicy.mustBindFirst(""))
        assertTrue(FirstBindPolicy.mustBindFirst("12345"))
        assertFalse(FirstBindPolicy.mustBindFirst("13812345678"))

        // Shown unless the guide is done and a phone is bound.
        assertTrue(FirstBindPolicy.shouldShow(done = false, hasPhone = true))
        assertTrue(FirstBindPolicy.shouldShow(done = true, hasPhone = false))
        assertFalse(FirstBindPolicy.shouldShow(done = true, hasPhone = true))

        // Once normalized, the spaced number with its country code is accepted; empty input is
        // refused, and so is the ten-digit number without the first flag.
        assertTrue(FirstBindPolicy.canConfirm(true, PhoneBindLogic.normalize("+86 138 1234 5678")))
        assertFalse(FirstBindPolicy.canConfirm(true, PhoneBindLogic.normalize("")))
        assertFalse(FirstBindPolicy.canConfirm(false, PhoneBindLogic.normalize("2381234567")))
    }

    @Test
    fun billUploadReadsPlatformFromPathAndTakesOnlyXlsx() {
        assertEquals("om", BillUploadCopy.platformOf("/automation/om-bill"))
        // Case and a query string do not matter, and hyphen or underscore before bill both work.
        assertEquals("hyyw", BillUploadCopy.platformOf("/Automation/HYYW_bill?x=1"))
        assertEquals("auto", BillUploadCopy.platformOf("/automation/bill-upload"))
        // A path with no known bill marker gives null.
        assertNull(BillUploadCopy.platformOf("/automation/bill-make"))

        // Only .xlsx passes, in any case; .xls is refused too.
        assertTrue(BillUploadCopy.isSpreadsheetName("对账单.XLSX"))
        assertFalse(BillUploadCopy.isSpreadsheetName("old.xls"))
        assertFalse(BillUploadCopy.isSpreadsheetName("scan.pdf"))
    }
}
