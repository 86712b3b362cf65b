/*
 * Sends one print job at a time to the device printer service reached through PrinterUtil. execute
 * checks the printer status, appends a single image or text item, starts printing and then waits
 * up to one minute on a latch. The latch is released by Callback when the service reports its
 * result. The initialized flag is shared by every instance, while the lock latch is shared only
 * between execute and Callback. checkStatus turns service status codes into N5Exception objects,
 * whose codes end up in State.Error and in cancelled job statuses.
 */
package app.printer

import android.content.Context
import android.graphics.Bitmap
import com.jaltetix.n5.lib.exception.NoInitPrinterException
import com.jaltetix.n5.lib.util.PrinterUtil
import com.jaltetix.n5.server.aidl.IOnPrintCallback
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.printer.PrintJob
import com.fenletor.printstation.printer.PrintStationPrinter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class NexgoN5Printer(
    context: Context,
    preferencePrinter: PreferencePrinter,
    listener: Listener,
) : PrintStationPrinter(
    context = context,
    preference = preferencePrinter,
    listener = listener,
) {

    companion object {
        //<editor-fold desc="Initializer">
        private val initialized = AtomicBoolean(false)

        /**
         * Reads a flag kept in the companion, so one successful init covers every instance in the
         * process.
         */
        val isInitialized: Boolean
            get() = initialized.get()

        fun init(
            context: Context,
        ) {
            // The flag is set only after initPrinter returns. If initPrinter throws, the flag
            // stays false and the next constructor or execute call tries again.
            PrinterUtil.initPrinter(context)
            initialized.set(true)
        }
        //</editor-fold>
    }

    /**
     * A single Callback instance is reused for every print started by this printer.
     */
    private val callback = Callback()

    /**
     * Holds the latch for the print in flight. execute stores a fresh one before startPrint so
     * that Callback's countDown releases that same call.
     */
    private val lock = AtomicReference<CountDownLatch?>(null)

    //<editor-fold desc="PrintStationPrinter">
    init {
        // A NoInitPrinterException here is swallowed. execute retries init, and a failure there
        // lands in the generic catch, which records code 5199.
        if (!isInitialized) {
            try {
                init(context = context)
            } catch (exception: NoInitPrinterException) {
                // Do nothing.
            }
        }
    }

    /**
     * Status is checked both before and after appending content, so an append failure surfaces
     * before startPrint is called.
     */
    override suspend fun execute(printJob: PrintJob) {
        try {
            if (!isInitialized) {
                init(context = context)
            }

            // Check Status
            checkStatus(code = PrinterUtil.getStatus())

            // Add content
            when (val data = printJob.data) {
                is PrintJob.Data.Base64Image, is PrintJob.Data.ImageFile -> {
                    // The else branch cannot be reached, because the outer branch matches only
                    // these two data types.
                    val bitmap: Bitmap = when (data) {
                        is PrintJob.Data.ImageFile -> data.newBitmap()
                            ?: throw PrintJob.ExceptionCase.ReadImageFileError
                        is PrintJob.Data.Base64Image -> data.newBitmap()
                            ?: throw PrintJob.ExceptionCase.InvalidBase64ImageError
                        else -> TODO("not implemented")
                    }
                    PrinterUtil.mPrinterService
                        .appendImage(bitmap, 1)
                    // The bitmap is recycled as soon as appendImage returns, so it must not be
                    // used after this point.
                    bitmap.recycle()
                }

                is PrintJob.Data.Text -> {
                    PrinterUtil.mPrinterService.appendPrnStr(
                        data.value,
                        24,
                        1,
                        false,
                    )
                }
                else -> {}
            }

            // Check Status
            checkStatus(code = PrinterUtil.getStatus())

            // Print
            lock.set(CountDownLatch(1))
            PrinterUtil.mPrinterService.startPrint(true, callback)
            // The await result is ignored. After one minute without a callback, execute returns
            // without setting a status, and a late callback still updates printingPrintJob.
            lock.get()?.await(1, TimeUnit.MINUTES)
        } catch (exception: PrintJob.ExceptionCase) {
            // Data errors such as unreadable image input cancel the job but leave the printer
            // state unchanged.
            printJob.status = (PrintJob.Status.Cancelled(reason = exception))
        } catch (exception: N5Exception) {
            // The printer state gets the specific code, for example 5005, but the job's cancel
            // reason always uses 5199. This differs from Callback, which passes exception.code to
            // the job.
            state = (State.Error(reason = exception.code))
            printJob.status = (PrintJob.Status.Cancelled(
                reason = PrintJob.ExceptionCase.UnknownError(
                    code = N5Exception.Unknown.code,
                )
            ))
        } catch (exception: Exception) {
            state = (State.Error(reason = N5Exception.Unknown.code))
            printJob.status = (PrintJob.Status.Cancelled(
                reason = PrintJob.ExceptionCase.UnknownError(
                    code = N5Exception.Unknown.code,
                )
            ))
        }
    }

    /**
     * Maps a service status to an exception. For example, -1005 throws PaperLack with code 5005.
     * Any unlisted value, including -1999, throws Unknown with code 5199.
     */
    internal fun checkStatus(code: Int) {
        when (code) {
            N5Status.Success.value -> {
                // Do nothing
            }
            N5Status.Fail.value -> throw N5Exception.Failed
            N5Status.PrintFail.value -> throw N5Exception.PrintFailed
            N5Status.AddPrnStrFail.value -> throw N5Exception.AddPrnStrFail
            N5Status.AddImgFail.value -> throw N5Exception.AddImgFail
            N5Status.Busy.value -> throw N5Exception.Busy
            N5Status.PaperLack.value -> throw N5Exception.PaperLack
            N5Status.WrongPackage.value -> throw N5Exception.WrongPackage
            N5Status.Fault.value -> throw N5Exception.Fault
            N5Status.TooHot.value -> throw N5Exception.TooHot
            N5Status.UnFinished.value -> throw N5Exception.UnFinished
            N5Status.NoDevice.value -> throw N5Exception.NoDevice
            else -> throw N5Exception.Unknown
        }
    }

    override fun onDestroy() {
        // Do nothing.
    }

    /**
     * Updates state and printingPrintJob from the service's reported result, then releases the
     * waiting execute call.
     */
    private inner class Callback : IOnPrintCallback.Stub() {
        override fun onPrintResult(resultCode: Int) {
            try {
                this@NexgoN5Printer.checkStatus(code = resultCode)
                this@NexgoN5Printer.state = (State.Normal)
                this@NexgoN5Printer.printingPrintJob.get()?.status = (PrintJob.Status.Completed)
            } catch (exception: N5Exception) {
                this@NexgoN5Printer.state = (State.Error(reason = exception.code))
                this@NexgoN5Printer.printingPrintJob.get()?.status = (PrintJob.Status.Cancelled(
                    reason = PrintJob.ExceptionCase.UnknownError(
                        code = exception.code,
                    )
                ))
            }

            // This runs after the try/catch. Since checkStatus throws only N5Exception, the latch
            // is released on both success and failure.
            this@NexgoN5Printer.lock.get()?.countDown()
        }
    }
    //</editor-fold>

    //<editor-fold desc="N5">
    internal sealed class N5Exception(
        val code: Int,
        message: String,
    ) : Exception(message) {
        /**
         * Codes run from 5000 to 5010, following the status order. Unknown is kept apart at 5199.
         */
        object Failed : N5Exception(code = 5000, message = "Failed")

        object PrintFailed : N5Exception(code = 5001, message = "PrintFailed")
        object AddPrnStrFail : N5Exception(code = 5002, message = "AddPrnStrFail")
        object AddImgFail : N5Exception(code = 5003, message = "AddImgFail")
        object Busy : N5Exception(code = 5004, message = "Busy")
        object PaperLack : N5Exception(code = 5005, message = "PaperLack")
        object WrongPackage : N5Exception(code = 5006, message = "WrongPackage")
        object Fault : N5Exception(code = 5007, message = "Fault")
        object TooHot : N5Exception(code = 5008, message = "TooHot")
        object UnFinished : N5Exception(code = 5009, message = "UnFinished")
        object NoDevice : N5Exception(code = 5010, message = "NoDevice")

        object Unknown : N5Exception(code = 5199, message = "Error")
    }

    /**
     * Error has no branch in checkStatus, so it falls through to Unknown.
     */
    private enum class N5Status(val value: Int) {
        Success(value = 0),
        Fail(value = -1),

        PrintFail(value = -1001),
        AddPrnStrFail(value = -1002),
        AddImgFail(value = -1003),
        Busy(value = -1004),
        PaperLack(value = -1005),
        WrongPackage(value = -1006),
        Fault(value = -1007),
        TooHot(value = -1008),
        UnFinished(value = -1009),
        NoDevice(value = -1010),

        Error(value = -1999),
    }
    //</editor-fold>
}
