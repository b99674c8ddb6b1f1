/*
 * Scans codes with a Huawei scan-kit RemoteView limited to a centered square box and returns the
 * first decoded value to the caller as the activity result. On create, initView binds the views
 * and asks for permission; only when it is granted does setScanView build the RemoteView, attach
 * it and start the wave animation. A decoded result goes through handleDecode, which pauses
 * scanning and gives feedback, then to handlerSetResult, which sets the result and closes the
 * activity. Both steps are open for subclasses.
 */
package com.rs.dhb.goods.activity

import android.app.Activity
import android.graphics.Rect
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import com.huawei.hms.hmsscankit.OnResultCallback
import com.huawei.hms.hmsscankit.RemoteView
import com.orhanobut.logger.Logger
import com.rs.dhb.R
import com.rs.dhb.base.activity.DHBActivity
import com.rs.dhb.utils.ScanFeedbackUtils
import com.rs.dhb.view.ScanWaveView

open class HwScanQRCodeActivity : DHBActivity() {
    lateinit var scan_back: TextView
    lateinit var scan_light: TextView
    lateinit var rim: FrameLayout
    lateinit var scanArea: ScanWaveView
    var remoteView: RemoteView? = null
    var mScreenWidth: Int? = null
    var mScreenHeight: Int? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_qr_code_hw)
        initView(savedInstanceState)
    }
    /**
     * Undoes what handleDecode does, resuming continuous scanning and the animation.
     */
    open fun restartScanQr() {
        Logger.d("HwScanQRCodeActivity restartScanQr")
        remoteView?.resumeContinuouslyScan()
        scanArea.startScanAnimation()
    }
    private fun playBeepSoundAndVibrate() {
        ScanFeedbackUtils.playBeepSoundAndVibrate()
    }
    fun initView(savedInstanceState: Bundle?) {
        scan_back = findViewById(R.id.scan_back)
        scan_light = findViewById(R.id.scan_light)
        rim = findViewById(R.id.rim)
        scanArea = findViewById(R.id.scan_area)
        scan_back.setOnClickListener { finish() }
        scan_light.setOnClickListener {
            // The light button's selected state flips only when there is a scanner view.
            if (remoteView != null) scan_light.isSelected = !scan_light.isSelected
            remoteView?.switchLight()
        }
        // The scanner view is only created once the permission has been granted
        requestPermission { granted ->
            if (granted) {
                setScanView(savedInstanceState)
            }
        }
    }
    private fun setScanView(savedInstanceState: Bundle?) {
        val density = resources.displayMetrics.density // 设备像素密度
        mScreenWidth = resources.displayMetrics.widthPixels
        mScreenHeight = resources.displayMetrics.heightPixels
        // For example, with density 3 the box is 900 px; on a 1080x2340 screen the rect is left
        // 90, right 990, top 720, bottom 1620.
        val scanFrameSize = (300 * density).toInt()
        val rect = Rect()
        // Integer division means an odd frame size yields a box one pixel narrower than
        // scanFrameSize.
        rect.left = mScreenWidth!! / 2 - scanFrameSize / 2
        rect.right = mScreenWidth!! / 2 + scanFrameSize / 2
        rect.top = mScreenHeight!! / 2 - scanFrameSize / 2
        rect.bottom = mScreenHeight!! / 2 + scanFrameSize / 2
        remoteView = RemoteView.Builder().setContext(this).setBoundingBox(rect)
            .setContinuouslyScan(true).build()
        // The activity's own onCreate runs before this view exists, so the view's onCreate is
        // called here by hand.
        remoteView?.onCreate(savedInstanceState)
        val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // Every result is logged, but only the first one's originalValue is passed on.
        remoteView?.setOnResultCallback(OnResultCallback { result ->
            for (i in result.indices) {
                val hmsScan = result[i]
                Logger.d("hmsScan $i == ${hmsScan.originalValue} ${hmsScan.scanType}")
            }
            // 判断是否有扫描结果。
            if (result.isNotEmpty()) {
                // 处理结果。
                handleDecode(result[0].originalValue)
            }
        })
        rim.addView(remoteView, params)
        scanArea.startScanAnimation()
    }
    open fun handleDecode(rawResult: String?) {
        // Pausing stops the continuous scanner from firing the callback again while this result is
        // handled.
        remoteView?.pauseContinuouslyScan()
        scanArea.stopScanAnimation()
        Logger.d("HwScanQRCodeActivity handleDecode", rawResult)
        playBeepSoundAndVibrate()
        handlerSetResult(rawResult)
    }
    open fun handlerSetResult(rawResult: String?) {
        val data = "QR_CODE:$rawResult"
        val bundle = Bundle()
        bundle.putString("erweima", data)
        // The launching intent is reused, so its existing extras go back along with the "ewm"
        // bundle.
        setResult(Activity.RESULT_OK, intent.putExtra("ewm", bundle))
        finish()
    }
    /**
     * remoteView stays null until permission is granted, so this and the other lifecycle forwards
     * do nothing before then.
     */
    override fun onDestroy() {
        super.onDestroy()
        remoteView?.onDestroy()
    }
    override fun onPause() {
        super.onPause()
        remoteView?.onPause()
    }
    override fun onResume() {
        super.onResume()
        remoteView?.onResume()
    }
    override fun onStart() {
        super.onStart()
        remoteView?.onStart()
    }
    override fun onStop() {
        super.onStop()
        remoteView?.onStop()
    }
}
