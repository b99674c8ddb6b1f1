/*
 * Shows a short toast with the application context; call it from the main thread, as RSungNet
 * does.
 */
package com.rsung.dhbplugin.util

import android.widget.Toast
import com.rs.dhb.base.app.DhbApplication

object ToastUtil {
    fun show(msg: String) = Toast.makeText(DhbApplication.getInstance(), msg, Toast.LENGTH_SHORT).show()
}
