package app.printer

class ConnectionListener(
    private val printer: ECLinePrinter,
    private val printJob: PrintJob
) : b.e.a_2 {
    /**
     * On connection failure, mark both the job and the printer offline, then count down so execute
     * stops waiting on the latch.
     */
    override fun a() {
        b.d.a.j.a("Connection failed")
        ECLinePrinter.ExceptionCase.OfflineCase.let {
            printJob.status = PrintJob.Status.Error(PrintJob.Failure.PrinterError(it.code))
            // Set error
            printer.state = PrintStationPrinter.State.Error(it.code)
            // Release the waiting print job
            printer.lock.get()?.countDown()
        }
   }
}
