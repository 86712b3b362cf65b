package app.printer.settings

class DialogDelayRunnable(
    private val dialog: PrinterSettingsDialog
) : Runnable {
    /**
     * Keeps the dialog strongly reachable until this runnable runs or is dropped.
     */
    override fun run() {
        dialog.adapter.notifyDataSetChanged()
    }
}
