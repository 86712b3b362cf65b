/*
 * Lays out table rows as fixed-width text columns, counting Chinese and other non-ASCII characters
 * as fullWidthCharSize columns and the rest as one. Each column's room comes from its columnWidths
 * weight, and cells are wrapped and padded to that room. Work runs in two phases on the caller's
 * row lists, which are rewritten in place. First, cells holding line breaks are pre-wrapped so
 * each of their lines starts a new printed line. Then one line is cut from every column per pass
 * until all cells are used up.
 */
package com.fenletor.printstation

class PrintersUtils {
    companion object {

        fun buildEpsonTextPrintStringInFormat(
            rows: Array<ArrayList<String>>,
            columnWidths: IntArray,
            maxChar: Int,
            fullWidthCharSize: Double,
            debug: Boolean,
        ): String {

            // Debug mode makes padding visible as underscores.
            val padChar = if (debug) '_' else ' '

            val sumOfColumnFormat = columnWidths.sum()
            var finalString = ""

            rows.forEach {
                for ((idx, str) in it.withIndex()) {
                    if (str.contains("\n")) {
                        // split then pad with mutable list
                        val roomForEachElement =
                            columnWidths[idx] * (maxChar / sumOfColumnFormat)
                        // Each line is cut into room-sized chunks padded to full room and
                        // concatenated, so the second phase slices exactly at chunk boundaries and
                        // every original line begins on a new printed line.
                        it[idx] = str.split("\n").joinToString("") {
                            if (it.isNotBlank()) {
                                var textOfRow = ""
                                var i = 0
                                while (i < it.length) {
                                    var columnWidth = 0.0

                                    var currentString = ""

                                    while (true) {

                                        val currentCharWidth =
                                            if (it[i].isChinese || it[i].isFullWidth) {
                                                fullWidthCharSize
                                            } else 1.0

                                        val nextWidth = currentCharWidth + columnWidth

                                        // A character wider than the whole room still goes alone
                                        // on its line, so the wrapping always moves on.
                                        if (nextWidth <= roomForEachElement || currentString.isEmpty()) {
                                            currentString += it[i]
                                            i += 1
                                            columnWidth = nextWidth

                                            if (i > it.length - 1) {
                                                break
                                            }
                                        } else break

                                    }
                                    // Padding follows measured width, not char count: with room
                                    // 12, "AB中" and fullWidthCharSize 2.0 measures 4 and gets 8
                                    // pad chars; any fractional remainder is dropped by toInt.
                                    if (columnWidth < roomForEachElement) {
                                        currentString = currentString.padCharsToEnd(
                                            (roomForEachElement - columnWidth).toInt(),
                                            padChar
                                        )
                                    }
                                    textOfRow += currentString
                                }
                                textOfRow
                            } else {
                                // A blank line becomes a full room of padding and prints as an
                                // empty line in this column.
                                it.padEnd(roomForEachElement, padChar)
                            }
                        }
                    }
                }

                // each pass prints one line and leaves the overflow of every column for the next pass
                while (it.map { it.isNotEmpty() }.contains(true)) {
                    for ((idx, str) in it.withIndex()) {

                        val roomForEachElement =
                            columnWidths[idx] * (maxChar / sumOfColumnFormat)
                        // A column whose text is used up still adds a full room of padding so the
                        // columns to its right keep their positions.
                        val textToAdd = if (str.isNotEmpty()) {
                            var columnWidth = 0.0

                            var i = 0;

                            var currentString = ""

                            while (true) {
                                val currentCharWidth =
                                    if (str[i].isChinese || str[i].isFullWidth) {
                                        fullWidthCharSize
                                    } else 1.0

                                val nextWidth = columnWidth + currentCharWidth

                                if (nextWidth <= roomForEachElement || currentString.isEmpty()) {
                                    currentString += str[i]
                                    i += 1
                                    columnWidth = nextWidth
                                    if (i > str.length - 1) {
                                        break
                                    }
                                } else break

                            }

                            // The unconsumed rest goes back into the row so the next pass
                            // continues this column where it stopped.
                            val nextString = if (i > str.length - 1){
                                ""
                            } else {
                                str.substring(i)
                            }

                            it[idx] = nextString

                            if (columnWidth < roomForEachElement) {
                                currentString = currentString.padCharsToEnd(
                                    (roomForEachElement - columnWidth).toInt(),
                                    padChar
                                )
                            }

                            currentString
                        } else {
                            "".padEnd(roomForEachElement, padChar)
                        }

                        finalString += textToAdd
                    }
                    // Each pass yields one printed line; a row whose cells are all empty yields no
                    // lines.
                    finalString += "\n"
                }
            }
            return finalString
        }
    }
}
