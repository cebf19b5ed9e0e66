package com.melteno.pvops.agent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// PvOpsApp stays out of the build until ApiClient and its other missing classes land.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class AutoPdfTest {
    @Test
    fun tabRulesPickTheTabAndWhatItOffers() {
        assertEquals(AutoPdfCopy.TAB_SMART, AutoPdfCopy.tabFromPath("/automation/pdf/smart/household/7"))
        assertEquals(AutoPdfCopy.TAB_ZIP, AutoPdfCopy.tabFromPath("/Automation/PDF/Zip"))
        // The first marker in the rule order wins, not the first one in the path.
        assertEquals(AutoPdfCopy.TAB_PHOTOS, AutoPdfCopy.tabFromPath("/pdf/history/pdf/photos"))
        assertEquals(AutoPdfCopy.TAB_PREFS, AutoPdfCopy.tabFromPath("/automation/pdf/prefs?dir=1"))
        assertEquals(AutoPdfCopy.TAB_HUB, AutoPdfCopy.tabFromPath(null))
        assertEquals(AutoPdfCopy.TAB_HUB, AutoPdfCopy.tabFromPath("/automation/pdf"))

        assertTrue(AutoPdfCopy.isPdfPath("/tools/batch_pdf"))
        assertTrue(AutoPdfCopy.isPdfPath("/automation/other/pdf"))
        assertFalse(AutoPdfCopy.isPdfPath("/reports/pdf"))
        assertFalse(AutoPdfCopy.isPdfPath(null))

        val photo = listOf("one", "photos", "zip", "hub", "history", "prefs", "smart").filter(AutoPdfCopy::offersPhotoPick)
        val file = listOf("one", "photos", "zip", "hub", "history", "prefs", "smart").filter(AutoPdfCopy::offersFilePick)
        assertEquals(listOf("one", "photos", "zip", "hub"), photo)
        assertEquals(listOf("one", "zip", "hub"), file)

        assertEquals(AutoPdfCopy.TITLE, AutoPdfCopy.titleFor("one"))
        assertEquals("历史成稿", AutoPdfCopy.titleFor(AutoPdfCopy.TAB_HISTORY))
        assertEquals("户主_日期", AutoPdfCopy.templateLabel("{nope}"))
        assertEquals("材料名_日期", AutoPdfCopy.templateLabel("{folder}_{date}.pdf"))
    }
}
