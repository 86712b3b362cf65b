/*
 * On click, reports the dialog's printer to its listener as a Delete action, then dismisses the
 * dialog.
 */
package app.printer.settings

import android.view.View
import java.lang.ref.WeakReference

class DeleteClickListener(
    private val dialogReference: WeakReference<PrinterSettingsDialog>
) : View.OnClickListener {

    override fun onClick(view: View?) {
        dialogReference.get()?.let {
            // Missing index or printer: no report, and the dialog stays open.
            val index = it.index ?: return@let
            val printer = it.preferencePrinter ?: return@let
            it.listenerRef.get()?.onPrinterUpdated(
                index, printer, PrinterSettingsDialog.PrinterAction.Delete
            )
            it.dismiss()
        }
    }
}
