/*
 * Chooses printing helpers and layout figures per printer. Print jobs are dispatched first by the
 * request type and then by brand. Printer objects are built by brand and model, and characters per
 * line and a density factor are looked up from the model. Models are matched by exact equality
 * with string resources, so a stored model only reaches a specific branch if it equals one of
 * those strings. Both factories return Any, so callers cast the result to whatever the chosen
 * renderer builds.
 */
package app.printer.kitchen

import android.content.Context
import app.model.printjob.PrintRequest
import com.fenletor.printstation.R
import com.fenletor.printstation.model.PreferencePrinter.PrinterBrand
import com.fenletor.printstation.model.printjob.KitchenPrintRequest
import com.fenletor.printstation.model.printjob.QueueTicketPrintRequest

class Resources2 {

    companion object {

        fun createPrintJob(
            context: Context,
            brand: PrinterBrand,
            model: String,
            request: PrintRequest,
            requestBySdk: Boolean = false
        ): Any {
            // Kitchen requests are split by brand. Queue ticket requests go to one renderer
            // whatever the brand.
            when (request) {
                is KitchenPrintRequest -> {
                    return when (brand) {
                        PrinterBrand.EPSON -> {
                            // The brand, model and requestBySdk flag are passed through unchanged.
                            KitchenReceipt.createPrintJob(context, brand, model, request, requestBySdk)
                        }
                        PrinterBrand.STAR -> {
                            TODO("not supported")
                        }
                        PrinterBrand.SUNMI -> {
                            TODO("not supported")
                        }
                        PrinterBrand.NEXGO -> {
                            TODO("not supported")
                        }
                        PrinterBrand.ECLINE -> {
                            TODO("not supported")
                        }
                    }
                }
                is QueueTicketPrintRequest -> {
                    // The brand is passed on, so QueueTicketRenderer decides any per-brand
                    // handling.
                    return QueueTicketRenderer.createPrintJob(context, brand, model, request, requestBySdk)
                }
                else -> {
                    TODO("not supported")
                }
            }
        }

        fun getCharsPerLine(
            context: Context,
            orientationCode: Boolean,
            printerModel: String
        ): Int {
            // The flag doubles the count for every model. For example, U220 gives 32 when true and
            // 16 when false, M30 gives 48 or 24, and any other model gives 42 or 21.
            return if (printerModel == context.getString(R.string.epsonPrinter_U220)) {
                if (orientationCode) {
                    32
                } else {
                    16
                }
            } else if (printerModel == context.getString(R.string.epsonPrinter_M30)) {
                if (orientationCode) {
                    48
                } else {
                    24
                }
            } else {
                if (orientationCode) {
                    42
                } else {
                    21
                }
            }
        }

        fun getPrinterDensity(
            context: Context,
            printerBrand: PrinterBrand,
            printerModel: String
        ): Double {
            // Only the Epson branch returns a value. T88, T82 and M30 give 2.0, and every other
            // Epson model, including U220, gives 1.5.
            return when (printerBrand) {
                PrinterBrand.EPSON -> {
                    when (printerModel) {
                        context.getString(R.string.epsonPrinter_T88),
                        context.getString(R.string.epsonPrinter_T82),
                        context.getString(R.string.epsonPrinter_M30) -> {
                            2.0
                        }
                        else -> {
                            1.5
                        }
                    }
                }
                PrinterBrand.STAR -> {
                    TODO("not supported")
                }
                PrinterBrand.SUNMI -> {
                    TODO("not supported")
                }
                PrinterBrand.NEXGO -> {
                    TODO("not supported")
                }
                PrinterBrand.ECLINE -> {
                    TODO("not supported")
                }
            }
        }

        fun createPrinter(
            context: Context,
            printerBrand: PrinterBrand,
            printerModel: String
        ): Any {
            return when (printerBrand) {
                PrinterBrand.EPSON -> {
                    // Only the Epson U220 is built by KitchenReceipt. Every other Epson model, and
                    // every other brand below, is built by QueueTicketRenderer.
                    if (printerModel == context.getString(R.string.epsonPrinter_U220)) {
                        KitchenReceipt.createPrinter(context, printerBrand, printerModel)
                    } else {
                        QueueTicketRenderer.createPrinter(context, printerBrand, printerModel)
                    }
                }
                PrinterBrand.STAR,
                PrinterBrand.SUNMI,
                PrinterBrand.NEXGO,
                PrinterBrand.ECLINE -> {
                    QueueTicketRenderer.createPrinter(context, printerBrand, printerModel)
                }
            }
        }

    }

}
