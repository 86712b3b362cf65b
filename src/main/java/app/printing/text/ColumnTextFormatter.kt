package app.printing.text

/**
 * A helper class to format text into columns.
 * The input is an array of rows, where each row holds the text of its cells.
 * The output is a string with the cells of each row laid out in fixed-width columns.
 * Text that does not fit in its column is continued on the following lines, and the free
 * space of each cell is filled with a fill character.
 * The [charWidth] parameter is the width counted for a wide char in the font used by printer.
 */
class ColumnTextFormatter {

    companion object {

        /**
         * Format the text into columns
         *
         * @param rows The array of rows; each cell of a row belongs to the column with the same index.
         * @param columnWidths The relative width of each column:
         * the cell text of a row is matched with this array to determine the width of its column.
         * If the cell text is too long for the column, it is continued on the next lines.
         * @param totalWidth The total width of a line in char. Each column gets
         * columnWidths[index] * (totalWidth / sum of columnWidths) of it.
         * @param charWidth The width counted for a wide (CJK or multi-byte) char in the font used by printer.
         * @param fill true: fill empty space with underscore, false: use space
         *
         * @return The formatted text
         */
        fun formatColumns(
            rows: Array<ArrayList<String>>,
            columnWidths: IntArray,
            totalWidth: Int,
            charWidth: Double,
            fill: Boolean
        ): String {
            val fillChar = if (fill) "_" else " "

            var tail = ""
            val sumColumns = columnWidths.sum()
            rows.forEach { columns ->
                columns.forEachIndexed { index, s ->
                    if (s.contains("\n")) {
                        // the cell contains multiple lines of text
                        val colWidth = columnWidths[index] * (totalWidth / sumColumns)
                        // Pad every line of the cell to the column width and join them
                        columns[index] = s.split("\n").joinToString("") {
                            if (it.isBlank()) {
                                it.padEnd(colWidth, fillChar[0])
                            } else {
                                var result = ""
                                var i = 0
                                while (i < it.length) {
                                    var tmpStr = ""
                                    var currentCellWidth = 0.0
                                    while (true) {
                                        val char: Char = it[i]

                                        // estimate the char index within colWidth so that it fits in the column
                                        val nextCellWidth = currentCellWidth + if (char.toString().toByteArray().size > 1 || char in '\u4E00'..'\u9FA5') {
                                            charWidth // some double byte characters
                                        } else 1.0
                                        if (nextCellWidth > colWidth) {
                                            break
                                        }
                                        tmpStr += char
                                        i++
                                        currentCellWidth = nextCellWidth
                                        if (i > it.length - 1)
                                            break // this is the last char of the line
                                    }
                                    // fill empty char to the cell to occupy the whole column
                                    if (currentCellWidth < colWidth) {
                                        tmpStr = tmpStr.padEnd(
                                            tmpStr.length + (colWidth - currentCellWidth).toInt(),
                                            fillChar[0]
                                        )
                                    }
                                    result += tmpStr
                                }
                                result
                            }
                        }
                    }
                }

                // output the row line by line until all its cells are used up
                while (columns.map { it.isNotEmpty() }.contains(true)) {
                    columns.forEachIndexed { index, s ->
                        val colWidth = columnWidths[index]
                        val cellWidth = totalWidth / sumColumns * colWidth
                        var tmpStr: String
                        var currentCellWidth = 0.0
                        if (s.isNotEmpty()) {
                            tmpStr = ""
                            var i = 0
                            while (true) {
                                val char: Char = s[i]
                                val nextCellWidth = currentCellWidth + if (char.toString()
                                        .toByteArray().size > 1 || char in '\u4E00'..'\u9FA5'
                                ) {
                                    charWidth // some double byte characters
                                } else 1.0
                                if (nextCellWidth > cellWidth) {
                                    break
                                } else {
                                    tmpStr += char
                                    i++
                                    currentCellWidth = nextCellWidth
                                    if (i > s.length - 1)
                                        break // this is the last char, so proceed to the next column (add blank char if necessary)
                                }
                            }
                            // keep the rest of the cell for the next line
                            columns[index] = if (i > s.length - 1) {
                                ""
                            } else {
                                s.substring(startIndex = i)
                            }

                            // fill the col with fillChar if empty space still remains
                            if (currentCellWidth < cellWidth) {
                                tmpStr = tmpStr.padEnd(
                                    tmpStr.length + ((cellWidth - currentCellWidth)).toInt(),
                                    fillChar[0]
                                )
                            }
                        } else {
                            tmpStr = "".padEnd(cellWidth, fillChar[0])
                        }
                        tail += tmpStr
                    }
                    tail += "\n"
                }
            }
            return tail
        }
    }
}
