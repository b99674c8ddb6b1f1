/*
 * Image helpers for the photo flow: decode a bitmap from a content Uri or a file, re-encode a
 * bitmap as JPEG in the photo cache folder, and give a beep with a vibration as scan feedback.
 */
package com.rs.dhb.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.VibrationEffect
import android.os.Vibrator
import com.rs.dhb.base.app.DhbApplication
import com.rs.dhb.config.FileDirs
import java.io.File

object BitmapUtils {
    /**
     * Gives null when the resolver returns no stream or the bytes do not decode.
     */
    fun fromUri(context: Context, uri: Uri): Bitmap? =
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }

    fun fromFile(file: File?): Bitmap = BitmapFactory.decodeFile(file!!.path)
}

object ImageCompressor {
    interface CompressCallback {
        fun onSuccess(file: File)
        fun onError(e: Throwable)
    }

    /**
     * Runs on the calling thread and calls back before it returns; the file is named by the
     * current time, as IMG_<millis>.jpg, at JPEG quality 80.
     */
    fun compress(bitmap: Bitmap, callback: CompressCallback) {
        val file = File(FileDirs.getTakePhotoCacheDir(), "IMG_${System.currentTimeMillis()}.jpg")
        try {
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        } catch (e: Exception) {
            // Returning here stops onSuccess from also running after a failed write.
            return callback.onError(e)
        }
        callback.onSuccess(file)
    }
}

object ScanFeedbackUtils {
    fun playBeepSoundAndVibrate() {
        // ToneGenerator volume runs from 0 to 100, so this plays at full volume; the beep and the
        // vibration each last 200 ms.
        ToneGenerator(AudioManager.STREAM_MUSIC, 100).startTone(ToneGenerator.TONE_PROP_BEEP, 200)
        val vibrator = DhbApplication.getInstance().getSystemService(Vibrator::class.java)
        vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
