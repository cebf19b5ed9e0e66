/*
 * Lets the user pick several images and turns them into one PDF saved in the app's documents
 * folder. The result shows in a status line. The picker callback calls buildPdf on the main
 * thread. It sends the saved path, or the exception message, to the status text and a toast. A
 * second button instead asks the computer-side toolbox to open the same tool through ApiClient, on
 * a background thread.
 */
package com.melteno.pvops.agent

import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File
import java.io.FileOutputStream

class ImageToPdfActivity : ScaledActivity() {

    /**
     * Assigned in onCreate before the picker button is added, so the result callback can always
     * write to it.
     */
    private lateinit var status: TextView

    /**
     * Registered as a field initializer so it exists before the activity starts; a null or empty
     * list means the user picked nothing.
     */
    private val pickImages = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNullOrEmpty()) { status.text = "未选择图片"; return@registerForActivityResult }
        // Any decode or write exception lands in onFailure instead of crashing the activity.
        runCatching { buildPdf(uris) }
            .onSuccess { file ->
                status.text = "已生成：${file.absolutePath}"
                Toast.makeText(this,"PDF 已保存", Toast.LENGTH_LONG).show()
            }
            .onFailure { e ->
                status.text = "失败：${e.message}"
                Toast.makeText(this,"生成失败", Toast.LENGTH_SHORT).show()
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = this
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            setBackgroundColor(SoftUi.color(ctx, R.color.pv_bg))
        }
        root.addView(TextView(ctx).apply {
            text = getString(R.string.tool_img_pdf); textSize = 22f
            setTextColor(SoftUi.color(ctx, R.color.pv_text))
            setTypeface(typeface, Typeface.BOLD)
        })
        status = TextView(ctx).apply {
            text = ""
            textSize = 13f
            setTextColor(SoftUi.color(ctx, R.color.pv_muted))
            setPadding(0, 0, 0, 16)
        }
        root.addView(status)
        root.addView(SoftUi.uploadPlus(ctx, "选择图片") { pickImages.launch("image/*") })

        root.addView(Button(ctx).apply {
            text = "改在电脑工具箱打开"
            setOnClickListener {
                // The blocking request runs on its own thread so the click handler returns at
                // once; the toast appears without waiting for the result.
                Thread { ApiClient.runOfficeToolBlocking(this@ImageToPdfActivity, "img_pdf", true) }.start()
                Toast.makeText(this@ImageToPdfActivity, "已请求电脑启动工具箱", Toast.LENGTH_SHORT).show()
            }
        })

        setContentView(root)
        title = getString(R.string.tool_img_pdf)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    // One page per decodable image, sized to the (downscaled) bitmap; undecodable images are skipped.
    private fun buildPdf(uris: List<Uri>): File {
        val doc = PdfDocument()
        try {
            uris.forEachIndexed { i, uri ->
                val bmp = BitmapLimits.decodeUri({ contentResolver.openInputStream(uri) }, 1600)
                    ?: return@forEachIndexed
                val page = doc.startPage(PdfDocument.PageInfo.Builder(bmp.width, bmp.height, i + 1).create())
                page.canvas.drawBitmap(bmp, 0f, 0f, null)
                doc.finishPage(page)
                // Recycled only after finishPage, once the bitmap has been drawn into the page.
                bmp.recycle()
            }
            // Falls back to internal storage when getExternalFilesDir returns null.
            val dir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: filesDir
            // The millisecond timestamp keeps repeated exports from overwriting each other.
            val out = File(dir, "melteno-images-${System.currentTimeMillis()}.pdf")
            FileOutputStream(out).use { doc.writeTo(it) }
            return out
        } finally {
            doc.close()
        }
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }
}
