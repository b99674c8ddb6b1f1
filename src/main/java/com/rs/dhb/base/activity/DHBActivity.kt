/*
 * Base activity that turns the one camera permission request into a Kotlin callback.
 * requestPermission keeps the callback only when the system has to ask. The platform later calls
 * onRequestPermissionsResult, which hands that callback the answer. Only one request can wait at a
 * time, so a second call made before the answer replaces the first callback.
 */
package com.rs.dhb.base.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

open class DHBActivity : Activity() {
    protected val mContext: Context
        get() = this
    private var permissionCallback: ((Boolean) -> Unit)? = null

    /** Asks for the camera: calls back at once when held, else with the answer. */
    fun requestPermission(callback: (granted: Boolean) -> Unit) {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            callback(true)
        } else {
            permissionCallback = callback
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grant array counts as denied. The platform gives one when the request is
        // interrupted. The callback is cleared so that a later result cannot call it a second
        // time.
        permissionCallback?.invoke(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        permissionCallback = null
    }
}
