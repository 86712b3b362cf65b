/*
 * Reports a print job's new status to the server through ApiClient and keeps retrying until a
 * response carries a body. The timestamp sent is the device clock shifted by the spooler's
 * serverTimeDiff, and numOfRetried is passed through unchanged.
 */
package app.printer.spooler

import com.fenletor.printstation.api.ApiClient
import com.orhanobut.logger.Logger
import com.fenletor.printstation.model.printjob.UploadPrintRequestState
import com.fenletor.printstation.service.PrintSpooler
import kotlinx.coroutines.delay
import java.util.Calendar
import java.util.Date

internal class JobStatusUpdater(
    private val spooler: PrintSpooler,
    private val jobId: String,
    private val status: Int,
    private val numOfRetried: Int
) {
    suspend operator fun invoke() {
        with(spooler) {
            // retry every 3 seconds until the server returns a body
            do {
                try {
                    val response = ApiClient
                        .service
                        .updateStatus(
                            jobId,
                            UploadPrintRequestState(
                                status,
                                with(Calendar.getInstance()) {
                                    // Adds the spooler's stored offset in milliseconds to device
                                    // time, so 1,000,000 plus a diff of 500 sends 1,000,500.
                                    Date(time.time + serverTimeDiff.get())
                                },
                                numOfRetried
                            )
                        )
                    if (response.body() != null) {
                        Logger.d("update the status of the PrintJob@$jobId to $status.")
                        break
                    }
                } catch (e: Exception) {
                    Logger.e(e, "ignore")
                }
                // Both exceptions and empty bodies fall through to this wait, so the loop ends
                // only on a non-null body.
                delay(3000)
            } while (true)
        }
    }
}
