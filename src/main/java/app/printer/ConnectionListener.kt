/*
 * Reacts to a failed printer connection: it cancels the given job with the offline code, sets the
 * printer to an error state, and counts down the printer's latch so a waiting execute call
 * resumes.
 */
package app.printer

import com.fenletor.printstation.printer.PrintJob
import com.fenletor.printstation.printer.PrintStationPrinter
import com.orhanobut.logger.Logger

class ConnectionListener(
    private val printer: ECLinePrinter,
    private val printJob: PrintJob
) : b.e.a_2 {
    override fun a() {
        Logger.d("Connection failed")
        ECLinePrinter.ExceptionCase.OfflineCase.let {
            printJob.status = PrintJob.Status.Cancelled(PrintJob.ExceptionCase.UnknownError(it.code))
            // Set error
            printer.state = PrintStationPrinter.State.Error(it.code)
            // Release the waiting print job
            printer.lock.get()?.countDown()
        }
   }
}
