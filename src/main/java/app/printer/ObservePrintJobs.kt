/*
 * Takes print jobs from the printer's channel one at a time and prints each until it completes or
 * runs out of retries. While it runs, it records the active job, then clears it, drops the job's
 * id and notifies state listeners.
 */
package app.printer

import com.orhanobut.logger.Logger
import kotlinx.coroutines.delay

internal class ObservePrintJobs(private val printer: PrintStationPrinter) {
    suspend operator fun invoke() {
        Logger.i("start observing printer@${printer.preference.name}")
        val printJobs = printer.printJobsChannel.iterator()

        // hasNext suspends until a job arrives and returns false only after the channel is closed.
        while (printJobs.hasNext()) {
            val job = printJobs.next()
            printer.printingPrintJob.set(job)

            // Each attempt resets the status to Printing, and each failed retry waits three
            // seconds.
            doWhile@ do {
                job.status = PrintJob.Status.Printing
                printer.execute(job)
                when {
                    job.status == PrintJob.Status.Completed -> break@doWhile
                    // -1 allows unlimited retries
                    job.maxOfRetry == -1 -> delay(3_000)
                    job.numberOfRetry < job.maxOfRetry -> delay(3_000)
                    else -> break@doWhile
                }
            } while (true)
            printer.printingPrintJob.set(null)
            printer.printJobIds.remove(job.id)
            printer.notifyStateChanged()
        }
    }
}
