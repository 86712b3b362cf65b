/*
 * Turns kitchen orders into raw byte streams for Epson receipt printers. createEpsonCommands walks
 * a KitchenPrintRequest's content in a fixed order: timestamp, take-out banner, reference and
 * order numbers, items with remarks, pickup time, reprint banner, then feed and cut. It
 * interleaves PrinterCommands control bytes with Big5-encoded text in one ByteArrayOutputStream.
 * Item rows use two columns whose widths come from getColumnWidthsByIndent and are formatted by
 * PrintersUtils. getKitchenTestPrint loads a sample request from assets, renders it in debug mode
 * and appends lines that show row capacities for the chosen model.
 */
package com.fenletor.printstation.resources

import android.content.Context
import com.orhanobut.logger.Logger
import com.fenletor.printstation.PrintersUtils
import com.fenletor.printstation.R
import com.fenletor.printstation.displayDateFormat
import com.fenletor.printstation.model.MoshiAdapters
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.model.printjob.KitchenPrintRequest
import com.fenletor.printstation.model.printjob.SinglePrintRequest
import com.fenletor.printstation.model.printjob.kitchen.KitchenContent
import com.fenletor.printstation.printer.PrinterCommands
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/**
 * Has no instance state; all functions live in the companion, so callers use
 * KitchenResource.createEpsonCommands directly.
 */
class KitchenResource {

    companion object {

        fun createEpsonCommands(context: Context, brand: PreferencePrinter.Brand, model: String, request: KitchenPrintRequest, debug: Boolean): ByteArray {

            var stream = ByteArrayOutputStream()
            val content = request.content

            when (brand) {
                PreferencePrinter.Brand.EPSON -> {

                    // Row width in square-mode characters (false flag) and the width a full-width
                    // glyph takes; both are passed unchanged to every row built by PrintersUtils.
                    var maxCharInRow = Resources.getEpsonMaxCharInRow(context, false, model)
                    var fullWidthCharSize = Resources.getFullWidthCharSize(context, brand, model)

                    stream.write(PrinterCommands.TXT_FONT_A)

                    // date
                    stream.write(PrinterCommands.TXT_NORMAL)
                    stream.write(PrinterCommands.TXT_ALIGN_LT)
                    // The creation time is formatted with the same display pattern later reused
                    // for the pickup time.
                    stream.write(content.createdAt.displayDateFormat(context.getString(R.string.orderHeader_timestamp_displayFormat)).toByteArray(Charset.forName("big5")))
                    stream.write(PrinterCommands.getFeedLine(3))

                    // From here the header lines print in the TXT_4SQUARE and kanji styles until
                    // the pickup section changes style.
                    stream.write(PrinterCommands.TXT_4SQUARE)
                    stream.write(PrinterCommands.TXT_SQUARE_KANJI)

                    // The centred take-out banner is written only for TakeOut orders; eat-in
                    // tickets go straight to the reference line.
                    if (content.serviceType == KitchenContent.ServiceType.TakeOut) {
                        stream.write(PrinterCommands.TXT_ALIGN_CT)
                        stream.write(context.getString(R.string.print_receipt_takeout_title).toByteArray(Charset.forName("big5")))
                        stream.write(PrinterCommands.getFeedLine(3))
                    }

                    stream.write(PrinterCommands.TXT_ALIGN_LT)

                    // An empty referenceNo skips the whole line, title included.
                    if (content.referenceNo.isNotEmpty()) {

                        // The label depends on service type: the take-out number title for
                        // TakeOut, the item number title for EatIn.
                        var referenceTitle: String = when (content.serviceType) {
                            KitchenContent.ServiceType.TakeOut -> context.getString(R.string.print_receipt_takeout_no_title)
                            KitchenContent.ServiceType.EatIn -> context.getString(R.string.print_receipt_item_no_title)
                        }

                        stream.write((referenceTitle + ": " + content.referenceNo).toByteArray(Charset.forName("big5")))
                        stream.write(PrinterCommands.getFeedLine(3))
                    }

                    // meal order
                    stream.write((context.getString(R.string.print_receipt_meal_order_no_title) + ": " + content.no).toByteArray(Charset.forName("big5")))
                    stream.write(PrinterCommands.getFeedLine(3))

                    // Items
                    content.items.forEach {

                        // Collects the item row and all its remark rows so each item is encoded
                        // and written in a single call.
                        var itemString = ""
                        val dataQuantityAndName = arrayOf(arrayListOf("${it.quantity}x", it.name))
                        // The item's indent picks the column pair; for example, on a U220 an
                        // indent-0 item gets [6, 10], so "2x" sits in a 6-wide column and the name
                        // in a 10-wide one.
                        val columnWidths = getColumnWidthsByIndent(context, model, it.indent)

                        itemString += PrintersUtils.buildEpsonTextPrintStringInFormat(dataQuantityAndName, columnWidths, maxCharInRow, fullWidthCharSize, debug)

                        // Remark
                        it.remarks.forEachIndexed { index, remark ->

                            val dataRemark = arrayOf(arrayListOf("", remark))
                            // Remarks use indent + 1 with an empty first column, so they sit one
                            // level deeper than their item; an indent-0 item on a U220 gets remark
                            // widths [3, 13]. An indent-3 item's remarks fall to the default pair,
                            // which equals indent 0.
                            itemString += PrintersUtils.buildEpsonTextPrintStringInFormat(dataRemark, getColumnWidthsByIndent(context, model, it.indent + 1), maxCharInRow, fullWidthCharSize, debug)
                        }

                        stream.write(itemString.toByteArray(Charset.forName("big5")))
                    }

                    // pickup time
                    content.pickupAt?.let {

                        stream.write(PrinterCommands.getFeedLine(3))
                        stream.write(PrinterCommands.TXT_EMPHASIZED)
                        stream.write(PrinterCommands.TXT_2HEIGHT)
                        stream.write(context.getString(R.string.print_receipt_takeout_time_title).toByteArray(Charset.forName("big5")))
                        stream.write(": ".toByteArray(Charset.forName("big5")))

                        // value
                        var pickupTimeString = it.displayDateFormat(context.getString(R.string.orderHeader_timestamp_displayFormat))
                        stream.write(pickupTimeString.toByteArray(Charset.forName("big5")))
                    }
                    // Any positive reprint count adds one banner; the count itself is not printed.
                    if (request.numOfReprint > 0) {
                        stream.write(PrinterCommands.getFeedLine(2))
                        stream.write(PrinterCommands.TXT_4SQUARE)
                        stream.write(PrinterCommands.TXT_SQUARE_KANJI)
                        stream.write(PrinterCommands.TXT_ALIGN_CT)
                        // Only the U220 model gets COLOR_RED before the banner text; other models
                        // print it in their current colour.
                        if (model == context.getString(R.string.epsonPrinter_U220)) stream.write(PrinterCommands.COLOR_RED)
                        stream.write(context.getString(R.string.print_receipt_reprint).toByteArray(Charset.forName("big5")))
                        stream.write(PrinterCommands.getFeedLine(2))
                    }

                    // ending
                    stream.write(PrinterCommands.getFeedLine(1))
                    // The final feed is followed by PAPER_PARTIAL_CUT_FEED so the ticket is cut
                    // after the last line.
                    stream.write(PrinterCommands.PAPER_PARTIAL_CUT_FEED)


                }
                else -> {
                    TODO("not yet supported")
                }
            }

            stream.flush()
            return stream.toByteArray()
        }

        /**
         * Builds a calibration ticket for the given brand and model. The asset JSON must parse to
         * a non-null SinglePrintRequest, otherwise the !! throws, and only KitchenPrintRequest
         * content is accepted.
         */
        fun getKitchenTestPrint(context: Context, brand: PreferencePrinter.Brand, model: String): ByteArray {

            val testPrintRes = context.resources.assets.open("testprint_response.json")
            val testRequest: SinglePrintRequest= MoshiAdapters.singlePrintRequest.fromJson(testPrintRes.bufferedReader().use { it.readText() })!!

            when (brand) {
                PreferencePrinter.Brand.EPSON -> {

                    // Only KitchenPrintRequest is accepted. Any other request type throws here.
                    when (testRequest.request) {
                        is KitchenPrintRequest -> {}
                        else -> throw NotImplementedError()
                    }

                    // The debug flag is true here, unlike normal tickets, and is forwarded to
                    // PrintersUtils for every row.
                    val sampleReceipt = this.createEpsonCommands(context, brand, model, testRequest.request, true)
                    val os = ByteArrayOutputStream()

                    os.write(sampleReceipt)

                    // test print specific

                    os.write("TEST PRINT--".toByteArray(Charset.forName("big5")))
                    os.write(PrinterCommands.getFeedLine(2))

                    os.write(PrinterCommands.TXT_NORMAL)
                    // The model name is printed so a test ticket can be matched to the model
                    // setting in use.
                    os.write(("modelName: $model").toByteArray(Charset.forName("big5")))
                    os.write(PrinterCommands.getFeedLine(2))
                    os.write("max char of row of square english: ${Resources.getEpsonMaxCharInRow(context, false, model)}".toByteArray(Charset.forName("big5")))
                    os.write(PrinterCommands.getFeedLine(1))

                    os.write(PrinterCommands.TXT_4SQUARE)
                    // The sample alphabet is cut to exactly the reported row width, so a correct
                    // setting prints one full line without wrapping.
                    os.write("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".substring(0, Resources.getEpsonMaxCharInRow(context, false, model)).toByteArray(Charset.forName("big5")))
                    os.write(PrinterCommands.getFeedLine(2))
                    os.flush()

                    os.write(PrinterCommands.TXT_NORMAL)
                    os.write("max char of row of normal english: ${Resources.getEpsonMaxCharInRow(context, true, model)}".toByteArray(Charset.forName("big5")))
                    os.write(PrinterCommands.getFeedLine(1))
                    os.write("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".substring(0, Resources.getEpsonMaxCharInRow(context, true, model)).toByteArray(Charset.forName("big5")))
                    os.write(PrinterCommands.getFeedLine(2))
                    os.flush()

                    // Full-width capacity is the character row width divided by the glyph size,
                    // truncated; with a row of 21 and a size of 2 this gives 10.
                    os.write("max char of row of square chinese: ${(Resources.getEpsonMaxCharInRow(context, false, model).toDouble() / Resources.getFullWidthCharSize(context, brand, model)).toInt()}".toByteArray(Charset.forName("big5")))
                    os.write(PrinterCommands.getFeedLine(1))
                    os.write("我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字".substring(0, (Resources.getEpsonMaxCharInRow(context, false, model).toDouble() / Resources.getFullWidthCharSize(context, brand, model)).toInt()).toByteArray(Charset.forName("big5")))
                    os.write(PrinterCommands.getFeedLine(1))
                    os.flush()

                    os.write("max char of row of normal chinese: ${(Resources.getEpsonMaxCharInRow(context, true, model).toDouble() / Resources.getFullWidthCharSize(context, brand, model)).toInt()}".toByteArray(Charset.forName("big5")))
                    os.write(PrinterCommands.getFeedLine(1))
                    // Switches to TXT_NORMAL_KANJI before the normal-mode Chinese sample so it
                    // prints in the style its reported count is based on.
                    os.write(PrinterCommands.TXT_NORMAL_KANJI)
                    os.write("我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字".substring(0, (Resources.getEpsonMaxCharInRow(context, true, model).toDouble() / Resources.getFullWidthCharSize(context, brand, model)).toInt()).toByteArray(Charset.forName("big5")))
                    os.flush()

                    // ending
                    os.write(PrinterCommands.getFeedLine(1))
                    os.write(PrinterCommands.PAPER_PARTIAL_CUT_FEED)
                    os.flush()

                    val testPrint = os.toByteArray()
                    // Logs the total byte count of the test ticket.
                    Logger.d("test print size " + testPrint.size)
                    return testPrint

                }
                else -> throw NotImplementedError()
            }
        }

        /**
         * Returns [first column, second column] widths. U220 and all other models have separate
         * tables. Indents 0–3 have their own pairs, and any other indent falls back to the
         * indent-0 pair. Totals stay fixed per model and font: on a U220 square pairs sum to 16
         * and normal to 32; on others 21 and 42. The first column is narrowest at indent 1 and
         * widens through indent 3. Callers in this document never pass isNormalFont, so the square
         * pairs are used.
         */
        private fun getColumnWidthsByIndent(context: Context, printerModel: String, indent: Int, isNormalFont: Boolean = false): IntArray {

            return if (printerModel == context.getString(R.string.epsonPrinter_U220)) {

                when (indent) {

                    0 -> if (isNormalFont) intArrayOf(12, 20) else intArrayOf(6, 10)
                    1 -> if (isNormalFont) intArrayOf(6, 26) else intArrayOf(3, 13)
                    2 -> if (isNormalFont) intArrayOf(8, 24) else intArrayOf(4, 12)
                    3 -> if (isNormalFont) intArrayOf(10, 22) else intArrayOf(5, 11)
                    else -> if (isNormalFont) intArrayOf(12, 20) else intArrayOf(6, 10)
                }

            } else {
                when (indent) {

                    0 -> if (isNormalFont) intArrayOf(12, 30) else intArrayOf(8, 13)
                    1 -> if (isNormalFont) intArrayOf(6, 36) else intArrayOf(4, 17)
                    2 -> if (isNormalFont) intArrayOf(8, 34) else intArrayOf(5, 16)
                    3 -> if (isNormalFont) intArrayOf(10, 32) else intArrayOf(6, 15)
                    else -> if (isNormalFont) intArrayOf(12, 30) else intArrayOf(8, 13)
                }
            }

        }

        /**
         * Halves each width with integer division, for example [8, 13] becomes [4, 6]. The result
         * always has two slots, so a one-element input leaves the second as 0, and any exception
         * during copying is swallowed, returning whatever was filled so far.
         */
        private fun reducePrintingWidthByIndents(printingWidths: IntArray): IntArray {

            var newPrintingWidths = IntArray(2)

            try {

                (0 until printingWidths.size).forEachIndexed { index, _ ->

                    newPrintingWidths[index] = printingWidths[index] / 2
                }
            } catch (e: Exception) {
                // do nothing
            }


            return newPrintingWidths
        }
    }


}
