/*
 * Robolectric tests that drive the scan screen and the attachment upload screen through their
 * views. ScanTest grants or denies the camera and feeds drawn bitmaps to RemoteView.scanFrame as
 * camera frames. AttachmentTest points the upload endpoint and the API base URL at a local
 * StubServer. It picks files as FileProvider Uris, which go back to the screen as activity
 * results. Uploads run on background threads, so it polls while draining the main looper. The
 * global settings are set again in each open, because they outlive a single test.
 */
package com.rs.dhb

import android.Manifest.permission.CAMERA
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper.getMainLooper
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.rs.dhb.base.app.AppSession
import com.rs.dhb.config.C
import com.rs.dhb.config.FileDirs
import com.rs.dhb.goods.activity.HwScanQRCodeActivity
import com.rs.dhb.oss.OSSUploadHelper
import com.rs.dhb.provider.UriUtils
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import rs.dhb.manager.adapter.MOrderAddAttachmentAdapter
import rs.dhb.manager.home.activity.MHomeActivity
import rs.dhb.manager.order.activity.MOrderUploadAttachmentActivity
import stub.StubServer

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    /**
     * The grant must come before setup, so that the check in requestPermission finds the camera
     * held and answers at once.
     */
    private fun open(grant: Boolean): HwScanQRCodeActivity {
        if (grant) shadowOf(getApplication()).grantPermissions(CAMERA)
        return buildActivity(HwScanQRCodeActivity::class.java).setup().get()
    }

    /**
     * Draws the text as a 99×99 QR code, one pixel per module, with the two colours chosen by
     * code[x, y].
     */
    private fun frame(text: String) = Bitmap.createBitmap(99, 99, Bitmap.Config.RGB_565).apply {
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 99, 99)
        for (x in 0 until 99) for (y in 0 until 99) setPixel(x, y, if (code[x, y]) -16777216 else -1)
    }

    @Test
    fun deniedLeavesNoScannerAndNoTorch() {
        val a = open(false)
        assertEquals(CAMERA, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        a.onRequestPermissionsResult(1, arrayOf(CAMERA), intArrayOf(-1))
        a.scan_light.performClick()
        assertFalse(a.rim.childCount > 0 || a.scan_light.isSelected)
    }

    @Test
    fun qrCodeGivesResultOncePerRestart() {
        ShadowChoreographer.setPaused(true)
        val a = open(true)
        assertTrue(a.rim.childCount == 1 && a.scanArea.animator.isStarted)
        // A blank frame decodes to nothing, so the screen stays open.
        a.remoteView!!.scanFrame(Bitmap.createBitmap(99, 99, Bitmap.Config.RGB_565))
        assertFalse(a.isFinishing)
        a.remoteView!!.scanFrame(frame("hello-123"))
        // The result bundle "ewm" holds "erweima" as the barcode format, a colon and the text.
        assertEquals("QR_CODE:hello-123", shadowOf(a).resultIntent.getBundleExtra("ewm")!!.getString("erweima"))
        assertTrue(a.isFinishing && shadowOf(a.getSystemService(Vibrator::class.java)).isVibrating)
        // Clearing the result code shows whether the next frame produces a result; after a hit,
        // scanning stays stopped and the animation is off until restartScanQr.
        a.setResult(0)
        a.remoteView!!.scanFrame(frame("again"))
        assertFalse(a.scanArea.animator.isStarted || shadowOf(a).resultCode != 0)
        a.restartScanQr()
        a.remoteView!!.scanFrame(frame("again"))
        assertEquals(RESULT_OK, shadowOf(a).resultCode)
    }

    @Test
    fun lightAndBack() {
        val a = open(true)
        a.scan_light.performClick()
        assertTrue(a.scan_light.isSelected && a.remoteView!!.lightOn)
        a.scan_light.performClick()
        a.scan_back.performClick()
        assertFalse(a.scan_light.isSelected || a.remoteView!!.lightOn || !a.isFinishing)
    }
}

@RunWith(RobolectricTestRunner::class)
class AttachmentTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which close
     * stops.
     */
    private val server = StubServer()
    private lateinit var a: MOrderUploadAttachmentActivity
    /**
     * Reads the adapter's live data list, so it always reflects the current rows.
     */
    private val rows get() = (a.findViewById<RecyclerView>(R.id.rv).adapter as MOrderAddAttachmentAdapter).data
    /**
     * The text of the latest toast, or null if none has been shown.
     */
    private val toast get() = ShadowToast.getTextOfLatestToast()
    private val save get() = a.findViewById<View>(R.id.btnSave)

    @After
    fun close() = server.close()

    private fun open(count: Int = 5, union: Boolean = false) {
        // FileProvider caches the first test's folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The upload endpoint, the API URL and a non-empty session key are set before the screen
        // is created; the key lets a save pass the server's login check.
        OSSUploadHelper.endpoint = server.url
        C.BaseUrl = server.url + "api"
        AppSession.mSKey = "key"
        // order_id 1001 becomes the key under which server.orders stores a save; allowUploadCount
        // caps the number of rows.
        a = buildActivity(MOrderUploadAttachmentActivity::class.java, Intent(getApplication(), MOrderUploadAttachmentActivity::class.java)
            .putExtra("order_id", "1001").putExtra("isUnion", union).putExtra("allowUploadCount", count)).setup().get()
    }

    /**
     * Tries up to 500 times, 20 ms apart, running posted main-thread work each round. The return
     * leaves until itself, because repeat is inline, so fail() runs only when done never held.
     */
    private fun until(done: () -> Boolean) = repeat(500) {
        shadowOf(getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }.also { fail() }

    private fun click(id: Int, root: View = a.window.decorView) = root.findViewById<View>(id).performClick()

    /**
     * Opens the picker dialog, clicks the chosen source inside that dialog's window, then delivers
     * the result for the intent the screen started.
     */
    private fun add(button: Int, data: Intent?) {
        click(R.id.btnAddFile)
        click(button, ShadowDialog.getLatestDialog().window!!.decorView)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, RESULT_OK, data)
    }

    /**
     * Writes size bytes that count up and wrap past 127, picks the file, and waits until no row is
     * still uploading. A rejected file adds no row, so the wait ends at once.
     */
    private fun pick(name: String, size: Int = 9) {
        val file = File(getApplication().cacheDir, name).apply { writeBytes(ByteArray(size) { it.toByte() }) }
        add(R.id.btnChooseFile, Intent().setData(UriUtils.getUri(a, file)))
        until { rows.none { it.getStatus() == 1 } }
    }

    /**
     * Clicks a button on the latest AlertDialog and then runs the main-thread work it posts.
     */
    private fun confirm(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(getMainLooper()).idle()
    }

    @Test
    fun filesUploadUpToTheLimit() {
        open(count = 2)
        assertEquals("暂无附件", (a.findViewById<RecyclerView>(R.id.rv).getChildAt(0) as TextView).text)
        assertFalse(save.isEnabled)
        pick("a.exe")
        assertTrue(toast.startsWith("格式不支持"))
        pick("big.pdf", 6291457)
        assertEquals("单个附件最大为6MB", toast)
        pick("a.pdf")
        pick("b.jpg", 20)
        assertEquals(listOf("a.pdf", "b.jpg"), rows.map { it.getOldName() })
        // server.files is keyed by the stored path attach/<uuid>.jpg, and that body has exactly
        // the 20 bytes picked.
        assertTrue(server.files[rows[1].getFilePath()]!!.size == 20 && save.isEnabled)
        // After the reset, getLatestDialog gives null unless a new dialog opens.
        ShadowDialog.reset()
        click(R.id.btnAddFile)
        assertTrue(ShadowDialog.getLatestDialog() == null && toast.startsWith("最多上传"))
    }

    @Test
    fun galleryAndCameraSendJpeg() {
        open()
        val png = File(FileDirs.getTakePhotoCacheDir(), "dhb_photo.jpg")
        png.outputStream().use { Bitmap.createBitmap(3, 2, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, it) }
        add(R.id.pic_choise_btn_tk, Intent().setData(UriUtils.getUri(a, png)))
        // Marks external storage as mounted, so FileHelper.isSdcardAvailable reports true for the
        // camera step.
        ShadowEnvironment.setExternalStorageState("mounted")
        add(R.id.pic_choise_btn_xj, null)
        until { rows.size == 2 && rows.all { it.getStatus() == 2 } }
        assertTrue(rows.all { server.files[it.getFilePath()]!!.take(2) == listOf<Byte>(-1, -40) })
    }

    @Test
    fun failedUploadCanBeRetried() {
        open()
        // A server closed at once leaves a URL that nothing listens on, so the first upload fails
        // and the row shows reupload; the retry then goes to the live server.
        OSSUploadHelper.endpoint = StubServer().apply { close() }.url
        pick("a.pdf")
        OSSUploadHelper.endpoint = server.url
        click(R.id.tvReupload)
        until { rows[0].getStatus() == 2 }
    }

    @Test
    fun deleteAsksThenRemoves() {
        open()
        pick("a.pdf")
        click(R.id.imgViewDelete)
        confirm(AlertDialog.BUTTON_POSITIVE)
        assertFalse(rows.isNotEmpty() || save.isEnabled)
    }

    @Test
    fun saveKeepsAttachmentsAndCloses() {
        MHomeActivity.systemInfo.company_union_id = "77"
        open(union = true)
        pick("a.pdf")
        AppSession.mSKey = ""
        click(R.id.btnSave)
        until { toast == "请先登录" }
        AppSession.mSKey = "key"
        click(R.id.btnSave)
        until { a.isFinishing }
        val saved = server.orders["1001"]!!
        // Each field is a JSON array holding one entry per attachment.
        val names = listOf("old_name", "file_path", "file_name").map { saved.getJSONArray(it)[0] }
        assertEquals(listOf("a.pdf", rows[0].getFilePath(), rows[0].getFileName()), names)
        assertEquals("affiliate 77 保存成功 com.upload.ok", "${saved["type"]} ${saved["company_id"]} $toast " +
            shadowOf(getApplication()).broadcastIntents[0].action)
    }

    @Test
    fun backAsksOnlyWithItems() {
        open()
        pick("a.pdf")
        a.onBackPressed()
        confirm(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        confirm(AlertDialog.BUTTON_POSITIVE)
        assertTrue(a.isFinishing)
        open()
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
