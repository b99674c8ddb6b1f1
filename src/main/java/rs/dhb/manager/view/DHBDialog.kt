/*
 * AlertDialog built wholly in init, with a message and two buttons that forward to the listener.
 * Both callbacks get this dialog with a null view and a null object. AlertDialog dismisses itself
 * after either button's handler runs.
 */
package rs.dhb.manager.view

import android.app.AlertDialog
import android.content.Context
import android.view.View

class DHBDialog(context: Context, listener: OnDialogClickListener, msg: String, confirm: String, cancel: String) :
    AlertDialog(context) {
    interface OnDialogClickListener {
        fun onNegativeClick(dialog: DHBDialog, view: View?, o: Any?)

        fun onPositiveClick(dialog: DHBDialog, view: View?, o: Any?)
    }

    init {
        setMessage(msg)
        setButton(BUTTON_POSITIVE, confirm) { _, _ -> listener.onPositiveClick(this, null, null) }
        setButton(BUTTON_NEGATIVE, cancel) { _, _ -> listener.onNegativeClick(this, null, null) }
    }
}
