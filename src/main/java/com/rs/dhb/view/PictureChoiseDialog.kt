/*
 * Dialog that offers three sources for a picture or file; each button reports its view id and its
 * index in ids to the listener. onCreate is the only place that makes the choose-file button
 * visible, and it never hides it, so setShowChooseFile must be called before the dialog is first
 * shown.
 */
package com.rs.dhb.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import com.rs.dhb.R

class DHBAlertDialog(context: Context) : Dialog(context)

class PictureChoiseDialog(context: Context, theme: Int, private val listener: (operationId: Int, viewIndex: Int) -> Unit) :
    Dialog(context, theme) {
    private val ids = intArrayOf(R.id.btnChooseFile, R.id.pic_choise_btn_tk, R.id.pic_choise_btn_xj)
    private var showChooseFile = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_picture_choise)
        // The index follows ids: btnChooseFile is 0, pic_choise_btn_tk is 1 and pic_choise_btn_xj
        // is 2.
        ids.forEachIndexed { index, id -> findViewById<View>(id).setOnClickListener { listener(id, index) } }
        if (showChooseFile) findViewById<View>(R.id.btnChooseFile).visibility = View.VISIBLE
    }

    fun setShowChooseFile(show: Boolean) {
        showChooseFile = show
    }

    fun setAnimStyle(style: Int) {
        window?.setWindowAnimations(style)
    }
}
