/*
 * Builds the byte stream of printer commands and Big5-encoded text for a kitchen ticket, plus a
 * longer test page for checking line widths. renderReceipt does the main work. For EPSON it
 * writes, in a fixed order, the timestamp, a takeout banner, the order number, the meal number,
 * each item with its modifiers, the takeout time and a reprint mark, then cuts the paper, all into
 * one ByteArrayOutputStream. testPrint loads a sample request from a bundled asset, renders it
 * through renderReceipt and appends sample rows sized by Resources2's per-line counts.
 * getLineLimits supplies the column limits that renderReceipt passes to
 * ReceiptLayout.formatColumns for each item level.
 */
package app.printer.kitchen

import common.util.formatDate
import android.content.Context
import app.printer.json.JsonAdapters
import app.printer.PrinterCommands
import app.printer.ReceiptLayout
import com.fenletor.printstation.R
import com.fenletor.printstation.model.PreferencePrinter.PrinterBrand
import com.fenletor.printstation.model.printjob.KitchenPrintRequest
import com.fenletor.printstation.model.printjob.SinglePrintRequest
import com.fenletor.printstation.model.printjob.kitchen.KitchenContent
import app.logging.Logger
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/**
 * Holds no state; all entry points are in the companion object, and each call builds its output in
 * a new stream.
 */
class KitchenReceipt {
    companion object {
        /**
         * Returns the complete command sequence for one ticket; isRegularItem is passed unchanged
         * to every formatColumns call.
         */
        fun renderReceipt(context: Context, brand: PrinterBrand, modelName: String, printRequest: KitchenPrintRequest, isRegularItem: Boolean): ByteArray {
            val outputStream = ByteArrayOutputStream()
            val kitchenContent: KitchenContent = printRequest.content

            when (brand) {
                PrinterBrand.EPSON -> {
                    // Passes false for the flag that testPrint labels square rather than normal,
                    // matching the square size used for the item rows.
                    val charPerLineNum = Resources2.getCharsPerLine(context, false, modelName)
                    val charWidthRatio = Resources2.getCharWidthRatio(context, brand, modelName)

                    // Resets the printer with initialize, then sets normal size with emphasis off,
                    // so the timestamp line starts from a known mode.
                    outputStream.write(PrinterCommands.initialize())
                    outputStream.write(PrinterCommands.normalSize())
                    outputStream.write(PrinterCommands.emphasizeOff())
                    val timestampString = formatDate(kitchenContent.timestamp, context.getString(R.string.orderHeader_timestamp_displayFormat))
                    // Every text piece is encoded as Big5; toByteArray replaces any character Big5
                    // cannot map with the charset's substitute bytes instead of throwing.
                    outputStream.write(timestampString.toByteArray(Charset.forName("big5")))

                    outputStream.write(PrinterCommands.lineFeed(3))
                    // Square size stays in effect for the banner, the order and meal numbers and
                    // all items, because nothing changes the size again until the takeout time or
                    // reprint section.
                    outputStream.write(PrinterCommands.squareSize())
                    outputStream.write(PrinterCommands.squareChineseSize())

                    // TAKEOUT
                    if (kitchenContent.orderType == KitchenContent.OrderType.TakeOut) {
                        outputStream.write(PrinterCommands.emphasizeOn())
                        val takeOutTitleString = context.getString(R.string.print_receipt_takeout_title)
                        outputStream.write(takeOutTitleString.toByteArray(Charset.forName("big5")))

                        outputStream.write(PrinterCommands.lineFeed(3))
                    }

                    outputStream.write(PrinterCommands.emphasizeOff())

                    // An empty orderNo skips the whole line, including its title and the three
                    // line feeds.
                    if (kitchenContent.orderNo.isNotEmpty()) {
                        // The when is an expression without an else, so it must cover every
                        // OrderType; adding a type means adding a title branch here.
                        val noTitleString = when(kitchenContent.orderType) {
                            KitchenContent.OrderType.TakeOut -> context.getString(R.string.print_receipt_takeout_no_title)
                            KitchenContent.OrderType.EatIn -> context.getString(R.string.print_receipt_item_no_title)
                        }
                        val noString = "$noTitleString: ${kitchenContent.orderNo}"
                        outputStream.write(noString.toByteArray(Charset.forName("big5")))

                        outputStream.write(PrinterCommands.lineFeed(3))
                    }

                    // MEAL NO
                    val mealOrderNoTitleString = context.getString(R.string.print_receipt_meal_order_no_title)
                    val mealOrderNoString = "$mealOrderNoTitleString: ${kitchenContent.mealOrderNo}"
                    outputStream.write(mealOrderNoString.toByteArray(Charset.forName("big5")))

                    outputStream.write(PrinterCommands.lineFeed(3))

                    for (item in kitchenContent.items) {
                        // For example, quantity 2 gives the columns ["2x", name] for one formatted
                        // row.
                        val orderTextArray = arrayListOf("${item.quantity}x", item.name)
                        val orderText = arrayOf(orderTextArray)
                        // isNormal is false to match the square size in effect; formatColumns
                        // returns a String, so the rows can be concatenated.
                        var orderDetailString = ReceiptLayout.formatColumns(orderText, getLineLimits(context, modelName, item.level, false), charPerLineNum, charWidthRatio, isRegularItem)

                        for (modifier in item.modifiers) {
                            // A modifier row has an empty first column and uses the next level
                            // down, whose first limit in getLineLimits is larger.
                            val modifierTextArray = arrayListOf("", modifier)
                            val modifierText = arrayOf(modifierTextArray)
                            orderDetailString += ReceiptLayout.formatColumns(modifierText, getLineLimits(context, modelName, item.level+1, false), charPerLineNum, charWidthRatio, isRegularItem)
                        }
                        // The item and all its modifiers are encoded and written in a single
                        // write.
                        outputStream.write(orderDetailString.toByteArray(Charset.forName("big5")))
                    }

                    // TAKEOUT TIME
                    if (kitchenContent.takeOutTime != null) {
                        // The takeout time uses medium size and the same display format as the
                        // header timestamp.
                        outputStream.write(PrinterCommands.lineFeed(3))
                        outputStream.write(PrinterCommands.mediumSize())
                        outputStream.write(PrinterCommands.mediumChineseSize())
                        val takeOutTimeTitleString = context.getString(R.string.print_receipt_takeout_time_title)
                        val takeOutTimeString = formatDate(kitchenContent.takeOutTime, context.getString(R.string.orderHeader_timestamp_displayFormat))
                        outputStream.write("$takeOutTimeTitleString: $takeOutTimeString".toByteArray(Charset.forName("big5")))
                    }

                    // The reprint mark is added only when reprintCount is positive. Red is added
                    // only when modelName equals the U220 string resource, and red is never
                    // switched off afterwards.
                    if (printRequest.reprintCount > 0) {
                        outputStream.write(PrinterCommands.lineFeed(2))
                        outputStream.write(PrinterCommands.squareSize())
                        outputStream.write(PrinterCommands.squareChineseSize())
                        outputStream.write(PrinterCommands.emphasizeOn())
                        if (modelName == context.getString(R.string.epsonPrinter_U220)) {
                            outputStream.write(PrinterCommands.redColor())
                        }
                        val reprintString = context.getString(R.string.print_receipt_reprint)
                        outputStream.write(reprintString.toByteArray(Charset.forName("big5")))

                        outputStream.write(PrinterCommands.lineFeed(2))
                    }

                    // One last line feed comes before the cut.
                    outputStream.write(PrinterCommands.lineFeed(1))
                    outputStream.write(PrinterCommands.cutPaper())
                }
                PrinterBrand.STAR -> TODO("not yet supported")
                PrinterBrand.SUNMI -> TODO("not yet supported")
                PrinterBrand.NEXGO -> TODO("not yet supported")
            }

            outputStream.flush()
            return outputStream.toByteArray()
        }

        /**
         * Reads testprint_response.json from the assets and parses it as a SinglePrintRequest. The
         * !! throws if the adapter returns null, and the cast throws ClassCastException if the
         * inner request is not a KitchenPrintRequest.
         */
        fun testPrint(context: Context, brand: PrinterBrand, modelName: String): ByteArray {
            val testPrintResponseText = context.resources.assets.open("testprint_response.json").bufferedReader().use { BufferedReader ->
                BufferedReader.readText()
            }
            val printRequest: SinglePrintRequest = JsonAdapters.printRequestAdapter().fromJson(testPrintResponseText)!!
            val testPrintKitchenPrintRequest = printRequest.request as KitchenPrintRequest

            // The sample is rendered with isRegularItem true, and the diagnostic rows below are
            // appended after its bytes.
            val testPrintReceiptByteArray = renderReceipt(context, brand, modelName, testPrintKitchenPrintRequest, true)
            val testPrintDetailByteArray = ByteArrayOutputStream()
            testPrintDetailByteArray.write(testPrintReceiptByteArray)
            testPrintDetailByteArray.write("TEST PRINT--".toByteArray(Charset.forName("big5")))
            testPrintDetailByteArray.write(PrinterCommands.lineFeed(2))
            testPrintDetailByteArray.write(PrinterCommands.normalSize())
            testPrintDetailByteArray.write("modelName: ${modelName}".toByteArray(Charset.forName("big5")))
            testPrintDetailByteArray.write(PrinterCommands.lineFeed(2))
            // Each block prints a count from Resources2 and then a row of exactly that many
            // characters, so the operator can see whether the row fits on one line. substring
            // throws if the count exceeds the 62-character sample.
            testPrintDetailByteArray.write("max char of row of square english: ${Resources2.getCharsPerLine(context, false, modelName)}".toByteArray(Charset.forName("big5")))
            testPrintDetailByteArray.write(PrinterCommands.lineFeed(1))
            testPrintDetailByteArray.write(PrinterCommands.squareSize())
            testPrintDetailByteArray.write("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".substring(0, Resources2.getCharsPerLine(context, false, modelName)).toByteArray(Charset.forName("big5")))
            testPrintDetailByteArray.write(PrinterCommands.lineFeed(2))
            testPrintDetailByteArray.flush()

            testPrintDetailByteArray.write(PrinterCommands.normalSize())
            testPrintDetailByteArray.write("max char of row of normal english: ${Resources2.getCharsPerLine(context, true, modelName)}".toByteArray(Charset.forName("big5")))
            testPrintDetailByteArray.write(PrinterCommands.lineFeed(1))
            testPrintDetailByteArray.write("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".substring(0, Resources2.getCharsPerLine(context, true, modelName)).toByteArray(Charset.forName("big5")))
            testPrintDetailByteArray.write(PrinterCommands.lineFeed(2))
            testPrintDetailByteArray.flush()

            // The Chinese count is the character count divided by the width ratio, truncated; for
            // example, 32 characters at ratio 2.0 gives 16.
            testPrintDetailByteArray.write("max char of row of square chinese: ${(Resources2.getCharsPerLine(context, false, modelName).toDouble() / Resources2.getCharWidthRatio(context, brand, modelName)).toInt()}".toByteArray(Charset.forName("big5")))
            testPrintDetailByteArray.write(PrinterCommands.lineFeed(1))
            // The sample is 88 characters long, so a computed count above 88 makes substring
            // throw.
            testPrintDetailByteArray.write("我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字".
            substring(0, (Resources2.getCharsPerLine(context, false, modelName).toDouble() / Resources2.getCharWidthRatio(context, brand, modelName)).toInt()).toByteArray(Charset.forName("big5")))
            testPrintDetailByteArray.write(PrinterCommands.lineFeed(1))
            testPrintDetailByteArray.flush()

            testPrintDetailByteArray.write("max char of row of normal chinese: ${(Resources2.getCharsPerLine(context, true, modelName).toDouble() / Resources2.getCharWidthRatio(context, brand, modelName)).toInt()}".toByteArray(Charset.forName("big5")))
            testPrintDetailByteArray.write(PrinterCommands.lineFeed(1))
            // normalChineseSize is set only here, after the count line and before its sample row.
            testPrintDetailByteArray.write(PrinterCommands.normalChineseSize())
            testPrintDetailByteArray.write("我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字我是一段測試文字".
            substring(0, (Resources2.getCharsPerLine(context, true, modelName).toDouble() / Resources2.getCharWidthRatio(context, brand, modelName)).toInt()).toByteArray(Charset.forName("big5")))
            testPrintDetailByteArray.flush()

            testPrintDetailByteArray.write(PrinterCommands.lineFeed(1))
            testPrintDetailByteArray.write(PrinterCommands.cutPaper())
            testPrintDetailByteArray.flush()

            val testPrintByteArray = testPrintDetailByteArray.toByteArray()
            // Logs the total byte count before returning.
            Logger.log("test print size ${testPrintByteArray.size}")
            return testPrintByteArray
        }

        /**
         * Chooses a two-element limit array by model, level and isNormal; levels other than 1 to
         * 3, including 0 and negatives, use the else row. In each table the pair keeps a constant
         * sum (U220 32 normal and 16 square, other models 42 and 21). Moving one level deeper
         * shifts width from the second value to the first: U220 at level 2, not normal, gives [4,
         * 12], while other models give [5, 16].
         */
        fun getLineLimits(context: Context, modelName: String, itemLevel: Int, isNormal: Boolean): IntArray {
            return if(modelName == context.getString(R.string.epsonPrinter_U220)) {
                when (itemLevel) {
                    1 -> if(isNormal) intArrayOf(6, 26) else intArrayOf(3, 13)
                    2 -> if(isNormal) intArrayOf(8, 24) else intArrayOf(4, 12)
                    3 -> if(isNormal) intArrayOf(10, 22) else intArrayOf(5, 11)
                    else -> if(isNormal) intArrayOf(12, 20) else intArrayOf(6, 10)
                }
            } else {
                when (itemLevel) {
                    1 -> if(isNormal) intArrayOf(6, 36) else intArrayOf(4, 17)
                    2 -> if(isNormal) intArrayOf(8, 34) else intArrayOf(5, 16)
                    3 -> if(isNormal) intArrayOf(10, 32) else intArrayOf(6, 15)
                    else -> if(isNormal) intArrayOf(12, 30) else intArrayOf(8, 13)
                }
            }
        }
    }
}
