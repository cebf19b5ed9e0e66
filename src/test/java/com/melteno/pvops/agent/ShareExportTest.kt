/*
 * Checks two exports. PersonExcelExport's xlsx bytes are unzipped and the sheet XML is parsed to
 * read cells by reference. WeChatShare's share sheet is read from the Intent Robolectric records
 * and from the file it writes under the cache directory.
 */
package com.melteno.pvops.agent

import android.content.Intent
import android.net.Uri
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class ShareExportTest {

    @Test
    fun dossierXlsxIsAZipWithTheSheetCells() {
        // Two records with different keys: the columns follow first-seen key order across records,
        // with the header on row 1 and one row per record below it.
        val bytes = PersonExcelExport.toXlsxBytes(listOf(
            PersonExcelExport.Record(linkedMapOf("户名" to "张三", "地址" to "A&B <1号>")),
            PersonExcelExport.Record(linkedMapOf("户名" to "李四", "电话" to "13812345678")),
        ))
        // Collects every zip entry's bytes by name; readBytes reads the current entry up to its
        // end.
        val parts = HashMap<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            while (true) {
                val e = zip.nextEntry ?: break
                parts[e.name] = zip.readBytes()
            }
        }
        // Exactly the five parts of a minimal one-sheet workbook; there is no shared strings or
        // styles part.
        assertEquals(
            setOf("[Content_Types].xml", "_rels/.rels", "xl/workbook.xml", "xl/_rels/workbook.xml.rels", "xl/worksheets/sheet1.xml"),
            parts.keys,
        )
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(ByteArrayInputStream(parts.getValue("xl/worksheets/sheet1.xml")))
        val cells = doc.getElementsByTagName("c")
        // Maps each c element's r reference, such as A1 or B2, to its text content.
        val byRef = (0 until cells.length).associate { i ->
            val c = cells.item(i) as org.w3c.dom.Element
            c.getAttribute("r") to c.textContent
        }
        assertEquals("户名", byRef["A1"]); assertEquals("地址", byRef["B1"]); assertEquals("电话", byRef["C1"])
        // The value containing & and < parses back intact, so it was escaped when written; raw
        // markup there would break the parse.
        assertEquals("A&B <1号>", byRef["B2"])
        // The second record has no value for column B, yet B3 exists with empty text: a missing
        // cell would give null here.
        assertEquals("李四", byRef["A3"]); assertEquals("", byRef["B3"]); assertEquals("13812345678", byRef["C3"])
    }

    @Test
    fun shareSheetGetsAFileProviderUriToTheBytes() {
        val app = RuntimeEnvironment.getApplication()
        val data = "结果".toByteArray()
        // Returns the prompt text and starts a chooser through the application.
        assertEquals("请选择分享到的应用", WeChatShare.openShareSheet(app, "填写结果.txt", data))

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an ACTION_SEND intent, typed text/plain for a .txt name.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        // The authority must match the one UpdateInstallGate derives from the package name.
        assertEquals(UpdateInstallGate.fileProviderAuthority(app.packageName), uri.authority)
        // The read grant lets the receiving app open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The URI names the file written under cache/share (the provider's "share" root).
        assertEquals("/share/" + Uri.encode("填写结果.txt"), uri.encodedPath)
        // The bytes written under cacheDir/share must match the input exactly.
        assertArrayEquals(data, java.io.File(app.cacheDir, "share/填写结果.txt").readBytes())
    }
}
