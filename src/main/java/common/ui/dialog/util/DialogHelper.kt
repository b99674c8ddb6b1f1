/*
 * Only builds the confirm dialog; the caller must call show() on the result.
 */
package common.ui.dialog.util

import android.content.Context
import rs.dhb.manager.view.DHBDialog

object DialogHelper {
    fun showConfirmDialog(context: Context, listener: DHBDialog.OnDialogClickListener, msg: String, confirm: String, cancel: String) =
        DHBDialog(context, listener, msg, confirm, cancel)
}
