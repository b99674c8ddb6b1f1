/*
 * Uploads attachments to the object store with one HTTP PUT each, and checks file names against an
 * allowed extension list. An OssUploadFile holds either a content Uri or a file path. It is opened
 * and named from the Uri when one is set, else from the path. upload streams it under a fresh
 * random name and writes the stored path and name back onto the same object. Both Callback methods
 * run on the worker thread, so views must be touched only after switching to the main thread.
 */
package com.rs.dhb.oss

import android.net.Uri
import com.rs.dhb.base.app.DhbApplication
import com.rsung.dhbplugin.file.FileHelper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.concurrent.thread

object FileFormatChecker {
    private val formats = "pdf doc docx xls xlsx txt jpg jpeg png rar zip pfx".split(" ")

    /**
     * "Scan.PDF" gives "pdf" and passes; a name with no dot gives an empty extension and fails.
     */
    fun isSupported(name: String) = name.substringAfterLast('.', "").lowercase() in formats
}

class OssUploadFile {
    private var uri: Uri? = null
    private var path: String? = null
    var objectPath = ""
    var objectName = ""

    fun setUri(uri: Uri) { this.uri = uri }

    fun setPath(path: String) { this.path = path }

    fun open() = uri?.let { DhbApplication.getInstance().contentResolver.openInputStream(it) } ?: File(path!!).inputStream()

    fun name() = uri?.let { FileHelper.getRealName(DhbApplication.getInstance(), it) } ?: File(path!!).name
}

object OSSUploadHelper {
    /** The object store (OSS): a setting. */
    var endpoint = "http://127.0.0.1:8080/"

    interface Callback {
        fun onSuccess(file: OssUploadFile)

        fun onFailure(file: OssUploadFile, e: Exception)
    }

    fun upload(file: OssUploadFile, callback: Callback) = thread {
        try {
            // The original extension is kept, so "report.pdf" is stored as "<uuid>.pdf".
            val name = UUID.randomUUID().toString() + "." + file.name().substringAfterLast('.')
            val conn = URL("${endpoint}attach/$name").openConnection() as HttpURLConnection
            conn.requestMethod = "PUT"
            conn.doOutput = true
            file.open().use { input -> conn.outputStream.use { input.copyTo(it) } }
            // Any status other than 200 throws here and ends in onFailure, leaving objectPath and
            // objectName unchanged.
            check(conn.responseCode == 200)
            file.objectPath = "attach/$name"
            file.objectName = name
            callback.onSuccess(file)
        } catch (e: Exception) {
            callback.onFailure(file, e)
        }
    }
}
