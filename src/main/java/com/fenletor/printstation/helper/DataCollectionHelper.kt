/*
 * Turns print job items into fixed-width text lines for a printer. buildFinalPrintJobData picks a
 * wide-character width for the printer model. It then hands one row at a time to buildDataString,
 * for each item and each of its remarks. buildDataString cuts each cell into chunks of its column
 * width and pads them so the columns line up. It rewrites the row lists it is given, so callers
 * should not reuse them. readJSONFromAsset stands apart and only loads a bundled sample response
 * as text.
 */
package com.fenletor.printstation.helper

import android.content.Context
import com.fenletor.printstation.Resources
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.model.kds.KDSPrintJobContent
import com.fenletor.printstation.toPadEnd
import com.fenletor.printstation.toTestPadEnd

class DataCollectionHelper {
    companion object {
        /**
         * Returns the whole asset as one string, or null after printing the stack trace if opening
         * or reading fails; use closes the reader in both cases.
         */
        fun readJSONFromAsset(context: Context): String? {
            return try {
                context.resources.assets.open("testprint_response.json").bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Each row becomes one or more printed lines, each ending in a newline. A cell that runs
         * out of text is padded blank while longer cells in the same row carry on.
         */
        fun buildDataString(
            widths: IntArray,
            maxChar: Int,
            rows: Array<ArrayList<String>>,
            isTestPrint: Boolean,
            chineseCharSize: Double
        ): String {
            var dataString = ""
            val sum = widths.sum()
            rows.forEach { line ->
                // check if any text in this line includes "\n", and treat it as a newline
                line.forEachIndexed { index, text ->
                    if (text.contains("\n")) {
                        // The integer division runs first, so leftover characters are dropped:
                        // maxChar 42 with widths [1, 4] gives 42 / 5 = 8, so the totals are 8 and
                        // 32, filling 40 of the 42 characters.
                        val total: Int = maxChar / sum * widths[index]
                        val lines = text.split("\n")
                        var result = ""

                        lines.forEach { subLine ->
                            if (subLine.isNotBlank()) {
                                var subDataString = ""
                                var i = 0
                                // wrap the sub line into segments, each one filling the width allocated for this string
                                while (i < subLine.length) {
                                    var segment = ""
                                    var length: Double = 0.0
                                    while (true) {
                                        // Any character whose UTF-8 encoding is longer than one
                                        // byte counts as wide, not just the CJK range, so accented
                                        // letters also take chineseCharSize.
                                        val character = subLine[i]
                                        // a Chinese (multi-byte) character takes the width given by chineseCharSize
                                        val groupLength = if (
                                            character in '\u4E00'..'\u9FA5' || character.toString().toByteArray().size > 1
                                        ) chineseCharSize
                                        else 1.0

                                        // The length of the string cannot be larger than the total width allocated for this string
                                        if (length + groupLength > total) break

                                        length += groupLength
                                        // add the character to the string
                                        segment += character
                                        i++

                                        if (i > subLine.length - 1) break
                                    }
                                    // if length < the total width allocated for this string, padding it to maintain the table stucture
                                    if (length < total) {
                                        // The padding truncates the fractional remainder: in an
                                        // 8-wide column, five characters of width 1.5 use 7.5, and
                                        // 8 - 7.5 becomes 0, so no padding is added.
                                        val padding = (total.toDouble() - length).toInt()
                                        segment = if (isTestPrint) toTestPadEnd(segment, padding)
                                        else toPadEnd(segment, padding)
                                    }
                                    subDataString += segment
                                }
                                result += subDataString
                            } else {
                                // padding the string if it is empty to maintain the table structure
                                if (isTestPrint) result += subLine.padEnd(total, '_')
                                else result += subLine.padEnd(total, ' ')
                            }
                        }
                        // The pre-wrapped text replaces the cell in the caller's list, and the
                        // loop below then cuts it into printed lines using the same width.
                        line[index] = result
                    }
                }

                // stop printing the whole table if the content length of all the contents is equal to 0
                while (line.any { it.length > 0 }) {
                    // Each pass prints one line, in which every cell gives up to its column width
                    // of remaining text, and the loop ends only once every cell is empty.
                    line.forEachIndexed { index, text ->
                        val total: Int = maxChar / sum * widths[index]
                        val result = if (text.length > 0) {
                            var subDataString = ""
                            var count: Double = 0.0
                            var length: Double = 0.0
                            for (i in text.indices) {
                                val character = text[i]
                                val groupLength =
                                    if (character in '\u4E00'..'\u9FA5' || character.toString().toByteArray().size > 1) chineseCharSize // the width of a Chinese character depends on the printer model
                                    else 1.0
                                // Stops at the first character that would overflow: with a total
                                // of 8 and chineseCharSize 1.5, five wide characters fit (7.5) and
                                // the sixth (9.0) is left for the next line.
                                if ((length + groupLength) > total.toDouble()) break

                                length += groupLength
                                // count tracks characters taken rather than width, and it is the
                                // index where the leftover text starts.
                                count += 1
                                subDataString += character
                            }

                            // keep the remaining text for the next printed line
                            line[index] = if (count > text.length - 1) ""
                            else text.substring(count.toInt())

                            if (length < total.toDouble()) {
                                subDataString = if (isTestPrint) toTestPadEnd(subDataString, (total.toDouble() - length).toInt())
                                else toPadEnd(subDataString, (total.toDouble() - length).toInt())
                            }

                            subDataString
                        } else {
                            // An exhausted cell still prints its full width so the columns to its
                            // right keep their position; test prints use underscores to make this
                            // padding visible.
                            if (isTestPrint) "".padEnd(total, '_')
                            else "".padEnd(total, ' ')
                        }

                        dataString += result
                    }
                    dataString += "\n"
                }
            }
            return dataString
        }

        fun buildFinalPrintJobData(KDSPrintJobContent: KDSPrintJobContent, model: PreferencePrinter.Model, isTestPrint: Boolean): String {
            // Wide characters count as 2.0 columns on the three Epson models listed and 1.5 on
            // every other model, and this value drives every width check in buildDataString.
            val chineseCharSize =
                if (model == PreferencePrinter.Model.Epson.T88) 2.0 // larger Chinese character size for Epson T88, T82 and M30
                else if (model == PreferencePrinter.Model.Epson.T82) 2.0
                else if (model == PreferencePrinter.Model.Epson.M30) 2.0
                else 1.5
            var printJobData = ""
            // Each item becomes a quantity-and-name row, followed by one row per remark.
            KDSPrintJobContent.items.forEach { item ->
                val lineTexts = arrayOf(
                    arrayListOf(
                        "${item.quantity}x",
                        item.name
                    )
                )

                // Column widths come from Resources.setWidthByIntent using the item's indent, and
                // all rows share Resources.maxChar.
                printJobData += buildDataString(
                    widths = Resources.setWidthByIntent(false, item.indent, model),
                    maxChar = Resources.maxChar,
                    rows = lineTexts,
                    isTestPrint = isTestPrint,
                    chineseCharSize = chineseCharSize
                )

                // Remarks
                item.remarks.forEach {
                    // Remarks leave the first cell empty and pass indent + 1 to setWidthByIntent.
                    val recursiveLineTexts = arrayOf(
                        arrayListOf(
                            "",
                            it
                        )
                    )
                    printJobData += buildDataString(
                        widths = Resources.setWidthByIntent(false, item.indent + 1, model),
                        maxChar = Resources.maxChar,
                        rows = recursiveLineTexts,
                        isTestPrint = isTestPrint,
                        chineseCharSize = chineseCharSize
                    )
                }
            }
            // Joins every item's and remark's lines, each already ending in a newline.
            return printJobData
        }
    }
}
