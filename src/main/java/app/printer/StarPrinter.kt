/*
 * Drives a Star receipt printer through the StarIO libraries, one print job per execute call. The
 * constructor turns the configured model name into a port-settings string and a command emulation.
 * execute opens the port and keeps it in a shared reference. It then builds commands from the
 * job's data, writes them inside a checked block, and maps the outcome onto the job status and the
 * printer state. Port errors become numeric codes from PrinterStatusException, and releasePort
 * closes the stored port after every execute and from onDestroy.
 */
package app.printer

import android.content.Context
import com.starmicronics.stario.StarIOPort
import com.starmicronics.stario.StarIOPortException
import com.starmicronics.starioextension.ICommandBuilder
import com.starmicronics.starioextension.StarIoExt
import com.fenletor.printstation.R
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.printer.PrintJob
import com.fenletor.printstation.printer.PrintStationPrinter
import java.util.concurrent.atomic.AtomicReference

/**
 * Construction throws IllegalArgumentException unless the preference names the STAR brand and one
 * of the models listed below, so every instance has both portSettings and emulation set.
 */
class StarPrinter(
    context: Context,
    preferencePrinter: PreferencePrinter,
    listener: Listener
) : PrintStationPrinter(context, preferencePrinter, listener) {

    /**
     * The preference's target is passed unchanged to StarIOPort.getPort as the port name.
     */
    private val portName: String = preferencePrinter.target
    private val portSettings: String
    private val emulation: StarIoExt.Emulation
    /**
     * Holds the port opened by the latest execute so the error path, releasePort and onDestroy can
     * all reach it; it starts empty, so releasePort does nothing before the first connection.
     */
    private val printer = AtomicReference<StarIOPort?>(null)

    init {
        if (preferencePrinter.brand != PreferencePrinter.Brand.STAR) {
            throw IllegalArgumentException()
        }

        val modelName = preferencePrinter.model

        // Each supported model maps to the settings string given to getPort, and an unlisted model
        // throws here, before emulation is computed; for example the SMS210i entry yields "mini"
        // while SMS210iStarPRNT yields "Portable".
        portSettings = when {
            modelName == context.getString(R.string.starPrinter_mCPrint2) -> ""
            modelName == context.getString(R.string.starPrinter_mCPrint3) -> ""
            modelName == context.getString(R.string.starPrinter_mPOP) -> ""
            modelName == context.getString(R.string.starPrinter_FVP10) -> ""
            modelName == context.getString(R.string.starPrinter_TSP100) -> ""
            modelName == context.getString(R.string.starPrinter_TSP650II) -> ""
            modelName == context.getString(R.string.starPrinter_TSP700II) -> ""
            modelName == context.getString(R.string.starPrinter_TSP800II) -> ""
            modelName == context.getString(R.string.starPrinter_SP700) -> ""
            modelName == context.getString(R.string.starPrinter_SMS210i) -> "mini"
            modelName == context.getString(R.string.starPrinter_SMS220i) -> "mini"
            modelName == context.getString(R.string.starPrinter_SMS230i) -> "mini"
            modelName == context.getString(R.string.starPrinter_SMT300iT300) -> "mini"
            modelName == context.getString(R.string.starPrinter_SMT400i) -> "mini"
            modelName == context.getString(R.string.starPrinter_SMS210iStarPRNT) -> "Portable"
            modelName == context.getString(R.string.starPrinter_SMS220iStarPRNT) -> "Portable"
            modelName == context.getString(R.string.starPrinter_SMS230iStarPRNT) -> "Portable"
            modelName == context.getString(R.string.starPrinter_SMT300iT300StarPRNT) -> "Portable"
            modelName == context.getString(R.string.starPrinter_SMT400iStarPRNT) -> "Portable"
            modelName == context.getString(R.string.starPrinter_SML200) -> "Portable"
            modelName == context.getString(R.string.starPrinter_SML300) -> "Portable"
            modelName == context.getString(R.string.starPrinter_BSC10) -> "escpos"
            else -> throw IllegalArgumentException()
        }

        // Must list the same models as portSettings; the emulation chooses the command format the
        // builder emits, so SMS210i gets EscPosMobile, SMS210iStarPRNT gets StarPRNT, and only
        // BSC10 gets EscPos.
        emulation = when {
            modelName == context.getString(R.string.starPrinter_mCPrint2) -> StarIoExt.Emulation.StarPRNT
            modelName == context.getString(R.string.starPrinter_mCPrint3) -> StarIoExt.Emulation.StarPRNT
            modelName == context.getString(R.string.starPrinter_mPOP) -> StarIoExt.Emulation.StarPRNT
            modelName == context.getString(R.string.starPrinter_FVP10) -> StarIoExt.Emulation.StarLine
            modelName == context.getString(R.string.starPrinter_TSP100) -> StarIoExt.Emulation.StarGraphic
            modelName == context.getString(R.string.starPrinter_TSP650II) -> StarIoExt.Emulation.StarLine
            modelName == context.getString(R.string.starPrinter_TSP700II) -> StarIoExt.Emulation.StarLine
            modelName == context.getString(R.string.starPrinter_TSP800II) -> StarIoExt.Emulation.StarLine
            modelName == context.getString(R.string.starPrinter_SP700) -> StarIoExt.Emulation.StarDotImpact
            modelName == context.getString(R.string.starPrinter_SMS210i) -> StarIoExt.Emulation.EscPosMobile
            modelName == context.getString(R.string.starPrinter_SMS220i) -> StarIoExt.Emulation.EscPosMobile
            modelName == context.getString(R.string.starPrinter_SMS230i) -> StarIoExt.Emulation.EscPosMobile
            modelName == context.getString(R.string.starPrinter_SMT300iT300) -> StarIoExt.Emulation.EscPosMobile
            modelName == context.getString(R.string.starPrinter_SMT400i) -> StarIoExt.Emulation.EscPosMobile
            modelName == context.getString(R.string.starPrinter_SMS210iStarPRNT) -> StarIoExt.Emulation.StarPRNT
            modelName == context.getString(R.string.starPrinter_SMS220iStarPRNT) -> StarIoExt.Emulation.StarPRNT
            modelName == context.getString(R.string.starPrinter_SMS230iStarPRNT) -> StarIoExt.Emulation.StarPRNT
            modelName == context.getString(R.string.starPrinter_SMT300iT300StarPRNT) -> StarIoExt.Emulation.StarPRNT
            modelName == context.getString(R.string.starPrinter_SMT400iStarPRNT) -> StarIoExt.Emulation.StarPRNT
            modelName == context.getString(R.string.starPrinter_SML200) -> StarIoExt.Emulation.StarPRNT
            modelName == context.getString(R.string.starPrinter_SML300) -> StarIoExt.Emulation.StarPRNT
            modelName == context.getString(R.string.starPrinter_BSC10) -> StarIoExt.Emulation.EscPos
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Runs one job end to end and reports through printJob.status and state: a data error cancels
     * the job with its own case, a port error cancels it with a status code, and the stored port
     * is released on every path.
     */
    suspend override fun execute(printJob: PrintJob) {
        try {
            // connect
            val port = StarIOPort.getPort(portName, portSettings, 10_000, context)
            // Stored before any later step can fail, so the catch block can query this port's
            // status and finally can release it; if getPort itself throws, nothing new is stored.
            printer.set(port)

            // begin checked block
            port.beginCheckedBlock()

            // generate command
            val builder = StarIoExt.createCommandBuilder(emulation)
            // Each branch appends between beginDocument and endDocument; the image and text
            // branches end with a partial cut with feed, while Commands bytes are appended as
            // given with no cut added.
            builder.beginDocument()
            // If the data is of any other kind, no branch runs and only the begin and end document
            // commands are written.
            @Suppress("NON_EXHAUSTIVE_WHEN_STATEMENT")
            when (val data = printJob.data) {
                is PrintJob.Data.ImageFile -> {
                    // A null bitmap aborts with ReadImageFileError before anything is sent to the
                    // printer; the first catch turns that into a cancelled job without changing
                    // state.
                    val bitmap = data.newBitmap()
                        ?: throw PrintJob.ExceptionCase.ReadImageFileError

                    builder.appendBitmap(bitmap, false)
                    builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed)
                    bitmap.recycle()
                }
                is PrintJob.Data.Base64Image -> {
                    // Same flow as an image file, except that a payload yielding no bitmap cancels
                    // the job with InvalidBase64ImageError.
                    val bitmap = data.newBitmap()
                        ?: throw PrintJob.ExceptionCase.InvalidBase64ImageError

                    builder.appendBitmap(bitmap, false)
                    builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed)
                    bitmap.recycle()
                }
                is PrintJob.Data.Text -> {
                    builder.appendFontStyle(ICommandBuilder.FontStyleType.A)
                    // Font style A is selected first, then toByteArray with no argument encodes
                    // the text as UTF-8.
                    builder.append(data.value.toByteArray())
                    builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed)
                }
                is PrintJob.Data.Commands -> {
                    builder.append(data.value)
                }
            }
            builder.endDocument()

            // The finished byte array is written in one call covering offset 0 through its full
            // length.
            val commands = builder.commands

            // print
            port.writePort(commands, 0, commands.size)

            // end checked block and get result
            val status = port.endCheckedBlock()

            // The checked-block status decides the outcome: online means the job completed, and
            // offline is rethrown as a port exception so it goes through the same status lookup as
            // connection and write failures.
            @Suppress("NON_EXHAUSTIVE_WHEN_STATEMENT")
            when (status.offline) {
                false -> {
                    printJob.status = PrintJob.Status.Completed
                    // A completed job still leaves the printer in Warning with the PaperNearEnd
                    // code when the inner near-empty flag is set; otherwise state goes back to
                    // Normal.
                    state = if (status.receiptPaperNearEmptyInner) {
                        State.Warning(GeneralWarningCase.PaperNearEnd.code)
                    } else {
                        State.Normal
                    }
                }
                true -> {
                    // deal with the result
                    throw StarIOPortException("print failure")
                }
            }
        } catch (exceptionCase: PrintJob.ExceptionCase) {
            // Data errors keep their specific case and leave state unchanged.
            printJob.status = PrintJob.Status.Cancelled(exceptionCase)
        } catch (portException: StarIOPortException) {
            // deal with exceptions in general
            val port = printer.get()
            // Flags are checked in a fixed order and the first one set wins, so with cover open
            // and paper empty both true the code is 3000, not 3004; no stored port, a failed
            // status read, or no flag set all end at 3999.
            val errorCode = port?.let {
                try {
                    val status = it.retreiveStatus()

                    when {
                        status.coverOpen -> {
                            PrinterStatusException.CoverOpenException.code
                        }
                        status.cutterError -> {
                            PrinterStatusException.AutoCutterException.code
                        }
                        status.overTemp -> {
                            PrinterStatusException.OverTemperatureException.code
                        }
                        status.receiptPaperEmpty -> {
                            PrinterStatusException.OutOfPaperException.code
                        }
                        status.receiveBufferOverflow -> {
                            PrinterStatusException.ReceiveBufferOverflowException.code
                        }
                        status.unrecoverableError -> {
                            PrinterStatusException.UnrecoverableErrorException.code
                        }
                        status.offline -> {
                            PrinterStatusException.OfflineException.code
                        }
                        else -> {
                            null
                        }
                    }
                } catch (ignored: StarIOPortException) {
                    null
                }
            } ?: PrinterStatusException.UnknownException.code

            // The same code goes into both the job's UnknownError and the Error state, so
            // listeners of either see which condition stopped printing.
            printJob.status = PrintJob.Status.Cancelled(PrintJob.ExceptionCase.UnknownError(errorCode))
            state = State.Error(errorCode)
        } finally {
            // Runs after success and failure alike, so each execute releases the stored port
            // before returning or propagating.
            releasePort()
        }
    }

    /**
     * Releases whatever port is stored, covering an instance torn down without a finished execute.
     */
    override fun onDestroy() {
        releasePort()
    }

    /**
     * Release errors are swallowed, so calling this both from execute's finally and from onDestroy
     * does not surface a StarIOPortException.
     */
    private fun releasePort() {
        printer.get()?.let {
            try {
                StarIOPort.releasePort(it)
            } catch (e: StarIOPortException) {
                // do nothing
            }
        }
    }

    /**
     * Each case pairs a numeric code with a message; in this file only the code values are read
     * and the objects are never thrown, with 3999 used when no specific condition is identified.
     */
    sealed class PrinterStatusException(val code: Int, msg: String) :
        Exception(msg) {
        object CoverOpenException: PrinterStatusException(3000, "COVER OPEN")
        object AutoCutterException: PrinterStatusException(3001, "AUTO CUTTER ERROR OCCURS")
        object OfflineException: PrinterStatusException(3002, "OFFLINE")
        object OverTemperatureException: PrinterStatusException(3003, "STOPPED BY HEAD TEMPERATURE")
        object OutOfPaperException: PrinterStatusException(3004, "PAPER EMPTY")
        object ReceiveBufferOverflowException: PrinterStatusException(3005, "RECEIVED BUFFER IS FULL")
        object UnrecoverableErrorException: PrinterStatusException(3006, "UNRECOVERABLE ERROR OCCURS")

        object UnknownException: PrinterStatusException(3999, "UNKNOWN")
    }
}
