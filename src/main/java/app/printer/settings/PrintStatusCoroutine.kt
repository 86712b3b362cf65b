/*
 * Reports a printer's test-print result to the user as a long toast, shown in the fragment's
 * context and chosen by the status code.
 */
package app.printer.settings

import android.widget.Toast

class PrintStatusCoroutine(
    private val fragment: SettingFragment,
    private val status: Int,
    private val printerName: String
) {

    /**
     * Status values other than -1 and 2 show no toast at all.
     */
    fun run() {
        // -1 means the test print failed, 2 means it completed
        if (status == -1) {
            Toast.makeText(fragment.context, "$printerName test print is fail :: status: $status", Toast.LENGTH_LONG).show()
        } else if (status == 2) {
            Toast.makeText(fragment.context, "$printerName test print is completed :: status: $status", Toast.LENGTH_LONG).show()
        }
    }
}
