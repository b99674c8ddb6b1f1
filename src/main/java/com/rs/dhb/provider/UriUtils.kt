/*
 * Gives a FileProvider content Uri under the authority made of the package name plus
 * ".fileprovider"; the file must lie in a path configured for that provider.
 */
package com.rs.dhb.provider

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

object UriUtils {
    fun getUri(context: Context, file: File?): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file!!)
}
