/*
 * Launches the system image picker; the Uri of the chosen image arrives as the data of the result
 * Intent.
 */
package com.rsung.dhbplugin.image.crop

import android.app.Activity
import android.content.Intent

object ImageCropper {
    /** Picks an image, handed to the activity's onActivityResult under request code 9162. */
    fun startCrop(activity: Activity) = activity.startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), 9162)
}
