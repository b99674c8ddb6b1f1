/*
 * Holds the changeable API base URL, and builds the photo cache folder under the app cache,
 * creating it on every call if needed.
 */
package com.rs.dhb.config

import com.rs.dhb.base.app.DhbApplication
import java.io.File

object C {
    /** The API server: a setting. */
    var BaseUrl = "http://127.0.0.1:8080/api"
}

object FileDirs {
    fun getTakePhotoCacheDir(): String =
        File(DhbApplication.getInstance().cacheDir, "photo").apply { mkdirs() }.path
}
