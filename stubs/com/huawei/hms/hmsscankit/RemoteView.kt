// Stand-in for the scan kit's camera view (not served): the camera is a device, so frames come in as
// Bitmaps through scanFrame, and com.google.zxing decodes them.
package com.huawei.hms.hmsscankit

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.huawei.hms.ml.scan.HmsScan

fun interface OnResultCallback {
    fun onResult(result: Array<HmsScan>)
}

class RemoteView(context: Activity) : View(context) {
    /** With no picture to frame, the box is not used, and scanning is always continuous. */
    class Builder {
        private lateinit var context: Activity
        fun setContext(context: Activity) = apply { this.context = context }
        fun setBoundingBox(rect: Rect) = this
        fun setContinuouslyScan(continuously: Boolean) = this
        fun build() = RemoteView(context)
    }

    private var callback: OnResultCallback? = null
    private var resumed = false
    private var paused = false
    var lightOn = false

    /** The camera's entry point: a frame is decoded only while resumed and not paused. */
    fun scanFrame(frame: Bitmap) {
        if (!resumed || paused) return
        val pixels = IntArray(frame.width * frame.height)
        frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
        val source = RGBLuminanceSource(frame.width, frame.height, pixels)
        val result = try {
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: NotFoundException) {
            return
        }
        // scanType carries a ZXing BarcodeFormat ordinal, unlike the kit, which uses its own
        // HmsScan scan-type constants.
        callback?.onResult(arrayOf(HmsScan(result.text, result.barcodeFormat.ordinal)))
    }

    fun setOnResultCallback(callback: OnResultCallback) { this.callback = callback }
    fun pauseContinuouslyScan() { paused = true }
    fun resumeContinuouslyScan() { paused = false }
    fun switchLight() { lightOn = !lightOn }
    /**
     * These lifecycle calls only track the resumed state; in the kit, they open and release the
     * camera.
     */
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() { resumed = true }
    fun onPause() { resumed = false }
    fun onStop() {}
    fun onDestroy() {}
}
