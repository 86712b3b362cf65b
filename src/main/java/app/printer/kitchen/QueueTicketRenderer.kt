/*
 * Renders a queue ticket request into a bitmap and returns it as a Base64-encoded JPEG string.
 * renderTicket draws the request's items in list order on a white canvas and keeps one running y
 * position; each item kind (image, ticket number with titles, formatted string, plain text,
 * repeated border string, table) draws at that position and moves it down by its height plus its
 * spacing. One Paint is shared by all items, and buildBorderLayout also changes its text size, so
 * any step that reads the paint sets the size first. After the items come an optional reprint
 * label, a crop to the used height, an optional 180-degree turn and JPEG compression.
 * renderTestTicket sends a bundled sample request through the same path.
 */
package app.printer.kitchen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.util.Base64
import app.printer.json.JsonAdapters
import app.printer.textalign.TextAlignment
import com.fenletor.printstation.model.PreferencePrinter.PrinterBrand
import com.fenletor.printstation.model.printjob.QueueTicketPrintRequest
import com.fenletor.printstation.model.printjob.SinglePrintRequest
import com.fenletor.printstation.model.printjob.queueticket.QueueFormatString
import com.fenletor.printstation.model.printjob.queueticket.QueueItemBorderString
import com.fenletor.printstation.model.printjob.queueticket.QueueItemTable
import com.fenletor.printstation.model.printjob.queueticket.QueuePlainText
import com.fenletor.printstation.model.printjob.queueticket.QueueTicketImage
import com.fenletor.printstation.model.printjob.queueticket.QueueTicketNo
import com.fenletor.printstation.model.printjob.queueticket2.TextStyle
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Holds only companion functions and no instance state, so each call builds its own bitmap and
 * paints.
 */
class QueueTicketRenderer {
    companion object {

        /**
         * Creates the full-size bitmap from content.width and content.height, draws every item and
         * returns the Base64 JPEG. When is3x4 is true, drawBorder gives each drawn element a
         * 2-pixel outline. Content that runs past height is clipped by the canvas. The output
         * height is min(final y, height): height 1200 with content ending at y 830 gives an image
         * 830 pixels tall.
         */
        fun renderTicket(
            context : Context,
            brand : PrinterBrand,
            model : String,
            request: QueueTicketPrintRequest,
            is3x4 : Boolean
        ) : String {

            val ticketPrintData = request.content
            val height = ticketPrintData.height
            val width = ticketPrintData.width
            // currentY is the one cursor that all item branches share; each branch reads it as its
            // top edge and must leave it at the top of the next item.
            var currentY = ticketPrintData.marginTop

            // A new ARGB_8888 bitmap starts transparent, and the white fill below gives the JPEG a
            // white background, since JPEG has no alpha channel.
            val bitmap =
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // The shared paint does the background fill, the drawBitmap call and the ticket
            // number's drawText, and measureText measures with it.
            val paint = Paint()

            paint.color = Color.WHITE
            paint.style = Paint.Style.FILL
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

            // Set text color back to black
            paint.color = Color.BLACK

            // An item type that matches no branch draws nothing and leaves currentY unchanged.
            ticketPrintData.items.forEach {
                when(it) {
                    is QueueTicketImage -> {
                        val imgData = it
                        var currentX = ticketPrintData.marginLeft

                        // Image data arrives Base64-encoded; malformed input makes Base64.decode
                        // throw IllegalArgumentException, which is not caught here and ends the
                        // whole render.
                        val decodedBytes =
                            Base64.decode(imgData.data, Base64.DEFAULT)
                        // When BitmapFactory cannot read the payload, decodeImage returns null and
                        // return@forEach skips this item, so neither an image height nor its
                        // spacing is added.
                        var logoBitmap =
                            decodeImage(decodedBytes, imgData.maxHeight) ?: return@forEach

                        // Subsampling in decodeImage only gets the height close to maxHeight. This
                        // step scales it to exactly maxHeight, keeping the aspect ratio. Example:
                        // 500x250 with maxHeight 200 gives a ratio of 2.0 and a 400x200 bitmap.
                        // A maxHeight of 0 or less keeps the decoded height.
                        if (imgData.maxHeight > 0 && logoBitmap.height > imgData.maxHeight) {
                            val aspectRatio =
                                logoBitmap.width.toFloat() / logoBitmap.height.toFloat()
                            val finalHeight = imgData.maxHeight
                            // roundToInt rounds to the nearest pixel: maxHeight 200 with aspect
                            // ratio 1.333 gives 266.6 and so a width of 267.
                            val finalWidth = (finalHeight * aspectRatio).roundToInt()
                            val originalLogoBitmap = logoBitmap
                            logoBitmap = Bitmap.createScaledBitmap(
                                originalLogoBitmap,
                                finalWidth,
                                finalHeight,
                                false
                            )
                            // The subsampled bitmap is recycled once the scaled copy exists.
                            // createScaledBitmap returns a new object here because the target
                            // height differs from the source.
                            originalLogoBitmap.recycle()
                        }

                        // Calculate X position based on alignment
                        val xPosition = when (imgData.align) {
                            // End measures against the canvas width; Center centres in the room
                            // right of marginLeft.
                            TextAlignment.Center -> {
                                // Calculate center position
                                val availableWidth = canvas.width - currentX
                                // Example: canvas 576, marginLeft 16 and a logo 200 wide give 560
                                // of room and x = 16 + (560 - 200) / 2 = 196; integer division
                                // drops any half pixel.
                                currentX + (availableWidth - logoBitmap.width) / 2
                            }

                            // A logo 200 wide on a 576 canvas starts at 376 and touches the right
                            // edge; no right margin applies.
                            TextAlignment.End -> {
                                // Position at end (right)
                                canvas.width - logoBitmap.width
                            }

                            TextAlignment.Start -> {
                                // Default left alignment
                                currentX
                            }

                            else -> {
                                // Default left alignment
                                currentX
                            }
                        }

                        // The outline is drawn first, so the opaque image drawn next covers the
                        // part of the stroke that falls inside its rectangle.
                        if (is3x4) {
                            drawBorder(
                                canvas,
                                xPosition,
                                currentY,
                                logoBitmap.width,
                                logoBitmap.height
                            )
                        }

                        canvas.drawBitmap(
                            logoBitmap,
                            xPosition.toFloat(),
                            currentY.toFloat(),
                            paint
                        )
                        currentY += logoBitmap.height
                        // Drawing has already copied the pixels into the ticket bitmap, so the
                        // logo bitmap is recycled at once and not used again.
                        logoBitmap.recycle()
                        currentY += imgData.spacing
                    }
                    is QueueTicketNo -> {
                        val queueNoData = it
                        val currentX = ticketPrintData.marginLeft
                        val queueNumber = queueNoData.number
                        // After the titles are drawn this holds the widest title's ink width at
                        // its pixel size; the ticket number starts that far to the right of
                        // marginLeft.
                        var maxTitleEndX = 0f

                        val textPaint = TextPaint()
                        textPaint.isAntiAlias = true

                        // Titles stack down from currentY on their own cursor, so the number can
                        // start on the same top line beside them.
                        var titleYPos = currentY

                        queueNoData.titles.forEach { queueTitle ->
                            textPaint.textSize = queueTitle.size.toFloat()

                            val titleText = queueTitle.text
                            val titleSpannable = SpannableString(titleText)

                            // With dip set to true the span size is in density-independent pixels,
                            // and it overrides the textPaint size for the laid-out title.
                            titleSpannable.setSpan(
                                AbsoluteSizeSpan(queueTitle.size, true),
                                0,
                                titleText.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )

                            when (queueTitle.style) {
                                TextStyle.Bold -> {
                                    titleSpannable.setSpan(
                                        StyleSpan(Typeface.BOLD),
                                        0,
                                        titleText.length,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }

                                TextStyle.Normal -> {
                                    titleSpannable.setSpan(
                                        StyleSpan(Typeface.NORMAL),
                                        0,
                                        titleText.length,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                            }

                            paint.textSize = queueTitle.size.toFloat()
                            // measureText gives glyph ink bounds, so titleWidth leaves out
                            // trailing spaces and side bearings; it only places the number and
                            // sizes the outline, not the layout.
                            val titleWidth = measureText(titleText, paint).width().toFloat()

                            if (titleWidth > maxTitleEndX) {
                                maxTitleEndX = titleWidth
                            }

                            // The layout gets the full canvas width, so a long title wraps only at
                            // that width and not where the number starts.
                            val titleLayout = StaticLayout(
                                titleSpannable,
                                textPaint,
                                canvas.width,
                                Layout.Alignment.ALIGN_NORMAL,
                                1f,
                                0f,
                                false
                            )

                            if (is3x4) {
                                drawBorder(
                                    canvas,
                                    currentX,
                                    titleYPos,
                                    titleWidth.toInt(),
                                    titleLayout.height
                                )
                            }

                            // StaticLayout.draw always draws at the origin, so the origin is moved
                            // to the title's top-left, and restore returns the canvas
                            // untransformed for later drawing.
                            canvas.save()
                            canvas.translate(currentX.toFloat(), titleYPos.toFloat())
                            titleLayout.draw(canvas)
                            canvas.restore()
                            titleYPos += titleLayout.height
                        }

                        // Example: canvas 576, marginLeft 16 and a widest title of 160 leave 400
                        // pixels for the number.
                        val maxNoAreaWidth =
                            canvas.width - currentX - maxTitleEndX // Remaining width after maxTitleEndX
                        var queueNumberSize = queueNoData.size.toFloat()

                        // We iterate to make the text fit if it is bigger
                        while (true) {
                            // Each pass makes a fresh paint at the current size and the chosen
                            // typeface and measures the number's ink width; when it does not fit,
                            // the size drops by 2 percent. Example: size 120 measuring 500 wide
                            // against 400 of room takes about 12 passes, because 0.98 to the 12th
                            // power is about 0.785, which gives roughly 392.
                            val decrementingPaint = Paint()
                            val style = when (queueNoData.style) {
                                TextStyle.Normal -> Typeface.DEFAULT
                                TextStyle.Bold -> Typeface.DEFAULT_BOLD
                            }
                            decrementingPaint.typeface = style
                            decrementingPaint.textSize = queueNumberSize

                            val bounds = Rect()
                            decrementingPaint.getTextBounds(
                                queueNumber,
                                0,
                                queueNumber.length,
                                bounds
                            )
                            val measuredWidth = bounds.width()
                            // With no room left beside the titles, the number keeps its size.
                            if (measuredWidth <= maxNoAreaWidth || maxNoAreaWidth <= 0) {
                                break
                            }
                            // The shrink is multiplicative. An empty number measures 0 wide and
                            // leaves the loop on the first pass.
                            queueNumberSize = (queueNumberSize * 0.98).toFloat()
                        }

                        // The shared paint takes the fitted size and is measured again; that ink
                        // height sets both the baseline and the outline height.
                        paint.textSize = queueNumberSize
                        val queueNumberRect =
                            measureText(queueNumber, paint)

                        if (is3x4) {
                            drawBorder(
                                canvas,
                                (currentX + maxTitleEndX).toInt(),
                                currentY,
                                (canvas.width - maxTitleEndX).toInt(),
                                queueNumberRect.height()
                            )
                        }
                        // drawText places text by its baseline, so a baseline at currentY plus the
                        // ink height puts the top of the glyphs near currentY, level with the
                        // first title. Example: ink height 90 at currentY 100 gives baseline 190.
                        canvas.drawText(
                            queueNumber,
                            currentX + maxTitleEndX,
                            (currentY + queueNumberRect.height()).toFloat(),
                            paint
                        )

                        // The item ends below whichever is lower, the title stack or the number:
                        // titles ending at 180 and a number ending at 190 give 190, and then the
                        // spacing is added.
                        val currentYPos = max(
                            titleYPos,
                            currentY + queueNumberRect.height()
                        )
                        currentY = currentYPos + queueNoData.spacing
                    }
                    is QueueFormatString -> {
                        val formatTextData = it
                        var currentX = ticketPrintData.marginLeft
                        var formatText = formatTextData.format

                        // A placeholder is a dollar sign followed by digits. Values are assigned
                        // in the order the placeholders appear, not by their digits: in "$2 of $1"
                        // the first value replaces $2 and the second replaces $1. Placeholders
                        // beyond the size of the values list stay as literal text.
                        val pattern = Regex("(\\$\\d+)")
                        // findAll scans the format string as it was before the loop, so
                        // reassigning formatText inside the loop does not change which
                        // placeholders are visited.
                        val matches = pattern.findAll(formatText)
                        var index = 0
                        // Each match uses up one value even when it repeats an earlier
                        // placeholder: in "$1-$1" with values A and B, both become A on the first
                        // match, and B finds nothing left to replace.
                        for (match in matches) {
                            if (index >= formatTextData.values.size) {
                                break
                            }
                            // This swaps every occurrence of the matched placeholder, not only this
                            // one, but not the head of a longer one ($1 in $10).
                            formatText = formatText.replace(
                                Regex(Regex.escape(match.value) + "(?!\\d)"),
                                Regex.escapeReplacement(formatTextData.values[index].text)
                            )
                            index++
                        }

                        val spannable = SpannableString(formatText)

                        var from = 0

                        // Styling walks the finished text from left to right with the cursor from.
                        // Each value is searched for from that point, the gap before it gets the
                        // format's size and style, the value gets its own, and from moves past it.
                        // Example: "No. 12 at Gate 3" with values 12 and 3 gives format 0-4, value
                        // 4-6, format 6-15 and value 15-16, with no tail. A value whose text is
                        // not found is skipped.
                        formatTextData.values.forEachIndexed { index, qValue ->
                            val valueIndex = formatText.indexOf(qValue.text, from)
                            if (valueIndex < 0) {
                                return@forEachIndexed
                            }
                            if (from < valueIndex) {
                                spannable.setSpan(
                                    AbsoluteSizeSpan(formatTextData.size, true),
                                    from,
                                    valueIndex,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )

                                when (formatTextData.style) {
                                    TextStyle.Bold -> {
                                        spannable.setSpan(
                                            StyleSpan(Typeface.BOLD),
                                            from,
                                            valueIndex,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                        )
                                    }

                                    TextStyle.Normal -> {
                                        spannable.setSpan(
                                            StyleSpan(Typeface.NORMAL),
                                            from,
                                            valueIndex,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                        )
                                    }
                                }
                            }
                            val fromValueIndex = formatText.indexOf(qValue.text, from)

                            spannable.setSpan(
                                AbsoluteSizeSpan(qValue.size, true),
                                fromValueIndex,
                                fromValueIndex + qValue.text.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            when (qValue.style) {
                                TextStyle.Bold -> {
                                    spannable.setSpan(
                                        StyleSpan(Typeface.BOLD),
                                        fromValueIndex,
                                        fromValueIndex + qValue.text.length,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }

                                TextStyle.Normal -> {
                                    spannable.setSpan(
                                        StyleSpan(Typeface.NORMAL),
                                        fromValueIndex,
                                        fromValueIndex + qValue.text.length,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                            }
                            from =
                                fromValueIndex + qValue.text.length

                            // The tail after the last value gets the format's styling only here;
                            // if the last value was not found, this step never runs.
                            if (formatTextData.values.size == index + 1) {
                                // if it is last index
                                if (from < formatText.length) {
                                    spannable.setSpan(
                                        AbsoluteSizeSpan(
                                            formatTextData.size,
                                            true
                                        ), // Set custom text size
                                        from,
                                        formatText.length,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                    when (formatTextData.style) {
                                        TextStyle.Bold -> {
                                            spannable.setSpan(
                                                StyleSpan(Typeface.BOLD),
                                                from,
                                                formatText.length,
                                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                            )
                                        }

                                        TextStyle.Normal -> {
                                            spannable.setSpan(
                                                StyleSpan(Typeface.NORMAL),
                                                from,
                                                formatText.length,
                                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        val textPaint = TextPaint()
                        textPaint.isAntiAlias = true
                        // A base size of zero leaves the visible glyph size to the
                        // AbsoluteSizeSpans set above.
                        textPaint.textSize = 0F

                        val alignment = when (formatTextData.alignment) {
                            TextAlignment.Start -> Layout.Alignment.ALIGN_NORMAL
                            TextAlignment.Center -> Layout.Alignment.ALIGN_CENTER
                            TextAlignment.End -> Layout.Alignment.ALIGN_OPPOSITE
                            else -> Layout.Alignment.ALIGN_NORMAL
                        }

                        // The layout is the full canvas width wide and is drawn after a shift by
                        // marginLeft, so Center and End alignment work within a line that starts
                        // at marginLeft.
                        val spannableStaticLayout = StaticLayout(
                            spannable,
                            textPaint,
                            canvas.width,
                            alignment,
                            1f,
                            0f,
                            false
                        )

                        if (is3x4) {
                            drawBorder(
                                canvas,
                                currentX,
                                currentY,
                                canvas.width,
                                spannableStaticLayout.height
                            )
                        }

                        canvas.save()
                        canvas.translate(currentX.toFloat(), currentY.toFloat())
                        spannableStaticLayout.draw(canvas)
                        canvas.restore()

                        currentY =
                            (currentY + spannableStaticLayout.height).plus(formatTextData.spacing)
                    }
                    is QueuePlainText -> {
                        val currentX = ticketPrintData.marginLeft
                        val plainTextData = it
                        val text = plainTextData.text
                        val spannable = SpannableString(text)
                        val textSize = plainTextData.size

                        val textPaint = TextPaint()
                        textPaint.isAntiAlias = true

                        spannable.setSpan(
                            AbsoluteSizeSpan(textSize, true),
                            0,
                            text.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )

                        paint.textSize = textSize.toFloat()

                        textPaint.textSize = 0f

                        spannable.setSpan(
                            AbsoluteSizeSpan(textSize, true),
                            0,
                            text.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )

                        when (plainTextData.style) {
                            TextStyle.Bold -> {
                                spannable.setSpan(
                                    StyleSpan(Typeface.BOLD),
                                    0,
                                    text.length,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }

                            TextStyle.Normal -> {
                                spannable.setSpan(
                                    StyleSpan(Typeface.NORMAL),
                                    0,
                                    text.length,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        }

                        // Leave room for the frame when the text has a border
                        val layoutWidth = when (plainTextData.border != null) {
                            // Sixteen pixels is twice the 8-pixel text inset used when the framed
                            // text is drawn below.
                            true -> canvas.width - 16
                            false -> canvas.width
                        }

                        val alignment = when (plainTextData.alignment) {
                            TextAlignment.Start -> Layout.Alignment.ALIGN_NORMAL
                            TextAlignment.Center -> Layout.Alignment.ALIGN_CENTER
                            TextAlignment.End -> Layout.Alignment.ALIGN_OPPOSITE
                            null -> Layout.Alignment.ALIGN_NORMAL
                        }

                        val plainTextLayout = StaticLayout(
                            spannable,
                            textPaint,
                            layoutWidth,
                            alignment,
                            1f,
                            0f,
                            false
                        )

                        // This outline uses only the layout height, not the extra 16 pixels that
                        // the frame and the y advance add.
                        if (is3x4) {
                            drawBorder(
                                canvas,
                                currentX,
                                currentY,
                                canvas.width,
                                plainTextLayout.height
                            )
                        }

                        val border = plainTextData.border
                        val borderWidth: Int
                        // The frame runs from marginLeft plus border to the canvas width minus
                        // border and is 16 pixels taller than the text, giving the 8-pixel inset
                        // room. Example: marginLeft 16, border 2, canvas 576 and text height 40 at
                        // y 100 give a rectangle from 18,100 to 574,156.
                        if (border != null) {
                            borderWidth = border
                            val borderPaint = Paint()
                            borderPaint.color = Color.BLACK
                            borderPaint.style = Paint.Style.STROKE
                            borderPaint.strokeWidth = border.toFloat()
                            val left = currentX.toFloat()
                            val top = currentY.toFloat()
                            canvas.drawRect(
                                left + border,
                                top,
                                canvas.width.toFloat() - border,
                                plainTextLayout.height + top + 16,
                                borderPaint
                            )
                            // Both branches call save, so the single restore after drawing always
                            // pairs with one.
                            canvas.save()
                            val textInset = 8f
                            canvas.translate(left + textInset, top + textInset)
                        } else {
                            canvas.save()
                            canvas.translate(currentX.toFloat(), currentY.toFloat())
                            borderWidth = 0
                        }
                        plainTextLayout.draw(canvas)
                        canvas.restore()

                        // The 16 pixels are added with or without a frame, and the border width
                        // only when there is one. Example: height 40, border 2 and spacing 10 move
                        // y by 68, or by 66 without a border.
                        currentY =
                            plainTextLayout.height + 16 + borderWidth + currentY + plainTextData.spacing
                    }
                    is QueueItemBorderString -> {
                        val currentX = ticketPrintData.marginLeft
                        val qItemBorderString = it
                        var borderStringText = qItemBorderString.text

                        // Repeat the text as long as it still fits on a single line
                        val singleLineHeight =
                            buildBorderLayout(paint, canvas, qItemBorderString, null).height
                        // Each test builds a fresh layout with one more copy appended and stops as
                        // soon as that copy would add a line. Example: a dash at a size where 48
                        // fit across grows to 48 copies. The reference height is the bare text's
                        // own, so text that already wraps grows only while it stays within those
                        // lines. Each call also resets the shared paint's text size.
                        while (buildBorderLayout(
                                paint,
                                canvas,
                                qItemBorderString,
                                borderStringText + qItemBorderString.text
                            ).height <= singleLineHeight
                        ) {
                            borderStringText += qItemBorderString.text
                        }

                        val borderStringLayout =
                            buildBorderLayout(paint, canvas, qItemBorderString, borderStringText)

                        if (is3x4) {
                            drawBorder(
                                canvas,
                                currentX,
                                currentY,
                                canvas.width,
                                borderStringLayout.height
                            )
                        }

                        canvas.save()
                        canvas.translate(currentX.toFloat(), currentY.toFloat())
                        borderStringLayout.draw(canvas)
                        canvas.restore()

                        currentY =
                            (currentY + borderStringLayout.height).plus(qItemBorderString.spacing)
                    }
                    is QueueItemTable -> {
                        var currentX = ticketPrintData.marginLeft
                        val tableData = it
                        // The padding map belongs to the whole ticket and is keyed by the column
                        // index as a string, so the same padding applies to that column in every
                        // table.
                        val columnPaddings = ticketPrintData.columnPaddings
                        val textSize = tableData.size
                        var rowHeight = 0

                        tableData.columns.forEach { column ->
                            val spannable = SpannableString(column.text)

                            val textPaint = TextPaint()
                            textPaint.isAntiAlias = true

                            spannable.setSpan(
                                AbsoluteSizeSpan(textSize, true),
                                0,
                                column.text.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )

                            paint.textSize = textSize.toFloat()

                            textPaint.textSize = 0f

                            when (tableData.style) {
                                TextStyle.Bold -> {
                                    spannable.setSpan(
                                        StyleSpan(Typeface.BOLD),
                                        0,
                                        column.text.length,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }

                                TextStyle.Normal -> {
                                    spannable.setSpan(
                                        StyleSpan(Typeface.NORMAL),
                                        0,
                                        column.text.length,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                            }

                            val alignment = when (column.alignment) {
                                TextAlignment.Start -> Layout.Alignment.ALIGN_NORMAL
                                TextAlignment.Center -> Layout.Alignment.ALIGN_CENTER
                                TextAlignment.End -> Layout.Alignment.ALIGN_OPPOSITE
                                null -> Layout.Alignment.ALIGN_NORMAL
                            }

                            // Left padding configured for this column, if any
                            val columnKey = column.index.toString()
                            // A missing map, a missing key or a null value each give a padding of
                            // 0.
                            val padding =
                                if (columnPaddings != null && columnPaddings.containsKey(columnKey)) {
                                    columnPaddings[columnKey] ?: 0
                                } else {
                                    0
                                }

                            // Integer arithmetic multiplies before dividing: weights 1 and 2 with
                            // total 3 on a 576 canvas give 192 and 384, and rounding down can
                            // leave a few pixels unused at the right.
                            val columnWidth = column.weight * canvas.width / tableData.totalWeight

                            // Text wraps within the column width minus its padding: a column 192
                            // wide with padding 10 wraps at 182.
                            val columnLayout = StaticLayout(
                                spannable,
                                textPaint,
                                columnWidth - padding,
                                alignment,
                                1f,
                                0f,
                                false
                            )

                            if (is3x4) {
                                // The padding goes in as drawBorder's last argument, which moves
                                // only the outline's left edge to the right, so the box covers the
                                // padded text area and keeps the column's right edge.
                                drawBorder(
                                    canvas,
                                    currentX,
                                    currentY,
                                    columnWidth,
                                    columnLayout.height,
                                    padding
                                )
                            }

                            canvas.save()
                            canvas.translate(currentX.toFloat() + padding, currentY.toFloat())
                            // currentX moves on to the next column before drawing, but this
                            // column's shift is already applied, so the order does not change
                            // where it lands.
                            currentX += columnWidth
                            columnLayout.draw(canvas)
                            canvas.restore()

                            // The row is as tall as its tallest wrapped column, and shorter
                            // columns leave blank space below them.
                            if (rowHeight < columnLayout.height) {
                                rowHeight = columnLayout.height
                            }
                        }

                        currentY = currentY + rowHeight + tableData.spacing
                    }
                }
            }

            // The label appears for any positive reprintCount. It is drawn after every item, so it
            // sits below them and counts toward the cropped height.
            if (request.reprintCount > 0) {
                // The label is a fixed two-character string, matching the span end index of 2.
                val reprintText = "\u91cd\u5370"
                val reprintSpannable = SpannableString(reprintText)

                val textPaint = TextPaint()
                textPaint.isAntiAlias = true

                reprintSpannable.setSpan(
                    AbsoluteSizeSpan(30, true),
                    0,
                    2,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                val reprintTextSize = 30f
                paint.textSize = reprintTextSize

                textPaint.textSize = 0f

                val reprintLayout = StaticLayout(
                    reprintSpannable,
                    textPaint,
                    canvas.width,
                    Layout.Alignment.ALIGN_NORMAL,
                    1f,
                    0f,
                    false
                )

                paint.textSize = reprintTextSize
                val reprintRect = measureText(reprintText, paint)
                // Centring uses the ink width measured at 30 pixels with the shared paint: canvas
                // 576 and width 60 give x 258.
                val reprintX = canvas.width / 2 - reprintRect.width() / 2

                canvas.save()
                canvas.translate(reprintX.toFloat(), currentY.toFloat())
                reprintLayout.draw(canvas)
                canvas.restore()

                // A fixed gap of 15 pixels follows the label.
                currentY = reprintLayout.height + currentY + 15
            }

            // The crop keeps the top currentY rows. minOf keeps the region inside the source,
            // because createBitmap throws when the region goes past the source's height.
            var ticketBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, minOf(currentY, height))
            bitmap.recycle()

            if (ticketPrintData.isUpsideDown) {
                val matrix = Matrix()
                matrix.postRotate(180f)
                // Rotating by 180 degrees with the matrix gives a new bitmap of the same size;
                // filter set to true smooths the resampling.
                val rotatedBitmap = Bitmap.createBitmap(
                    ticketBitmap,
                    0,
                    0,
                    ticketBitmap.width,
                    ticketBitmap.height,
                    matrix,
                    true
                )
                ticketBitmap.recycle()
                ticketBitmap = rotatedBitmap
            }

            val outputStream = ByteArrayOutputStream()
            // Quality 100 keeps JPEG loss small. Base64.DEFAULT inserts line breaks into the
            // encoded text, so whatever receives this string must accept them.
            ticketBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            val encodedData = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
            ticketBitmap.recycle()

            return encodedData
        }

        /**
         * Builds the layout for a border-string item at the full canvas width, using text when it
         * is given and the item's own text when it is null. It also sets the shared paint's
         * textSize to the item size, a side effect that carries into later items.
         */
        fun buildBorderLayout(
            paint: Paint,
            canvas: Canvas,
            string: QueueItemBorderString,
            text: String?
        ): StaticLayout {
            val content = text ?: string.text
            val spannable = SpannableString(content)

            val size = string.size

            val textPaint = TextPaint()
            textPaint.isAntiAlias = true

            spannable.setSpan(
                AbsoluteSizeSpan(size, true),
                0,
                content.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            paint.textSize = size.toFloat()

            // A base size of zero lets the AbsoluteSizeSpan over the whole text decide the glyph
            // size.
            textPaint.textSize = 0f

            when (string.style) {
                TextStyle.Normal -> {
                    spannable.setSpan(
                        StyleSpan(Typeface.NORMAL),
                        0,
                        content.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                TextStyle.Bold -> {
                    spannable.setSpan(
                        StyleSpan(Typeface.BOLD),
                        0,
                        content.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }

            val staticLayout = StaticLayout(
                spannable,
                textPaint,
                canvas.width,
                when (string.alignment) {
                    TextAlignment.Start -> Layout.Alignment.ALIGN_NORMAL
                    TextAlignment.Center -> Layout.Alignment.ALIGN_CENTER
                    TextAlignment.End -> Layout.Alignment.ALIGN_OPPOSITE
                    null -> Layout.Alignment.ALIGN_NORMAL
                },
                1f,
                0f,
                false
            )
            return staticLayout
        }

        /**
         * Reads the bundled asset test-print-sample.json, parses it as a SinglePrintRequest and
         * renders its inner request with is3x4 set to true, so every element is outlined. The !!
         * throws when parsing gives null, and the cast throws ClassCastException when the sample
         * holds another request type. use closes the asset stream.
         */
        fun renderTestTicket(
            context: Context,
            brand: PrinterBrand,
            model: String
        ) : String {
            val jsonString = context.resources.assets.open("test-print-sample.json")
            val jsonData = BufferedReader(InputStreamReader(jsonString, Charsets.UTF_8)).use { it.readText() }

            val singlePrintRequest: SinglePrintRequest = JsonAdapters.gson().fromJson(jsonData)!!

            return renderTicket(context, brand, model, singlePrintRequest.printRequest as QueueTicketPrintRequest, true)
        }

        /**
         * Decodes in two passes: a bounds-only decode reads the size without allocating pixels,
         * then a real decode runs with a power-of-two inSampleSize. The sample size doubles while
         * halving again would still leave at least maxHeight rows. Example: 1000 rows with
         * maxHeight 200 pass at 500 and 250 but fail at 125, so sampleSize 4 gives about 250 rows,
         * which renderTicket then scales to 200. It returns null when the bounds pass finds no
         * image, and a maxHeight of 0 or less decodes at full size.
         */
        private fun decodeImage(data: ByteArray, maxHeight: Int): Bitmap? {
            val bounds = BitmapFactory.Options()
            bounds.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null
            }
            var sampleSize = 1
            if (maxHeight > 0) {
                while (bounds.outHeight / (sampleSize * 2) >= maxHeight) {
                    sampleSize *= 2
                }
            }
            val options = BitmapFactory.Options()
            options.inSampleSize = sampleSize
            return BitmapFactory.decodeByteArray(data, 0, data.size, options)
        }

        /**
         * Returns the tight ink bounds of text for the paint's current size and typeface. Its
         * height is the extent of the actual glyphs, not the font's line height, so a string of
         * digits gets no room for descenders.
         */
        fun measureText(text: String, paint: Paint): Rect {
            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)
            return bounds
        }

        /**
         * Outlines a rectangle with a 2-pixel black stroke. The last argument is added only to the
         * left edge, moving it right while the right edge stays at x + width. With the default 0
         * the box runs from x,y to x+width,y+height.
         */
        fun drawBorder(
            canvas: Canvas,
            x: Int,
            y: Int,
            width: Int,
            height: Int,
            strokeWidth: Int = 0
        ) {
            val paint = Paint()
            paint.color = Color.BLACK
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f
            canvas.drawRect((x + strokeWidth).toFloat(), y.toFloat(), (x + width).toFloat(), (y + height).toFloat(), paint)
        }
    }
}
