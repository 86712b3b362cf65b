/*
 * Drives the built-in Sunmi printer through the Sunmi printer service. execute binds the service
 * and waits up to five seconds on the lock latch. It then checks the printer status, sends the job
 * inside a printer buffer, waits on printingLock, and unbinds in its finally block. Status
 * broadcasts from the service reach the inner receiver, which records them in sunmiState, maps
 * them onto state, cancels the job in printingPrintJob on errors and releases lock. Errors appear
 * as numeric codes: 41xx for service and call failures, 42xx for broadcast states, and 4 followed
 * by a three-digit status for polled states.
 */
package app.printer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.RemoteException
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterException
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.printer.PrintJob
import com.fenletor.printstation.printer.PrintStationPrinter
import com.orhanobut.logger.Logger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class SunmiPrinter : PrintStationPrinter {
    /**
     * Registers itself in init, so constructing it is enough to start receiving. As an inner class
     * it writes the outer printer's fields. deInitSunmiPrinterService unregisters it only when it
     * is stored in sunmiPrinterReceiver.
     */
    inner class SunmiPrinterReceiver(context: Context) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An action outside the fourteen listed falls to NORMAL_ACTION and is therefore
            // treated as ready, which clears an earlier error state.
            sunmiState = when (intent.action) {
                PrinterActionCase.INIT_ACTION.action -> PrinterActionCase.INIT_ACTION
                PrinterActionCase.FIRMWARE_UPDATING_ACITON.action -> PrinterActionCase.FIRMWARE_UPDATING_ACITON
                PrinterActionCase.NORMAL_ACTION.action -> PrinterActionCase.NORMAL_ACTION
                PrinterActionCase.ERROR_ACTION.action -> PrinterActionCase.ERROR_ACTION
                PrinterActionCase.OUT_OF_PAPER_ACTION.action -> PrinterActionCase.OUT_OF_PAPER_ACTION
                PrinterActionCase.OVER_HEATING_ACITON.action -> PrinterActionCase.OVER_HEATING_ACITON
                PrinterActionCase.NORMAL_HEATING_ACITON.action -> PrinterActionCase.NORMAL_HEATING_ACITON
                PrinterActionCase.COVER_OPEN_ACTION.action -> PrinterActionCase.COVER_OPEN_ACTION
                PrinterActionCase.COVER_ERROR_ACTION.action -> PrinterActionCase.COVER_ERROR_ACTION
                PrinterActionCase.KNIFE_ERROR_ACTION_1.action -> PrinterActionCase.KNIFE_ERROR_ACTION_1
                PrinterActionCase.KNIFE_ERROR_ACTION_2.action -> PrinterActionCase.KNIFE_ERROR_ACTION_2
                PrinterActionCase.FIRMWARE_FAILURE_ACITON.action -> PrinterActionCase.FIRMWARE_FAILURE_ACITON
                PrinterActionCase.PRINTER_NON_EXISTENT_ACITON.action -> PrinterActionCase.PRINTER_NON_EXISTENT_ACITON
                PrinterActionCase.BLACKLABEL_NON_EXISTENT_ACITON.action -> PrinterActionCase.BLACKLABEL_NON_EXISTENT_ACITON
                else -> PrinterActionCase.NORMAL_ACTION
            }

            if (isSunmiStateNormal)
                state = PrintStationPrinter.State.Normal
            else {
                // state is assigned before the job is cancelled because the cancel reason reads
                // state.code. For example, OUT_OF_PAPER_ACTION gives Error(4204) and
                // UnknownError(4204).
                state = PrintStationPrinter.State.Error(sunmiState.code)
                printingPrintJob.get()?.status = PrintJob.Status.Cancelled(
                    PrintJob.ExceptionCase.UnknownError(state.code)
                )
            }

            // Releases whichever wait last armed lock, so a broadcast ends the wait in execute or
            // in printerState early. With no latch set this does nothing, and counting down an
            // already released latch has no effect.
            lock.get()?.countDown()
        }

        init {
            // Filters exactly the fourteen actions that the when above maps.
            IntentFilter().apply{
                addAction(PrinterActionCase.INIT_ACTION.action)
                addAction(PrinterActionCase.FIRMWARE_UPDATING_ACITON.action)
                addAction(PrinterActionCase.NORMAL_ACTION.action)
                addAction(PrinterActionCase.ERROR_ACTION.action)
                addAction(PrinterActionCase.OUT_OF_PAPER_ACTION.action)
                addAction(PrinterActionCase.OVER_HEATING_ACITON.action)
                addAction(PrinterActionCase.NORMAL_HEATING_ACITON.action)
                addAction(PrinterActionCase.COVER_OPEN_ACTION.action)
                addAction(PrinterActionCase.COVER_ERROR_ACTION.action)
                addAction(PrinterActionCase.KNIFE_ERROR_ACTION_1.action)
                addAction(PrinterActionCase.KNIFE_ERROR_ACTION_2.action)
                addAction(PrinterActionCase.FIRMWARE_FAILURE_ACITON.action)
                addAction(PrinterActionCase.PRINTER_NON_EXISTENT_ACITON.action)
                addAction(PrinterActionCase.BLACKLABEL_NON_EXISTENT_ACITON.action)
            }.let { filter -> context.registerReceiver(this, filter) }
        }
    }

    internal var sunmiPrinterService: SunmiPrinterService? = null
    internal var sunmiPrinterReceiver: SunmiPrinterReceiver? = null
    /**
     * Last status broadcast received. It starts as NORMAL_ACTION, so printerState's fallback reads
     * as ready if no broadcast has arrived yet.
     */
    var sunmiState: PrinterActionCase = PrinterActionCase.NORMAL_ACTION
    /** The printhead's temperature back to normal is a recovery, not an error. */
    private val isSunmiStateNormal get() =
        sunmiState == PrinterActionCase.NORMAL_ACTION || sunmiState == PrinterActionCase.NORMAL_HEATING_ACITON

    /**
     * Shared by the bind wait in execute and the status fallback in printerState, and counted down
     * by the receiver. Each wait stores a fresh latch first, replacing the previous one.
     */
    var lock: AtomicReference<CountDownLatch?> = AtomicReference<CountDownLatch?>(null)
    /**
     * Set before the job is sent and awaited with no timeout at the end of execute.
     */
    var printingLock: AtomicReference<CountDownLatch?> = AtomicReference<CountDownLatch?>(null)

    /**
     * Maps each printer-service broadcast action to a 42xx code used as the error state. Because
     * each object is an Exception, it also carries a readable message.
     */
    sealed class PrinterActionCase(val code: Int, val action: String, message: String): Exception(message) {
        object INIT_ACTION : PrinterActionCase(4200, "woyou.aidlservice.jiuv5.INIT_ACTION", "Preparing the printer")
        object FIRMWARE_UPDATING_ACITON : PrinterActionCase(4201, "woyou.aidlservice.jiuv5.FIRMWARE_UPDATING_ACITON", "Updating the printer")
        object NORMAL_ACTION : PrinterActionCase(4202, "woyou.aidlservice.jiuv5.NORMAL_ACTION", "Ready to print")
        object ERROR_ACTION : PrinterActionCase(4203, "woyou.aidlservice.jiuv5.ERROR_ACTION", "Print error")
        object OUT_OF_PAPER_ACTION : PrinterActionCase(4204, "woyou.aidlservice.jiuv5.OUT_OF_PAPER_ACTION", "Out of paper")
        object OVER_HEATING_ACITON : PrinterActionCase(4205, "woyou.aidlservice.jiuv5.OVER_HEATING_ACITON", "Overheated printhead")
        object NORMAL_HEATING_ACITON : PrinterActionCase(4206, "woyou.aidlservice.jiuv5.NORMAL_HEATING_ACITON", "The temperature of the printhead is back to normal")
        object COVER_OPEN_ACTION : PrinterActionCase(4207, "woyou.aidlservice.jiuv5.COVER_OPEN_ACTION", "Open the lid")
        object COVER_ERROR_ACTION : PrinterActionCase(4208, "woyou.aidlservice.jiuv5.COVER_ERROR_ACTION", "Something went wrong when closing the lid")
        object KNIFE_ERROR_ACTION_1 : PrinterActionCase(4209, "woyou.aidlservice.jiuv5.KNIFE_ERROR_ACTION_1", "Cutter error1 - block")
        object KNIFE_ERROR_ACTION_2 : PrinterActionCase(4210, "woyou.aidlservice.jiuv5.KNIFE_ERROR_ACTION_2", "Cutter error2 - fixed")
        object FIRMWARE_FAILURE_ACITON : PrinterActionCase(4211, "woyou.aidlservice.jiuv5.FIRMWARE_FAILURE_ACITON", "Failed to upgrade the printer firmware")
        object PRINTER_NON_EXISTENT_ACITON : PrinterActionCase(4212, "woyou.aidlservice.jiuv5.PRINTER_NON_EXISTENT_ACITON", "No printer has been found")
        object BLACKLABEL_NON_EXISTENT_ACITON : PrinterActionCase(4213, "woyou.aidlservice.jiuv5.BLACKLABEL_NON_EXISTENT_ACITON", "No black mark has been found")
    }

    /**
     * Codes for failures around the service itself. execute uses NoSunmiPrinterService when
     * binding yields no service and Unknown when a remote call throws.
     */
    sealed class ExceptionCase(val code: Int, message: String): Exception(message) {
        object NoSunmiPrinterService : ExceptionCase(4100, "No Sunmi Printer Service")
        object RunPrintingFailed : ExceptionCase(4101, "Run printing failed")
        object PrintingFailed : ExceptionCase(4102, "Printing failed")
        object CommandNotSupport : ExceptionCase(4103, "command is not support,index #")
        object EncodingNotSupport : ExceptionCase(4104, "# encoding is not support")
        object AddTaskFailed : ExceptionCase(4105, "oops,add task failed (the buffer of the task queue is 10M),please try later")
        object CommandFailed : ExceptionCase(4106, "create command failed")
        object IllegalParameter : ExceptionCase(4107, "Illegal parameter")
        object ParamNullPointer : ExceptionCase(4108, "param found null pointer")
        object Unknown : ExceptionCase(4199, "Unknown")
    }

    override fun onDestroy() {
        // Releases the binding and the receiver if they are still held.
        deInitSunmiPrinterService()
    }

    private fun handleRemoteException(e: RemoteException, task: String) {
        Logger.e("${task}${e.message}")
    }

    /**
     * Each step has its own null check and nulls its field afterwards, so a second call, from
     * execute's finally and then onDestroy, does nothing. InnerPrinterException is dropped
     * silently and any other exception is logged. In either case, an exception while unbinding
     * skips unregistering the receiver, since both steps share one try.
     */
    private fun deInitSunmiPrinterService() {
        try {
            if (sunmiPrinterService != null) {
                // Unbinds with the same callback instance that execute passed to bindService.
                InnerPrinterManager.getInstance().unBindService(context, innerPrinterCallback)
                sunmiPrinterService = null
            }
            // Unregistered also after the service has disconnected.
            if (sunmiPrinterReceiver != null) {
                context.unregisterReceiver(sunmiPrinterReceiver)
                sunmiPrinterReceiver = null
            }
        } catch (e : Exception) {
            if (e !is InnerPrinterException)
                Logger.e(e, "unexpected error")
        }
    }

    private fun formatSunmiErrorCode(code: Int): String {
        // Without a bound service this returns the NoSunmiPrinterService message instead of a
        // description.
        if (sunmiPrinterService == null) return ExceptionCase.NoSunmiPrinterService.message.toString()

        return try {
            when (code) {
                505 -> ""
                1 -> ""
                2 -> ""
                3 -> ""
                4 -> ""
                5 -> ""
                6 -> ""
                7 -> ""
                8 -> ""
                9 -> ""
                else -> ""
            }
        } catch (e: RemoteException) {
            handleRemoteException(e, "updatePrinterState")
            e.message.toString()
        }
    }

    /**
     * A RemoteException is only logged, so a failed cut does not cancel the job.
     */
    private fun cutPaper() {
        try {
            sunmiPrinterService!!.cutPaper(null)
        } catch (e: RemoteException) {
            handleRemoteException(e, "cutPaper")
        }
    }

    /**
     * Tries automatic paper output first. Only if that throws RemoteException does it fall back to
     * four line feeds, and a failure there is also only logged.
     */
    private fun feedPaper() {
        try {
            sunmiPrinterService!!.autoOutPaper(null)
        } catch (e: RemoteException) {
            handleRemoteException(e, "autoOutPaper")

            try {
                sunmiPrinterService!!.lineWrap(4, null)
            } catch (e: RemoteException) {
                handleRemoteException(e, "lineWrap")
            }
        }
    }

    /**
     * Built from this printer and context. Bind and unbind use this one instance.
     */
    private val innerPrinterCallback: InnerPrinterCallback = SunmiConnectionCallback(this, context)

    /**
     * Passed to every print call and to the final buffer commit.
     */
    private val innerResultCallback = SunmiResultCallback(this)

    /**
     * Rejects any printer whose brand is not SUNMI with an IllegalArgumentException, before
     * anything is bound.
     */
    constructor(context: Context, printer: PreferencePrinter, listener: PrintStationPrinter.Listener) : super(context, printer, listener) {
        if (printer.brand != PreferencePrinter.Brand.SUNMI)
            throw IllegalArgumentException()
    }

    /**
     * Polls the printer, updates state and returns whether it can print. Status 1 is the only one
     * taken as ready. Any other status becomes Error with 4 prefixed to the code padded to three
     * digits: 4 gives "4004" and so 4004, and 505 gives 4505. The job in printingPrintJob is then
     * cancelled with that code.
     */
    private fun printerState(): Boolean {
        try {
            val printerStateCode = sunmiPrinterService!!.updatePrinterState()

            Logger.d("Printer State: ${formatSunmiErrorCode(printerStateCode)}")

            if (printerStateCode != 1) {
                // state is set first because the cancel reason below reads state.code.
                state = PrintStationPrinter.State.Error(Integer.parseInt(String.format("4%03d", printerStateCode)))
                printingPrintJob.get()?.status = PrintJob.Status.Cancelled(
                    PrintJob.ExceptionCase.UnknownError(state.code)
                )
                return false
            } else {
                state = PrintStationPrinter.State.Normal
                return true
            }
        } catch (e: RemoteException) {
            // If the poll fails remotely, waits up to five seconds for a status broadcast and
            // answers from sunmiState. With no broadcast, the last known broadcast state decides.
            lock.set(CountDownLatch(1))

            // A status broadcast may never come, so the wait is bounded like the connection's.
            lock.get()?.await(5, TimeUnit.SECONDS)

            return isSunmiStateNormal
        }
    }

    /**
     * Every path ends in deInitSunmiPrinterService, so each job binds and unbinds the service on
     * its own. PrintJob.ExceptionCase and RemoteException do not propagate; they become a
     * cancelled status on printJob.
     */
    override suspend fun execute(printJob: PrintJob) {
        try {
            // Wait for connecting with the sunmi printer service
            lock.set(CountDownLatch(1))

            try {
                // A failed bind is only logged, and the flow goes on to the wait and then the null
                // check.
                InnerPrinterManager.getInstance().bindService(context, innerPrinterCallback)
            } catch (e: InnerPrinterException) {
                Logger.e("InnerPrinterManager bindService: ${e.message}")
            }

            // Returns after five seconds even if nothing released the latch. The null check below
            // then decides whether a service is available.
            lock.get()?.await(5, TimeUnit.SECONDS)

            if (sunmiPrinterService == null) {
                // Code 4100; state is set before the cancel because the reason reads state.code.
                state = PrintStationPrinter.State.Error(ExceptionCase.NoSunmiPrinterService.code)
                printJob.status = PrintJob.Status.Cancelled(
                    PrintJob.ExceptionCase.UnknownError(state.code)
                )

                return
            }

            // printerState has already set the error state, so this only stops. The finally block
            // still unbinds.
            if (! printerState())
                return

            // Wait for completing the printing task
            printingLock.set(CountDownLatch(1))

            // Commands from here on are held in the printer buffer until
            // exitPrinterBufferWithCallback commits them.
            sunmiPrinterService!!.enterPrinterBuffer(true)

            // Images and text get a paper feed and a cut after printing, while raw commands are
            // sent as given with no feed or cut. A bitmap that cannot be built throws a
            // PrintJob.ExceptionCase, which cancels the job with that reason.
            when (val data = printJob.data) {
                is PrintJob.Data.ImageFile, is PrintJob.Data.Base64Image -> {
                    (when (data) {
                        is PrintJob.Data.ImageFile -> data.newBitmap() ?: throw PrintJob.ExceptionCase.ReadImageFileError
                        is PrintJob.Data.Base64Image -> data.newBitmap() ?: throw PrintJob.ExceptionCase.InvalidBase64ImageError
                        else -> TODO("not implemented")
                    }).let {
                        sunmiPrinterService!!.printBitmap(it, innerResultCallback)

                        feedPaper()

                        cutPaper()

                        // Recycled only after the print, feed and cut calls have returned.
                        it.recycle()
                    }
                }
                is PrintJob.Data.Text -> {
                    sunmiPrinterService!!.printText(data.value, innerResultCallback)

                    feedPaper()

                    cutPaper()
                }
                is PrintJob.Data.Commands -> {
                    sunmiPrinterService!!.sendRAWData(data.value, innerResultCallback)
                }
            }

            // Commits everything buffered since enterPrinterBuffer, reporting through
            // innerResultCallback.
            sunmiPrinterService!!.exitPrinterBufferWithCallback(true, innerResultCallback)

            // Blocks with no timeout until printingLock is released.
            printingLock.get()?.await()
        } catch (e: PrintJob.ExceptionCase) {
            printJob.status = PrintJob.Status.Cancelled(e)
        } catch (e: RemoteException) {
            // Any remote call failure during the job maps to code 4199, and the job is cancelled
            // with it.
            state = PrintStationPrinter.State.Error(ExceptionCase.Unknown.code)
            printJob.status = PrintJob.Status.Cancelled(
                PrintJob.ExceptionCase.UnknownError(state.code)
            )
        } finally {
            deInitSunmiPrinterService()
        }
    }
}
