/*
 * Translates Sunmi service callbacks into SunmiPrinter state and the status of the job held in
 * printingPrintJob. Each failure sets an Error state and cancels any current job with the Unknown
 * code, while a zero print result completes it. onRaiseException and onPrintResult count down
 * printingLock, so any caller waiting on that latch resumes after either one; onRunResult only
 * records failure.
 */
package app.printer

import com.fenletor.printstation.printer.PrintJob
import com.fenletor.printstation.printer.PrintStationPrinter
import com.orhanobut.logger.Logger
import com.sunmi.peripheral.printer.InnerResultCallback

internal class SunmiResultCallback(private val printer: SunmiPrinter): InnerResultCallback() {
    /**
     * A successful run result changes nothing; completion is reported only through onPrintResult.
     */
    override fun onRunResult(isSuccess: Boolean) {
        if (!isSuccess) {
            printer.state = PrintStationPrinter.State.Error(SunmiPrinter.ExceptionCase.RunPrintingFailed.code)
            printer.printingPrintJob.get()?.status = PrintJob.Status.Cancelled(
                PrintJob.ExceptionCase.UnknownError(SunmiPrinter.ExceptionCase.Unknown.code)
            )
        }
    }

    override fun onReturnString(result: String) {
        Logger.d("InnerResultCallback onReturnString: $result")
    }

    override fun onRaiseException(code: Int, msg: String?) {
        // Codes -6 to -1 map to specific cases, and any other code maps to Unknown. The job is
        // cancelled with Unknown whatever the mapped case.
        val errorState = when (code) {
            -6 -> SunmiPrinter.ExceptionCase.ParamNullPointer
            -5 -> SunmiPrinter.ExceptionCase.IllegalParameter
            -4 -> SunmiPrinter.ExceptionCase.CommandFailed
            -3 -> SunmiPrinter.ExceptionCase.AddTaskFailed
            -2 -> SunmiPrinter.ExceptionCase.EncodingNotSupport
            -1 -> SunmiPrinter.ExceptionCase.CommandNotSupport
            else -> SunmiPrinter.ExceptionCase.Unknown
        }
        printer.state = PrintStationPrinter.State.Error(errorState.code)
        printer.printingPrintJob.get()?.status = PrintJob.Status.Cancelled(
            PrintJob.ExceptionCase.UnknownError(SunmiPrinter.ExceptionCase.Unknown.code)
        )
        printer.printingLock.get()?.countDown()
    }

    override fun onPrintResult(code: Int, msg: String?) {
        val printJob = printer.printingPrintJob.get()
        if (printJob != null) {
            val status: PrintJob.Status
            // Any non-zero code counts as failure: the printer goes to the PrintingFailed error
            // state and the job is cancelled with the Unknown code, while code 0 completes it.
            if (code != 0) {
                printer.state = PrintStationPrinter.State.Error(SunmiPrinter.ExceptionCase.PrintingFailed.code)
                status = PrintJob.Status.Cancelled(
                    PrintJob.ExceptionCase.UnknownError(SunmiPrinter.ExceptionCase.Unknown.code)
                )
            } else {
                status = PrintJob.Status.Completed
            }

            printJob.status = status
        }
        // Counted down even when no job is stored, so a waiter is released whatever
        // printingPrintJob holds.
        printer.printingLock.get()?.countDown()
    }
}
