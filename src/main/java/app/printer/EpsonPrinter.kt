/*
 * Drives an Epson receipt printer through the ePOS2 SDK. The constructor maps the configured model
 * to a printer series and registers this object for send results. execute connects, buffers one
 * job's content, sends it, then blocks until onPtrReceive reports the outcome. onPtrReceive sets
 * the job status and printer state and opens the latch that execute waits on. SDK exceptions turn
 * into a cancelled job with a numeric code, and disconnect always empties the command buffer.
 */
package app.printer

import android.content.Context
import com.epson.epos2.Epos2CallbackCode
import com.epson.epos2.Epos2Exception
import com.epson.epos2.printer.Printer
import com.epson.epos2.printer.PrinterStatusInfo
import com.epson.epos2.printer.ReceiveListener
import com.fenletor.printstation.R
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.printer.PrintJob
import com.fenletor.printstation.printer.PrintStationPrinter
import com.orhanobut.logger.Logger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

class EpsonPrinter(
    context: Context,
    preferencePrinter: PreferencePrinter,
    listener: PrintStationPrinter.Listener
) : PrintStationPrinter(context, preferencePrinter, listener), ReceiveListener {
    private val target = preferencePrinter.target
    /**
     * Holds a one-shot latch for the job being sent. execute installs a fresh latch before
     * sendData so that even a fast callback finds it to count down.
     */
    private  var lock: AtomicReference<CountDownLatch?>  = AtomicReference(null)

    private val printer: Printer

    init {
        // Only EPSON configurations are accepted; any other brand makes construction fail.
        if (preferencePrinter.brand != PreferencePrinter.Brand.EPSON) {
            throw IllegalArgumentException()
        }
        // Epson printer series constant for the configured model
        val printerSeries = when (preferencePrinter.model) {
            // The stored model text is compared with string resources, so a model that matches
            // none of these throws IllegalArgumentException.
            context.getString(R.string.epsonPrinter_M10) -> Printer.TM_M10
            context.getString(R.string.epsonPrinter_M30) -> Printer.TM_M30
            context.getString(R.string.epsonPrinter_P20) -> Printer.TM_P20
            context.getString(R.string.epsonPrinter_P60) -> Printer.TM_P60
            context.getString(R.string.epsonPrinter_P60II) -> Printer.TM_P60II
            context.getString(R.string.epsonPrinter_P80) -> Printer.TM_P80
            context.getString(R.string.epsonPrinter_T20) -> Printer.TM_T20
            context.getString(R.string.epsonPrinter_T60) -> Printer.TM_T60
            context.getString(R.string.epsonPrinter_T70) -> Printer.TM_T70
            context.getString(R.string.epsonPrinter_T81) -> Printer.TM_T81
            context.getString(R.string.epsonPrinter_T82) -> Printer.TM_T82
            context.getString(R.string.epsonPrinter_T83) -> Printer.TM_T83
            context.getString(R.string.epsonPrinter_T88) -> Printer.TM_T88
            context.getString(R.string.epsonPrinter_T90) -> Printer.TM_T90
            context.getString(R.string.epsonPrinter_T90KP) -> Printer.TM_T90KP
            context.getString(R.string.epsonPrinter_U220) -> Printer.TM_U220
            context.getString(R.string.epsonPrinter_U330) -> Printer.TM_U330
            context.getString(R.string.epsonPrinter_L90) -> Printer.TM_L90
            context.getString(R.string.epsonPrinter_H6000) -> Printer.TM_H6000
            else -> throw IllegalArgumentException()
        }
        printer = Printer(printerSeries, Printer.MODEL_ANK, context)
        // Registering here routes every sendData result to onPtrReceive, which is what ends the
        // wait in execute.
        printer.setReceiveEventListener(this)
    }

    override suspend fun execute(printJob: PrintJob) {
        try {
            printer.connect(target, Printer.PARAM_DEFAULT)
            // Commands added below are buffered until sendData is called.
            printer.beginTransaction()

            when (val data = printJob.data) {
                is PrintJob.Data.ImageFile, is PrintJob.Data.Base64Image -> {
                    val image = when (data) {
                        is PrintJob.Data.ImageFile -> data.newBitmap() ?: throw PrintJob.ExceptionCase.ReadImageFileError
                        is PrintJob.Data.Base64Image -> data.newBitmap() ?: throw PrintJob.ExceptionCase.InvalidBase64ImageError
                        else -> TODO("not implemented")
                    }
                    printer.addTextAlign(Printer.ALIGN_CENTER)
                    // The whole bitmap is printed centred, reduced to one colour with dithering.
                    printer.addImage(image, 0, 0, image.width, image.height, Printer.COLOR_1, Printer.MODE_MONO, Printer.HALFTONE_DITHER, Printer.PARAM_DEFAULT.toDouble(), Printer.COMPRESS_AUTO)
                    printer.addCut(Printer.CUT_FEED)
                    image.recycle()
                }
                is PrintJob.Data.Text -> {
                    printer.addText(data.value)
                    printer.addCut(Printer.CUT_FEED)
                }
                is PrintJob.Data.Commands -> {
                    // Raw commands are passed through unchanged, and no cut is appended.
                    printer.addCommand(data.value)
                }

            }
            // Alignment is reset after the content, so the next job's text does not inherit
            // centring.
            printer.addTextAlign(Printer.PARAM_DEFAULT)

            lock.set(CountDownLatch(1))
            // The timeout of 180000 is in milliseconds, which is three minutes.
            printer.sendData(180_000)
            // Blocks with no time limit until onPtrReceive counts the latch down. The job status
            // is decided there, not here.
            lock.get()?.await()
            printer.endTransaction()
        } catch (e: PrintJob.ExceptionCase) {
            printJob.status =
                PrintJob.Status.Cancelled(e)
        } catch (e: Epos2Exception) {
            // Prefixes the SDK status with 2 and pads it to three digits. For example, errorStatus
            // 5 becomes "2005", which is 2005, and errorStatus 12 becomes 2012.
            val value = String.format("2%03d", e.errorStatus).toInt()
            state = State.Error(value)
            printJob.status =
                PrintJob.Status.Cancelled(PrintJob.ExceptionCase.UnknownError(state.code))
        } finally {
            // Runs on success and failure alike, so every job opens and closes its own connection.
            disconnect()
        }
    }

    override fun onDestroy() {
        disconnect()
    }

    /**
     * Exceptions are contained here so that cleanup in execute's finally block and in onDestroy
     * cannot throw. Epos2Exception is dropped silently, and anything else is only logged.
     */
    private fun disconnect() {
        try {
            printer.disconnect()
        } catch (e: Exception) {
            when (e) {
                is Epos2Exception -> {
                    // Epos2Exception on disconnect is ignored
                }
                else -> {
                    Logger.e(e, "unexpected error")
                }
            }
        } finally {
            // Always clears the buffer, so commands left by a failed job cannot be sent with the
            // next one.
            printer.clearCommandBuffer()
        }
    }

    override fun onPtrReceive(
        printer: Printer?,
        code: Int,
        info: PrinterStatusInfo?,
        printJobId: String?
    ) {
        // Only CODE_SUCCESS completes the job. Any other code cancels it and carries that callback
        // code.
        printingPrintJob.get()?.status = if (code == Epos2CallbackCode.CODE_SUCCESS) {
            PrintJob.Status.Completed
        } else {
            PrintJob.Status.Cancelled(PrintJob.ExceptionCase.UnknownError(code))
        }

        // Without status info, the previous state is kept.
        if (info != null) {
            state = if (code == Epos2CallbackCode.CODE_SUCCESS) {
                if (info.paper == Printer.PAPER_NEAR_END) {
                    State.Warning(GeneralWarningCase.PaperNearEnd.code)
                } else {
                    State.Normal
                }
            } else {
                // The checks run in a fixed order. A lost connection gives 2100 even if the cover
                // is open. Offline with the cover open gives 2102, offline with the cover closed
                // and no paper gives 2103, and any other offline case gives 2101. A failure while
                // online and connected gives 2199.
                if (info.connection != Printer.TRUE) {
                    State.Error(ExceptionCase.NoResponse.code)
                } else if (info.online != Printer.TRUE) {
                    if (info.coverOpen == Printer.TRUE) {
                        State.Error(ExceptionCase.CoverIsOpen.code)
                    } else if (info.paper == Printer.PAPER_EMPTY) {
                        State.Error(ExceptionCase.OutOfPaper.code)
                    } else {
                        State.Error(ExceptionCase.Offline.code)
                    }
                } else {
                    State.Error(ExceptionCase.Unknown.code)
                }
            }
        }

        // Releases the await in execute. Without a latch, this does nothing.
        lock.get()?.countDown()
    }

    /**
     * Codes 2100 to 2199 describe printer conditions. In this class only their code values are
     * read, to build the state.
     */
    sealed class ExceptionCase(val code: Int, message: String) : Exception(message) {
        object NoResponse : ExceptionCase(2100, "PRINTER NO RESPONSE")
        object Offline : ExceptionCase(2101, "OFFLINE")
        object CoverIsOpen : ExceptionCase(2102, "COVER OPEN")
        object OutOfPaper : ExceptionCase(2103, "PAPER EMPTY")

        object Unknown : ExceptionCase(2199, "UNKNOWN")
    }
}
