/*
 * Drives a Star printer through StarIO. The constructor maps the configured model name to a
 * port-settings string and a command emulation. execute opens a port, builds one document from the
 * job's data, writes it inside a checked block and reads back the printer status. The open port is
 * kept in an atomic reference so that the error path can query its status and releasePort can free
 * it, both from the finally block and from onDestroy. Image decoding errors cancel only the job.
 * Port errors cancel the job and also set an Error state with a 3000-series code.
 */
package com.fenletor.printstation.printer

import android.content.Context
import android.graphics.Bitmap
import com.starmicronics.stario.StarIOPort
import com.starmicronics.stario.StarIOPortException
import com.starmicronics.starioextension.ICommandBuilder
import com.starmicronics.starioextension.StarIoExt
import com.fenletor.printstation.R
import com.fenletor.printstation.model.PreferencePrinter
import java.util.concurrent.atomic.AtomicReference

/**
 * Construction throws IllegalArgumentException when the brand is not STAR or the model name
 * matches none of the listed resource strings.
 */
class StarPrinter(
    context: Context,
    preferencePrinter: PreferencePrinter,
    listener: PrintStationPrinter.Listener
) : PrintStationPrinter(
    context,
    preferencePrinter,
    listener
) {

    /**
     * Each case carries a numeric code (3000–3006, 3999 for unknown) that becomes the job's
     * UnknownError code and the Error state code.
     */
    abstract class ExceptionCase private constructor(val code: Int, message: String) : Exception(message) {

        object CoverIsOpen : ExceptionCase(3000, "COVER OPEN")
        object AutoCutterError : ExceptionCase(3001, "AUTO CUTTER ERROR OCCURS")
        object Offline : ExceptionCase(3002, "OFFLINE")
        object OverTemperature : ExceptionCase(3003, "STOPPED BY HEAD TEMPERATURE")
        object OutOfPaper : ExceptionCase(3004, "PAPER EMPTY")
        object ReceiveBufferOverflow : ExceptionCase(3005, "RECEIVED BUFFER IS FULL")
        object UnrecoverableError : ExceptionCase(3006, "UNRECOVERABLE ERROR OCCURS")
        /**
         * Used when the status query fails, when no status flag is set, or when no port is held.
         */
        object Unknown : ExceptionCase(3999, "UNKNOWN")

    }

    /**
     * The preference target is passed to getPort unchanged as the port name.
     */
    private val portName = preferencePrinter.target
    private val emulation: StarIoExt.Emulation
    private val portSettings: String
    /**
     * Holds the port from the latest getPort call so the catch and finally blocks can reach it. It
     * is null until the first execute.
     */
    private val printer = AtomicReference<StarIOPort?>(null)

    init {
        require(preferencePrinter.brand == PreferencePrinter.Brand.STAR)
        // The stored model must equal a resource string's text exactly, because each when below
        // compares against context.getString results.
        val modelName = preference.model
        // Port settings depend on the printer model
        portSettings = when (modelName) {
            // Both when blocks list the same 22 model names. A name added to only one of them
            // still fails in the other's else branch.
            context.getString(R.string.starPrinter_mCPrint2),
            context.getString(R.string.starPrinter_mCPrint3),
            context.getString(R.string.starPrinter_mPOP),
            context.getString(R.string.starPrinter_FVP10),
            context.getString(R.string.starPrinter_TSP100),
            context.getString(R.string.starPrinter_TSP650II),
            context.getString(R.string.starPrinter_TSP700II),
            context.getString(R.string.starPrinter_TSP800II),
            context.getString(R.string.starPrinter_SP700) -> ""
            // The plain variants (SMS210i, SMT400i and the rest) get "mini" here and EscPosMobile
            // below. Their StarPRNT variants get "Portable" and StarPRNT, so the same hardware
            // name picks different settings.
            context.getString(R.string.starPrinter_SMS210i),
            context.getString(R.string.starPrinter_SMS220i),
            context.getString(R.string.starPrinter_SMS230i),
            context.getString(R.string.starPrinter_SMT300iT300),
            context.getString(R.string.starPrinter_SMT400i) -> "mini"
            context.getString(R.string.starPrinter_SMS210iStarPRNT),
            context.getString(R.string.starPrinter_SMS220iStarPRNT),
            context.getString(R.string.starPrinter_SMS230iStarPRNT),
            context.getString(R.string.starPrinter_SMT300iT300StarPRNT),
            context.getString(R.string.starPrinter_SMT400iStarPRNT),
            context.getString(R.string.starPrinter_SML200),
            context.getString(R.string.starPrinter_SML300) -> "Portable"
            context.getString(R.string.starPrinter_BSC10) -> "escpos"
            else -> throw IllegalArgumentException()
        }
        // Command emulation depends on the printer model
        emulation = when (modelName) {
            context.getString(R.string.starPrinter_mCPrint2),
            context.getString(R.string.starPrinter_mCPrint3),
            context.getString(R.string.starPrinter_mPOP),
            context.getString(R.string.starPrinter_SMS210iStarPRNT),
            context.getString(R.string.starPrinter_SMS220iStarPRNT),
            context.getString(R.string.starPrinter_SMS230iStarPRNT),
            context.getString(R.string.starPrinter_SMT300iT300StarPRNT),
            context.getString(R.string.starPrinter_SMT400iStarPRNT),
            context.getString(R.string.starPrinter_SML200),
            context.getString(R.string.starPrinter_SML300) -> StarIoExt.Emulation.StarPRNT
            context.getString(R.string.starPrinter_FVP10),
            context.getString(R.string.starPrinter_TSP650II),
            context.getString(R.string.starPrinter_TSP700II),
            context.getString(R.string.starPrinter_TSP800II) -> StarIoExt.Emulation.StarLine
            context.getString(R.string.starPrinter_SMS210i),
            context.getString(R.string.starPrinter_SMS220i),
            context.getString(R.string.starPrinter_SMS230i),
            context.getString(R.string.starPrinter_SMT300iT300),
            context.getString(R.string.starPrinter_SMT400i) -> StarIoExt.Emulation.EscPosMobile
            context.getString(R.string.starPrinter_TSP100) -> StarIoExt.Emulation.StarGraphic
            context.getString(R.string.starPrinter_BSC10) -> StarIoExt.Emulation.EscPos
            context.getString(R.string.starPrinter_SP700) -> StarIoExt.Emulation.StarDotImpact
            else -> throw IllegalArgumentException()
        }
    }

    override suspend fun execute(printJob: PrintJob) {
        try {
            // The third argument is the open timeout, 10000 ms. The port is stored before anything
            // else so a later failure can still query and release it.
            with(StarIOPort.getPort(portName, portSettings, 10000, context)) {
                printer.set(this)
                // beginCheckedBlock and endCheckedBlock bracket the write, so the status read
                // afterwards reflects the outcome of this job.
                beginCheckedBlock()

                // Create commands
                val builder = StarIoExt.createCommandBuilder(emulation)
                builder.beginDocument()
                when (printJob.data) {
                    is PrintJob.Data.ImageFile,
                    is PrintJob.Data.Base64Image -> {
                        // A null bitmap throws a PrintJob.ExceptionCase, which the first catch
                        // turns into a cancelled job without changing the printer state.
                        val bitmap: Bitmap = when (printJob.data) {
                            is PrintJob.Data.ImageFile -> printJob.data.newBitmap() ?: throw PrintJob.ExceptionCase.ReadImageFileError
                            is PrintJob.Data.Base64Image -> printJob.data.newBitmap() ?: throw PrintJob.ExceptionCase.InvalidBase64ImageError
                            else -> TODO("not implemented")
                        }
                        builder.appendBitmap(bitmap,false)
                        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed)
                        // Recycling must stay after appendBitmap, which is the last use of the
                        // bitmap.
                        bitmap.recycle()
                    }
                    is PrintJob.Data.Text -> {
                        builder.appendFontStyle(ICommandBuilder.FontStyleType.A)
                        // Kotlin's toByteArray encodes the text as UTF-8. Font A is selected
                        // before the text, and a partial cut with feed follows it.
                        builder.append(printJob.data.value.toByteArray())
                        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed)
                    }
                    is PrintJob.Data.Commands -> {
                        // Raw commands are appended as given, with no cut added, so the job's
                        // bytes must carry their own cut if one is wanted.
                        builder.append(printJob.data.value)
                    }
                }
                builder.endDocument()

                // Print
                writePort(builder.commands,0, builder.commands.size)

                // Check results
                val status = endCheckedBlock()
                // Success sets Completed and then either Normal or a PaperNearEnd warning. An
                // offline result throws instead, so it goes through the same status lookup as any
                // port error.
                if (!status.offline) {
                    printJob.status = PrintJob.Status.Completed
                    state = (
                        if(status.receiptPaperNearEmptyInner)
                            State.Warning(GeneralWarningCase.PaperNearEnd.code)
                        else
                            State.Normal
                    )
                }else if (status.offline){
                    throw StarIOPortException("print failure")
                }
            }
        } catch (exception: PrintJob.ExceptionCase) {
            // An unreadable image cancels only this job and leaves the printer state
            // unchanged.
            printJob.status = PrintJob.Status.Cancelled(exception)
        } catch (exception: StarIOPortException) {
            val code = try {
                // The first matching flag wins. For example, cover open together with paper empty
                // yields 3000, not 3004. Null falls through to 3999.
                printer.get()?.retreiveStatus()?.run {
                    when {
                        coverOpen -> ExceptionCase.CoverIsOpen.code
                        cutterError -> ExceptionCase.AutoCutterError.code
                        overTemp -> ExceptionCase.OverTemperature.code
                        receiptPaperEmpty -> ExceptionCase.OutOfPaper.code
                        receiveBufferOverflow -> ExceptionCase.ReceiveBufferOverflow.code
                        unrecoverableError -> ExceptionCase.UnrecoverableError.code
                        offline -> ExceptionCase.Offline.code
                        else -> null
                    }
                }
            } catch (exception: StarIOPortException) {
                // A failing status query is swallowed, so it does not replace the original error
                // and the code falls back to Unknown.
                null
            } ?: ExceptionCase.Unknown.code
            // The same code is given to both the cancelled job and the printer's Error state.
            printJob.status = PrintJob.Status.Cancelled(PrintJob.ExceptionCase.UnknownError(code))
            state = State.Error(code)
        } finally {
            // The port is released after every outcome, including success.
            releasePort()
        }
    }

    override fun onDestroy() {
        // Releases whatever port the reference still holds when the printer is torn down.
        releasePort()
    }

    /**
     * Exceptions from releasePort are swallowed, so cleanup never throws out of execute or
     * onDestroy. Nothing is done when no port was ever obtained.
     */
    private fun releasePort() =
        printer.get()?.run {
            try {
                StarIOPort.releasePort(this)
            }catch (exception: StarIOPortException) {
            }
        }

}
