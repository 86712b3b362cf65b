/*
 * Handles a press on a card's restart button by showing a confirmation dialog that names the
 * printer. The dialog listener receives this object, so on confirmation it can reach the printer
 * and the restart callback.
 */
package app.adminpanel

import android.view.View
import com.fenletor.printstation.utils.Utils
import com.fenletor.printstation.R

class RestartClickListener(
    private val adapter: AdminPanelAdapter,
    internal val printer: PrinterViewModel,
    internal val listener: AdminPanelAdapter.PrinterRestartListener
) : View.OnClickListener {

    override fun onClick(view: View) {
        adapter.context?.also { context ->
            Utils.showDialog(context, context.getString(R.string.dialog_restart_title), context.getString(R.string.dialog_current_printer_message, printer.name),
                true,
                false,
                RestartDialogListener(this),
                true
            )
        }
    }
}
