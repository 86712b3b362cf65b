package app.printer.spooler

import b.d.a.j

internal class PrinterStateLogger(
    private val printerName: String,
    private val printerState: Int,
    private val jobIds: Array<String>
) {
    operator fun invoke() {
        // Joined with ", ". An empty array logs "[  ]".
        j.a(
            "Printer@$printerName State[ $printerState ] PrintJobs:[ ${
                jobIds.joinToString()
            } ]"
        )
    }
}
