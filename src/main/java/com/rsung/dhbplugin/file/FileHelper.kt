/*
 * File helpers: make a File whose parent folders exist, read a content Uri's display name, and
 * test whether external storage is mounted for reading and writing.
 */
package com.rsung.dhbplugin.file

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import java.io.File

object FileHelper {
    fun getFile(path: String) = File(path).apply { parentFile?.mkdirs() }

    /**
     * Falls back to the Uri's last path segment, or to an empty string, when the query gives no
     * cursor, no row or a null name.
     */
    fun getRealName(context: Context, uri: Uri): String =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment.orEmpty()

    fun isSdcardAvailable() = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
}
