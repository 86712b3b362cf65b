/*
 * Shows a long toast through the dialog's context when a test print ends: status -1 reports
 * failure and status 2 reports completion, each with the printer name and the raw status, while
 * any other status shows nothing.
 */
package app.printer.settings

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

class PrintJobStatusCoroutine(
    private val dialog: PrinterSettingsDialog,
    private val status: Int,
    private val printerName: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {

        when (status) {
            -1 -> {
                Toast.makeText(
                    dialog.context,
                    "$printerName test print is fail :: status: $status",
                    Toast.LENGTH_LONG
                ).show()
            }
            2 -> {
                Toast.makeText(
                    dialog.context,
                    "$printerName test print is completed :: status: $status",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
