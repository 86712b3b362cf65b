package app.printer.settings

import android.view.View

// Holds the dialog directly instead of through a WeakReference
class DialogTestPrintClickListener(
    private val dialog: PrinterSettingsDialog
) : View.OnClickListener {

    /**
     * This listener keeps the dialog reachable for as long as it is referenced.
     */
    override fun onClick(view: View?) {
        dialog.onTestPrintClick()
    }
}
