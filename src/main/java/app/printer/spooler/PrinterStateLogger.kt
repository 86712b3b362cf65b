/*
 * Writes one debug log line with a printer's name, its numeric state and its job ids joined with
 * ", ", e.g. "a, b".
 */
package app.printer.spooler

import com.orhanobut.logger.Logger

internal class PrinterStateLogger(
    private val printerName: String,
    private val printerState: Int,
    private val jobIds: Array<String>
) {
    operator fun invoke() {
        Logger.d(
            "Printer@$printerName State[ $printerState ] PrintJobs:[ ${
                jobIds.joinToString()
            } ]"
        )
    }
}
