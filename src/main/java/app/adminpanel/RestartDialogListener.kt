/*
 * Handles a press on the restart confirmation dialog. It forwards the printer's name and brand to
 * the restart callback, then dismisses the dialog.
 */
package app.adminpanel

import android.content.DialogInterface

class RestartDialogListener(
    private val restartClickListener: RestartClickListener
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        restartClickListener.apply {
            listener.onRestartRequested(printer.name, printer.brand)
        }
        dialog.dismiss()
    }
}
