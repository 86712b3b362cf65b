/*
 * Notifies the dialog's adapter that its data changed so the list view redraws.
 */
package app.printer.settings

class DiscoveredListRefreshRunnable(
    private val dialog: PrinterSettingsDialog
) : Runnable {
    override fun run() {
        dialog.adapter.notifyDataSetChanged()
    }
}
