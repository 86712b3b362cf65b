/*
 * Prints jobs on an Epson printer through the ePOS2 SDK, filling in the base PrintStationPrinter's
 * execute step and acting as the SDK's ReceiveListener. execute connects, opens a transaction,
 * queues commands for the job's data and sends them, then blocks on a CountDownLatch. onPtrReceive
 * sets the status of the job held in printingPrintJob and the printer state, then releases that
 * latch. Every execute ends by disconnecting and clearing the command buffer, whether it succeeds
 * or throws. Construction throws unless the preference names the Epson brand and a known model.
 */
package com.fenletor.printstation.printer

import android.content.Context
import android.graphics.Bitmap
import com.epson.epos2.Epos2CallbackCode
import com.epson.epos2.Epos2Exception
import com.epson.epos2.printer.Printer
import com.epson.epos2.printer.PrinterStatusInfo
import com.epson.epos2.printer.ReceiveListener
import com.orhanobut.logger.Logger
import com.fenletor.printstation.R
import com.fenletor.printstation.model.PreferencePrinter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

@Suppress("UnnecessaryVariable", "MemberVisibilityCanBePrivate")
class EpsonPrinter(
    context: Context,
    preferencePrinter: PreferencePrinter,
    listener: PrintStationPrinter.Listener
) : PrintStationPrinter(context, preferencePrinter, listener),
    ReceiveListener {

    private val target = preferencePrinter.target

    /**
     * Holds the latch for the send in flight, and stays null until the first send. execute
     * installs a fresh latch before sendData, so the callback always finds the latch that execute
     * will wait on.
     */
    private val lock = AtomicReference<CountDownLatch?>(null)

    /**
     * The preference model is compared with localized string resources, so it must equal one of
     * those texts exactly. Any other model, or a brand other than Epson, throws
     * IllegalArgumentException while the object is being constructed.
     */
    private val printer: Printer =
        if (preferencePrinter.brand == PreferencePrinter.Brand.EPSON) {
            val modelId =
                when (preferencePrinter.model) {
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
            Printer(modelId, Printer.MODEL_ANK, context).apply {
                // Registering this instance routes the outcome of each sendData to onPtrReceive.
                setReceiveEventListener(this@EpsonPrinter)
            }
        } else {
            throw IllegalArgumentException()
        }

    /**
     * The order is fixed: connect, beginTransaction, queue commands, arm the latch, send, wait,
     * then endTransaction. Any exception that is not caught below still passes through the finally
     * block before it propagates.
     */
    override suspend fun execute(printJob: PrintJob) {
            try {
                printer.connect(target, Printer.PARAM_DEFAULT)
                printer.beginTransaction()
                val data = printJob.data
                // A null bitmap is thrown as an ExceptionCase and caught below, which cancels the
                // job without sending anything.
                when (data) {
                    is PrintJob.Data.Base64Image, is PrintJob.Data.ImageFile -> {
                        // The inner when repeats the type check so that each image kind raises its
                        // own error case. Its else branch is unreachable, because the outer branch
                        // already narrows data to these two types.
                        val imageBitmap: Bitmap =
                            when (data) {
                                is PrintJob.Data.ImageFile -> data.newBitmap() ?: throw PrintJob.ExceptionCase.ReadImageFileError
                                is PrintJob.Data.Base64Image -> data.newBitmap() ?: throw PrintJob.ExceptionCase.InvalidBase64ImageError
                                else -> TODO("not implemented")
                            }
                        // The whole bitmap is added from origin 0,0, in mono with dithering,
                        // default brightness and automatic compression, then the paper is fed and
                        // cut.
                        printer.addTextAlign(Printer.ALIGN_CENTER)
                        printer.addImage(
                            imageBitmap,
                            0,
                            0,
                            imageBitmap.width,
                            imageBitmap.height,
                            Printer.COLOR_1,
                            Printer.MODE_MONO,
                            Printer.HALFTONE_DITHER,
                            Printer.PARAM_DEFAULT.toDouble(),
                            Printer.COMPRESS_AUTO
                        )
                        printer.addCut(Printer.CUT_FEED)
                        // The bitmap's pixel memory is released as soon as the image has been
                        // added, before the send.
                        imageBitmap.recycle()
                    }
                    is PrintJob.Data.Text -> {
                        printer.addText(data.value)
                        printer.addCut(Printer.CUT_FEED)
                    }
                    is PrintJob.Data.Commands -> printer.addCommand(data.value)
                }
                // The latch has a count of 1, so the single result callback for this send releases
                // it.
                lock.set(CountDownLatch(1))
                // Times out after 180000 ms, that is three minutes.
                printer.sendData(180000)
                // Wait until onPtrReceive reports the result
                lock.get()?.await()
                // Reached only after onPtrReceive has counted down the latch.
                printer.endTransaction()
            } catch (ec: PrintJob.ExceptionCase) {
                // Covers only the image-read failures. The job is cancelled with that case, and
                // the printer state is left as it was.
                printJob.status = PrintJob.Status.Cancelled(ec)
            } catch (e: Epos2Exception) {
                // state is set first so the job's UnknownError code matches it. For example,
                // errorStatus 4 is formatted as "2004" and becomes 2004, so status values 0 to 999
                // map to 2000 to 2999.
                state = State.Error(formatEpsonErrorCode(e.errorStatus))
                printJob.status = PrintJob.Status.Cancelled(
                    PrintJob.ExceptionCase.UnknownError(state.code)
                )
            } finally {
                // Runs on success and after every caught case, so the next job always starts from
                // a disconnected printer with an empty buffer.
                disconnect()
            }
    }

    /**
     * Sets the job status from the raw SDK callback code, which, unlike the exception path, is not
     * passed through formatEpsonErrorCode.
     */
    override fun onPtrReceive(eventPrinter: Printer?, code: Int, status: PrinterStatusInfo?, printJobId: String?) {
        printingPrintJob.get()?.run {
            this.status =
                if (code != Epos2CallbackCode.CODE_SUCCESS)
                    PrintJob.Status.Cancelled(PrintJob.ExceptionCase.UnknownError(code))
                else
                    PrintJob.Status.Completed
        }
        status?.let {
            // A failure is classified in this order: no connection gives NoResponse (2100).
            // Otherwise, if the printer is offline, an open cover gives CoverIsOpen (2102), empty
            // paper gives OutOfPaper (2103), and anything else gives Offline (2101). A printer
            // that is connected and online gives Unknown (2199). For example, a connected, offline
            // printer with its cover closed and no paper gives 2103. On success, paper near its
            // end gives a warning; otherwise the state is Normal. When status is null, the state
            // keeps its previous value.
            state = if (code != Epos2CallbackCode.CODE_SUCCESS) when {
                it.connection != Printer.TRUE -> State.Error(ExceptionCase.NoResponse.code)
                it.online != Printer.TRUE -> when {
                    it.coverOpen == Printer.TRUE -> State.Error(ExceptionCase.CoverIsOpen.code)
                    it.paper == Printer.PAPER_EMPTY -> State.Error(ExceptionCase.OutOfPaper.code)
                    else -> State.Error(ExceptionCase.Offline.code)
                }
                else -> State.Error(ExceptionCase.Unknown.code)
            } else
                if (it.paper == Printer.PAPER_NEAR_END)
                    State.Warning(GeneralWarningCase.PaperNearEnd.code)
                else State.Normal
        }
        // Counting down comes last, so execute resumes only after the status and state are set. It
        // happens even when no job is held, so execute is never left waiting in that case.
        lock.get()?.countDown()
    }

    override fun onDestroy() {
        disconnect()
    }

    /**
     * Epos2Exception from disconnect is dropped silently, and any other exception is logged. The
     * buffer is cleared in every case, so commands queued for one job cannot carry over into the
     * next.
     */
    private fun disconnect() {
        try {
            printer.disconnect()
        } catch (e: Exception) {
            if (e !is Epos2Exception) {
                Logger.e(e, "unexpected error")
            }
        } finally {
            printer.clearCommandBuffer()
        }
    }

    /**
     * Maps an SDK error status to a readable message. An unlisted status falls back to "Error
     * state: " followed by the number.
     */
    private fun formatEpsonErrorState(errorStatus: Int): String =
            when (errorStatus) {
                Epos2Exception.ERR_PARAM -> "ERR_PARAM: An invalid parameter was passed."
                Epos2Exception.ERR_CONNECT -> "ERR_CONNECT: Failed to open the device."
                Epos2Exception.ERR_TIMEOUT -> "ERR_TIMEOUT: Failed to communicate with the devices within the specified time."
                Epos2Exception.ERR_MEMORY -> "ERR_MEMORY: Necessary memory could not be allocated."
                Epos2Exception.ERR_ILLEGAL -> "ERR_ILLEGAL: Tried to start communication with a printer with which communication had been already established."
                Epos2Exception.ERR_PROCESSING -> "ERR_PROCESSING: Could not run the process."
                Epos2Exception.ERR_NOT_FOUND -> "ERR_NOT_FOUND: The device could not be found."
                Epos2Exception.ERR_IN_USE -> "ERR_IN_USE: The device was in use."
                Epos2Exception.ERR_TYPE_INVALID -> "ERR_TYPE_INVALID: The device type is different."
                Epos2Exception.ERR_DISCONNECT -> "ERR_DISCONNECT"
                Epos2Exception.ERR_ALREADY_OPENED -> "ERR_ALREADY_OPENED"
                Epos2Exception.ERR_ALREADY_USED -> "ERR_ALREADY_USED"
                Epos2Exception.ERR_BOX_COUNT_OVER -> "ERR_BOX_COUNT_OVER"
                Epos2Exception.ERR_BOX_CLIENT_OVER -> "ERR_BOX_CLIENT_OVER"
                Epos2Exception.ERR_UNSUPPORTED -> "ERR_UNSUPPORTED"
                Epos2Exception.ERR_FAILURE -> "ERR_FAILURE: An unknown error occurred."
                else -> String.format("Error state: %d", errorStatus)
            }

    /**
     * Convert Epson error code to Print Station error code
     */
    private fun formatEpsonErrorCode(errorStatus: Int): Int =
            String.format("2%03d", errorStatus).toInt()

    /**
     * Printer-level failure reasons with codes 2100 to 2103 and 2199. onPtrReceive reads only
     * their code, which it stores as the printer state.
     */
    sealed class ExceptionCase(val code: Int, message: String) : Exception(message) {
        object NoResponse : ExceptionCase(2100, "PRINTER NO RESPONSE")

        object Offline : ExceptionCase(2101, "OFFLINE")

        object CoverIsOpen : ExceptionCase(2102, "COVER OPEN")

        object OutOfPaper : ExceptionCase(2103, "PAPER EMPTY")

        object Unknown : ExceptionCase(2199, "UNKNOWN")
    }
}
