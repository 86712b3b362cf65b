package com.fenletor.printstation.resources

import android.content.Context

import com.fenletor.printstation.R
import com.fenletor.printstation.model.MoshiAdapters
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.model.printjob.KitchenPrintRequest
import com.fenletor.printstation.model.printjob.PrintRequest
import com.fenletor.printstation.model.printjob.QueueTicketPrintRequest

class Resources {
    companion object {

        /**
         * Kitchen requests become Epson commands and queue tickets become a bitmap. Any other
         * request type throws NotImplementedError, and so does a kitchen request for any brand but EPSON.
         */
        fun createPrintJob(
            context: Context,
            brand: PreferencePrinter.Brand,
            model: String,
            data: PrintRequest,
            debug: Boolean = false
        ): Any {
            if (data is KitchenPrintRequest) {
                return when (brand) {
                    PreferencePrinter.Brand.EPSON -> KitchenResource.createEpsonCommands(context, brand, model, data, debug)
                    // TODO: Star Commands
                    else -> throw NotImplementedError()
                }
            } else if (data is QueueTicketPrintRequest) {
                return when (brand) {
                    PreferencePrinter.Brand.EPSON -> QueueTicketResource.createEpsonBitmap(
                        context,
                        brand,
                        model,
                        data,
                        debug
                    )

                    // Other brands' queue tickets go through the same bitmap builder as Epson, with
                    // their own brand passed.
                    else -> QueueTicketResource.createEpsonBitmap(
                        context,
                        brand,
                        model,
                        data,
                        debug
                    )
                }
            } else {
                throw NotImplementedError()
            }
        }

        /**
         * Epson prints the kitchen test slip; other brands the queue ticket sample.
         */
        fun getTestPrint(context: Context, brand: PreferencePrinter.Brand, model: String): Any {
            return when (brand) {
                PreferencePrinter.Brand.EPSON -> KitchenResource.getKitchenTestPrint(context, brand, model)
                // Other brands print the bundled queue ticket sample, with outlines turned on.
                else -> createPrintJob(context, brand, model, MoshiAdapters.singlePrintRequest.fromJson(
                    context.assets.open("test-print-sample.json").bufferedReader().use { it.readText() })!!.request, true)
            }
        }


        /**
         * Characters per row: U220 gives 32/16, M30 gives 48/24, and any other model gives 42/21.
         * The non-normal font always fits half as many. The model must equal the resource string
         * exactly.
         */
        fun getEpsonMaxCharInRow(context: Context, isNormalFont: Boolean, model: String): Int {
            return if (model == context.getString(R.string.epsonPrinter_U220)) {
                if (isNormalFont) {
                    32
                } else {
                    16
                }
            } else if (model == context.getString(R.string.epsonPrinter_M30)) {
                if (isNormalFont) {
                    48
                } else {
                    24
                }
            } else {
                if (isNormalFont) {
                    42
                } else {
                    21
                }
            }
        }

        /**
         * Full-width character size, counted in normal characters: 2.0 for T88, T82 and M30, and
         * 1.5 for other Epson models. For example, 10 full-width characters take 20 of the M30's
         * 48 columns.
         */
        fun getFullWidthCharSize(context: Context, brand: PreferencePrinter.Brand, model: String): Double {
            return when (brand) {
                PreferencePrinter.Brand.EPSON -> {
                    if (model == context.getString(R.string.epsonPrinter_T88)
                        || model == context.getString(R.string.epsonPrinter_T82)
                        || model == context.getString(R.string.epsonPrinter_M30)) {
                        2.0
                    } else {
                        1.5
                    }
                }

                // TODO: Star CPI number ?
                else -> throw NotImplementedError()
            }
        }
    }
}
