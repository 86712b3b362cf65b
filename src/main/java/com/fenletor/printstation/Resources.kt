/*
 * Builds the raw byte stream for one kitchen ticket by writing PrinterCommands constants and
 * Big5-encoded text, in order, into a ByteArrayOutputStream, then returning the bytes as one
 * array. getCommandsBy walks the job in a fixed order: optional void stamp, headers, item lines
 * with their remarks, pickup time, reprint stamp, then a feed and a partial cut. For each item and
 * remark row it asks setWidthByIntent for column widths by model and indent. That call also stores
 * the row's total width in the shared maxChar, which getCommandsBy reads straight afterwards and
 * passes to DataCollectionHelper.buildDataString. Red is only written for the Epson U220 model.
 */
package com.fenletor.printstation

import android.content.Context

import com.fenletor.printstation.helper.DataCollectionHelper
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.model.PreferencePrinter.Model.Epson
import com.fenletor.printstation.model.kds.Highlight
import com.fenletor.printstation.model.kds.KDSPrintJob
import com.fenletor.printstation.model.kds.KDSPrintJobContent
import com.fenletor.printstation.printer.PrinterCommands

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

class Resources {
    companion object {
        /**
         * Total character width of the current row layout, shared by every caller of the
         * companion; each setWidthByIntent call overwrites it, so it only reflects the most recent
         * call.
         */
        private var maxChar: Int = 0

        fun getMaxChar(): Int = maxChar

        fun setMaxChar(value: Int) {
            maxChar = value
        }

        /**
         * Each style command applies to the bytes written after it, so each section sets the
         * alignment, size and color it needs instead of relying on earlier state.
         */
        fun getCommandsBy(
                context: Context,
                brand: PreferencePrinter.Brand,
                model: PreferencePrinter.Model,
                kdsPrintJob: KDSPrintJob,
                isTestPrint: Boolean): ByteArray {
            val byteArrayOutputStream = ByteArrayOutputStream()
            val contentJob = kdsPrintJob.content

            // void-stamp
            if (contentJob.isVoid) {
                byteArrayOutputStream.write(PrinterCommands.setFeedLine(3))
                byteArrayOutputStream.write(PrinterCommands.TXT_ALIGN_CT)
                byteArrayOutputStream.write(PrinterCommands.TXT_4SQUARE_EMPHASIZED)
                byteArrayOutputStream.write(PrinterCommands.TXT_SQUARE_KANJI)
                // Only the U220 gets a red stamp; the header below writes black again before the
                // timestamp.
                if (model == Epson.U220) {
                    byteArrayOutputStream.write(PrinterCommands.COLOR_RED)
                }
                byteArrayOutputStream.write("【取消–Cancel】".toByteArray(Charset.forName("big5")))
                byteArrayOutputStream.write(PrinterCommands.setFeedLine(3))
            }

            // header-1
            byteArrayOutputStream.write(PrinterCommands.TXT_ALIGN_LT)
            byteArrayOutputStream.write(PrinterCommands.COLOR_BLACK)
            byteArrayOutputStream.write(PrinterCommands.TXT_NORMAL)
            byteArrayOutputStream.write(PrinterCommands.TXT_NORMAL_KANJI)
            val s = displayDateFormat(
                    contentJob.createdAt,
                    context.getString(R.string.orderHeader_timestamp_displayFormat))
            byteArrayOutputStream.write(s.toByteArray(Charset.forName("big5")))
            byteArrayOutputStream.write(PrinterCommands.setFeedLine(3))

            // takeout title
            if (contentJob.type == KDSPrintJobContent.Type.TAKEOUT) {
                byteArrayOutputStream.write(PrinterCommands.TXT_ALIGN_CT)
                byteArrayOutputStream.write(PrinterCommands.TXT_4SQUARE)
                byteArrayOutputStream.write(PrinterCommands.TXT_SQUARE_KANJI)
                val strTake = context.getString(R.string.print_receipt_takeout_title)
                byteArrayOutputStream.write(strTake.toByteArray(Charset.forName("big5")))
                byteArrayOutputStream.write(PrinterCommands.setFeedLine(3))
            }

            // header-2
            byteArrayOutputStream.write(PrinterCommands.TXT_ALIGN_LT)
            byteArrayOutputStream.write(PrinterCommands.TXT_4SQUARE)
            byteArrayOutputStream.write(PrinterCommands.TXT_SQUARE_KANJI)

            // ref. no
            if (contentJob.showRefNo && contentJob.referenceNo.length > 0) {
                // The when has no else branch, so as an expression it must cover every Type value,
                // and adding a Type requires a title here.
                val refTitle: String = when (contentJob.type) {
                    KDSPrintJobContent.Type.EATIN -> context.getString(R.string.print_receipt_item_no_title)
                    KDSPrintJobContent.Type.TAKEOUT -> context.getString(R.string.print_receipt_takeout_no_title)
                }
                val nextLine = "$refTitle: ${contentJob.referenceNo}"
                byteArrayOutputStream.write(nextLine.toByteArray(Charset.forName("big5")))
                byteArrayOutputStream.write(PrinterCommands.setFeedLine(3))
            }

            // meal no
            val strMealNo: String
            strMealNo = if (contentJob.isTableOrder()) context.getString(R.string.print_receipt_table_order_no_title)
            else context.getString(R.string.print_receipt_meal_order_no_title)
            val strIntent = "$strMealNo: ${contentJob.no}"
            byteArrayOutputStream.write(strIntent.toByteArray(Charset.forName("big5")))
            byteArrayOutputStream.write(PrinterCommands.setFeedLine(3))

            // body
            val max = if (model == Epson.U220) {
                1.5
            } else 2.0

            contentJob.items.forEach {
                // One row of two columns: the quantity with an x suffix, then the name, so a
                // quantity of 2 prints as "2x".
                val dsArray = arrayOf(
                        arrayListOf("${it.quantity}x", it.name)
                )
                // Both colors default to black, so other models and unhighlighted items write
                // black before each part; Item reddens only the item row, Remark only its remarks,
                // Both reddens both.
                var colorBoth = PrinterCommands.COLOR_BLACK
                var colorRemark = PrinterCommands.COLOR_BLACK
                if (model == Epson.U220) {
                    when (it.highlight) {
                        com.fenletor.printstation.model.kds.Highlight.Item -> colorBoth = PrinterCommands.COLOR_RED
                        com.fenletor.printstation.model.kds.Highlight.Remark -> colorRemark = PrinterCommands.COLOR_RED
                        com.fenletor.printstation.model.kds.Highlight.Both -> {
                            colorBoth = PrinterCommands.COLOR_RED
                            colorRemark = PrinterCommands.COLOR_RED
                        }
                        else -> {
                        }
                    }
                }
                byteArrayOutputStream.write(colorBoth)
                // setWidthByIntent runs before getMaxChar() because Kotlin evaluates arguments
                // left to right, so maxChar already matches the widths passed in. The font is
                // always treated as not normal: for example, indent 0 on the U220 yields [6, 10]
                // and sets maxChar to 16.
                val dis = DataCollectionHelper.buildDataString(
                        setWidthByIntent(false, it.indent, model), getMaxChar(),
                        dsArray, isTestPrint, max)
                byteArrayOutputStream.write(dis.toByteArray(Charset.forName("big5")))

                // The remark color is written once before all remarks and stays active until the
                // next item writes its own color.
                byteArrayOutputStream.write(colorRemark)
                it.remarks.forEach { remark ->
                    val dsArray = arrayOf(
                            arrayListOf("", "$remark")
                    )
                    // Remarks go in the second column with an empty first column and use indent +
                    // 1. An item at indent 0 on the U220 gets [6, 10], and its remarks get [3,
                    // 13]. An item at indent 3 puts its remarks at indent 4, which falls to the
                    // else widths.
                    val remarkStr = DataCollectionHelper.buildDataString(
                            setWidthByIntent(false, it.indent + 1, model), getMaxChar(),
                            dsArray, isTestPrint, max)
                    byteArrayOutputStream.write(remarkStr.toByteArray(Charset.forName("big5")))
                }
            }
            // Writes black after the body if the last item had any highlight, so red does not
            // reach the pickup or reprint lines. This relies on items being non-empty, since
            // last() throws on an empty list.
            if (model == Epson.U220 && contentJob.items.last().highlight != Highlight.None) {
                byteArrayOutputStream.write(PrinterCommands.COLOR_BLACK)
            }

            // pickup time, reprint flag
            if (contentJob.pickupAt != null) {
                byteArrayOutputStream.write(PrinterCommands.setFeedLine(3))
                byteArrayOutputStream.write(PrinterCommands.TXT_EMPHASIZED)
                byteArrayOutputStream.write(PrinterCommands.TXT_2HEIGHT)

                val str = context.getString(R.string.print_receipt_takeout_time_title)
                // The !! follows the null check above; it is needed because pickupAt is a property
                // of another object and is not smart cast.
                val getPickUpAt = displayDateFormat(contentJob.pickupAt!!, context.getString(R.string.orderHeader_timestamp_displayFormat))
                byteArrayOutputStream.write("$str: $getPickUpAt".toByteArray(Charset.forName("big5")))
            }
            // The reprint stamp appears for any count above zero; the count itself is not printed.
            if (kdsPrintJob.numOfReprint > 0) {
                byteArrayOutputStream.write(PrinterCommands.TXT_ALIGN_CT)
                byteArrayOutputStream.write(PrinterCommands.TXT_4SQUARE_EMPHASIZED)
                byteArrayOutputStream.write(PrinterCommands.TXT_SQUARE_KANJI)
                byteArrayOutputStream.write(PrinterCommands.setFeedLine(2))
                if (model == Epson.U220) {
                    byteArrayOutputStream.write(PrinterCommands.COLOR_RED)
                }
                byteArrayOutputStream.write("【重印–Reprint】".toByteArray(Charset.forName("big5")))
                if (model == Epson.U220) {
                    byteArrayOutputStream.write(PrinterCommands.COLOR_BLACK)
                }
                byteArrayOutputStream.write(PrinterCommands.setFeedLine(2))
                // Resets to left-aligned normal text so the closing feed and any test lines do not
                // inherit the large stamp style.
                byteArrayOutputStream.write(PrinterCommands.TXT_ALIGN_LT)
                byteArrayOutputStream.write(PrinterCommands.TXT_NORMAL)
                byteArrayOutputStream.write(PrinterCommands.TXT_NORMAL_KANJI)
            }

            // cutting
            if (isTestPrint) {
                // The first sample line prints in whatever size is still active from the sections
                // above, and the second prints after TXT_NORMAL, so a test ticket shows both
                // sizes.
                byteArrayOutputStream.write(PrinterCommands.TXT_ALIGN_LT)
                byteArrayOutputStream.write(PrinterCommands.COLOR_BLACK)
                byteArrayOutputStream.write("TEST PRINT--".toByteArray(Charset.forName("big5")))
                byteArrayOutputStream.write(PrinterCommands.setFeedLine(2))
                byteArrayOutputStream.write("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toByteArray(Charset.forName("big5")))
                byteArrayOutputStream.write(PrinterCommands.setFeedLine(1))
                byteArrayOutputStream.write(PrinterCommands.TXT_NORMAL)
                byteArrayOutputStream.write("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toByteArray(Charset.forName("big5")))
                byteArrayOutputStream.write(PrinterCommands.setFeedLine(1))
                byteArrayOutputStream.write(PrinterCommands.PAPER_PARTIAL_CUT_FEED)
            } else {
                // Both branches end with the same partial cut, so every ticket is cut whether or
                // not it is a test.
                byteArrayOutputStream.write(PrinterCommands.setFeedLine(1))
                byteArrayOutputStream.write(PrinterCommands.PAPER_PARTIAL_CUT_FEED)
            }
            byteArrayOutputStream.flush()
            return byteArrayOutputStream.toByteArray()
        }

        /**
         * Returns the two column widths for a row and also stores their sum in maxChar. Every pair
         * sums to the width that is set: the U220 uses 32 in normal font and 16 otherwise, and all
         * other models use 42 and 21. Indents 0 to 3 each have their own split; any other indent,
         * negatives included, uses the indent 0 split.
         */
        fun setWidthByIntent(
            isNormalFont: Boolean, indent: Int, model: PreferencePrinter.Model): IntArray {
            if (model == Epson.U220) {
                setMaxChar(if (isNormalFont) 32 else 16)
                when (indent) {
                    // Indent 1 has the narrowest first column, and indents 2 and 3 widen it step
                    // by step. For the U220 in normal font that gives 6, 8 and 10, while indent 0
                    // uses 12.
                    0 -> return if (isNormalFont) intArrayOf(12, 20) else intArrayOf(6, 10)
                    1 -> return if (isNormalFont) intArrayOf(6, 26) else intArrayOf(3, 13)
                    2 -> return if (isNormalFont) intArrayOf(8, 24) else intArrayOf(4, 12)
                    3 -> return if (isNormalFont) intArrayOf(10, 22) else intArrayOf(5, 11)
                    else -> return if (isNormalFont) intArrayOf(12, 20) else intArrayOf(6, 10)
                }
            } else if (model == Epson.M30) {
                // M30, T88 and any other model share identical widths; only the U220 branch
                // differs.
                setMaxChar(if (isNormalFont) 42 else 21)
                when (indent) {
                    0 -> return if (isNormalFont) intArrayOf(12, 30) else intArrayOf(8, 13)
                    1 -> return if (isNormalFont) intArrayOf(6, 36) else intArrayOf(4, 17)
                    2 -> return if (isNormalFont) intArrayOf(8, 34) else intArrayOf(5, 16)
                    3 -> return if (isNormalFont) intArrayOf(10, 32) else intArrayOf(6, 15)
                    else -> return if (isNormalFont) intArrayOf(12, 30) else intArrayOf(8, 13)
                }
            } else if (model == Epson.T88) {
                setMaxChar(if (isNormalFont) 42 else 21)

                when (indent) {
                    0 -> return if (isNormalFont) intArrayOf(12, 30) else intArrayOf(8, 13)
                    1 -> return if (isNormalFont) intArrayOf(6, 36) else intArrayOf(4, 17)
                    2 -> return if (isNormalFont) intArrayOf(8, 34) else intArrayOf(5, 16)
                    3 -> return if (isNormalFont) intArrayOf(10, 32) else intArrayOf(6, 15)
                    else -> return if (isNormalFont) intArrayOf(12, 30) else intArrayOf(8, 13)
                }
            } else {
                setMaxChar(if (isNormalFont) 42 else 21)

                when (indent) {
                    0 -> return if (isNormalFont) intArrayOf(12, 30) else intArrayOf(8, 13)
                    1 -> return if (isNormalFont) intArrayOf(6, 36) else intArrayOf(4, 17)
                    2 -> return if (isNormalFont) intArrayOf(8, 34) else intArrayOf(5, 16)
                    3 -> return if (isNormalFont) intArrayOf(10, 32) else intArrayOf(6, 15)
                    else -> return if (isNormalFont) intArrayOf(12, 30) else intArrayOf(8, 13)
                }
            }
        }
    }
}
