/*
 * Runs print jobs on a line printer through one shared EscCommand. execute installs a fresh latch
 * and connects with a ConnectionListener. It awaits the latch only when escCommand.b() returns
 * false, so a failed connect releases it through the listener. It then reads the status and
 * cancels the job on any error; otherwise it sends an optional bitmap, waits, and reads the status
 * again to mark the job completed or cancelled. Each status read and most caught failures update
 * the inherited state, and the finally block disconnects.
 */
package app.printer

import android.content.Context
import com.sdklib.command.EscCommand
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.printer.PrintJob
import com.fenletor.printstation.printer.PrintStationPrinter
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay

class ECLinePrinter(
    context: Context,
    printer: PreferencePrinter,
    listener: Listener
) :
    PrintStationPrinter(context, printer, listener) {
    private val nDiskType = 3

    // Bits of the status byte read back from the printer:
    // bit 2 - cover open
    // bit 5 - paper end
    // bit 6 - other errors
    private val coverOpenFlag = 1 shl 2
    private val paperErrFlag = 1 shl 5
    private val errOccursFlag = 1 shl 6
    /**
     * Takes the instance cached in EscCommand.b_4, creating and storing one when it is null, so
     * all printers reuse a single object.
     */
    private val escCommand = EscCommand.b_4 ?: EscCommand().also { EscCommand.b_4 = it }

    /**
     * Execute installs a fresh one-count latch per job and awaits it unless the connect succeeded.
     * ConnectionListener counts it down on failure.
     */
    var lock = AtomicReference<CountDownLatch?>(null)

    /**
     * Exceptions from closing are swallowed so they do not escape teardown.
     */
    override fun onDestroy() {
        try {
            escCommand.a()
        } catch (e: Exception) {}
    }

    fun disconnectQuietly() {
        try {
            escCommand.a()
        } catch (e: Exception) {}
    }

    /**
     * Reads up to four status bytes only when escCommand.b() is true. If that check fails or the
     * read returns -1, sts stays -1 and the result is OfflineCase. Otherwise the first matching
     * bit wins, checked in the order paper, cover, other. For example, a byte 0x24 has bits 2 and
     * 5 set and yields PaperEmptyCase (5103). An IOException yields 5199, and every result is also
     * stored in state.
     */
    fun readPrinterState(): State {
        val state = try {
            escCommand.e()

            var exceptionCaseOrNull: ExceptionCase? = null
            var sts = -1

            val buff = ByteArray(4)
            if (escCommand.b()) {
                sts = escCommand.a.a(buff, 0)
            }

            if (sts != -1) {
                exceptionCaseOrNull = when {
                    buff[0].toInt() and paperErrFlag > 0 -> ExceptionCase.PaperEmptyCase
                    buff[0].toInt() and coverOpenFlag > 0 -> ExceptionCase.CoverOpenCase
                    buff[0].toInt() and errOccursFlag > 0 -> ExceptionCase.UnknownCase
                    else -> null
                }
            } else {
                exceptionCaseOrNull = ExceptionCase.OfflineCase
            }

            exceptionCaseOrNull?.let {
                State.Error(it.code)
            } ?: kotlin.run {
                State.Normal
            }
        } catch (e: IOException) {
            State.Error(ExceptionCase.UnknownCase.code)
        }

        this.state = state
        return state
    }

    override suspend fun execute(printJob: PrintJob) {
        try {
            lock.set(CountDownLatch(1))
            // The latch is set first because ConnectionListener counts down whatever latch lock
            // holds when the failure arrives.
            escCommand.a(context, ConnectionListener(this, printJob))

            // Wait for the failure callback unless connected
            if (!escCommand.b()) lock.get()?.await()

            // Check printer state
            if (readPrinterState() != State.Normal) {
                // state was just set by readPrinterState, so its code explains the cancellation.
                printJob.status = PrintJob.Status.Cancelled(PrintJob.ExceptionCase.UnknownError(state.code))
                return
            }

            escCommand.d()
            escCommand.a(nDiskType.toByte())
            escCommand.a(b.e.a.a_2.a_3.CENTER)

            var delaySteps = 0L
            if (printJob.data is PrintJob.Data.ImageFile || printJob.data is PrintJob.Data.Base64Image) {
                val bitmap = when (val data = printJob.data) {
                    is PrintJob.Data.ImageFile -> data.newBitmap() ?: throw PrintJob.ExceptionCase.ReadImageFileError
                    is PrintJob.Data.Base64Image -> data.newBitmap() ?: throw PrintJob.ExceptionCase.InvalidBase64ImageError
                    else -> TODO("not implemented")
                }

                // A 600-pixel-high bitmap gives 60 steps and a 1200 ms wait. From 1000 pixels up,
                // the wait is capped at 2000 ms, and with no image it is zero.
                delaySteps = bitmap.height.toLong() / 10

                // Print the bitmap
                escCommand.a(bitmap, bitmap.width, 0)

                // Release
                bitmap.recycle()
            }

            escCommand.a(0x8.toByte())
            escCommand.c()

            // Wait in proportion to the image height, at most two seconds
            delay(minOf(2_000L, delaySteps * 20))

            // A second status read reports faults that arose while printing, such as paper running
            // out.
            printJob.status = if (readPrinterState() == State.Normal) {
                PrintJob.Status.Completed
            } else {
                PrintJob.Status.Cancelled(PrintJob.ExceptionCase.UnknownError(state.code))
            }
        } catch (e: IOException) {
            e.printStackTrace()
            ExceptionCase.OfflineCase.let {
                printJob.status = PrintJob.Status.Cancelled(PrintJob.ExceptionCase.UnknownError(it.code))
                state = State.Error(it.code)
            }
        } catch (e: PrintJob.ExceptionCase) {
            // Image decoding failures land here and cancel the job without changing the printer
            // state.
            printJob.status = PrintJob.Status.Cancelled(e)
        } catch (e: ExceptionCase) {
            printJob.status = PrintJob.Status.Cancelled(PrintJob.ExceptionCase.UnknownError(e.code))
            state = State.Error(e.code)

            // Count
            lock.get()?.countDown()
        } catch (e: Exception) {
            ExceptionCase.UnknownCase.let {
                printJob.status = PrintJob.Status.Cancelled(PrintJob.ExceptionCase.UnknownError(it.code))
                state = State.Error(it.code)
            }
        } finally {
            // Disconnect
            disconnectQuietly()
        }
    }

    /**
     * Codes here feed State.Error and UnknownError, and extending Exception lets execute catch
     * them in their own branch.
     */
    sealed class ExceptionCase(val code: Int, message: String) : Exception(message) {
        object OfflineCase : ExceptionCase(5101, "OFFLINE")
        object CoverOpenCase : ExceptionCase(5102, "COVER OPEN")
        object PaperEmptyCase : ExceptionCase(5103, "PAPER EMPTY")
        object UnknownCase : ExceptionCase(5199, "UNKNOWN")
    }
}
