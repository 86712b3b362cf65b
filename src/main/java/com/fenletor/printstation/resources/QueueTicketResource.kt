/*
 * Renders a queue ticket print request into one JPEG image and returns it as Base64 text.
 * createEpsonBitmap paints a white canvas of the content's maximum size. It then hands each layout
 * item, in list order, to a private generator that draws it at the left offset and the current y
 * and returns the y where the next item starts. The same Paint goes through every generator, and
 * several of them overwrite its textSize, so each one sets the size it needs before measuring.
 * After an optional reprint label, the canvas is cropped to the height used, optionally turned 180
 * degrees, compressed and encoded.
 */
package com.fenletor.printstation.resources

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
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.util.Base64

import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.model.printjob.QueueTicketPrintRequest
import com.fenletor.printstation.model.printjob.queueticket.QueueFormatString
import com.fenletor.printstation.model.printjob.queueticket.QueuePlainText
import com.fenletor.printstation.model.printjob.queueticket.QueueTicketImage
import com.fenletor.printstation.model.printjob.queueticket.QueueTicketNo
import com.fenletor.printstation.model.printjob.queueticket.TextStyle
import com.fenletor.printstation.model.printjob.style.Alignment

import java.io.ByteArrayOutputStream

import kotlin.math.max
import kotlin.text.Regex

/**
 * Holds no state; all rendering goes through the companion's functions.
 */
class QueueTicketResource {

    companion object {

        /**
         * Builds the ticket image and returns Base64 text of a JPEG at quality 100. Every
         * intermediate bitmap is recycled before returning, so none of them may be kept beyond
         * this call.
         */
        fun createEpsonBitmap(
            context: Context,
            brand: PreferencePrinter.Brand,
            model: String,
            request: QueueTicketPrintRequest,
            debug: Boolean
        ): String {
            val content = request.content
            val height = content.maxHeight
            val width = content.maxWidth
            // yAsc is the running top edge for the next item; it starts at content.y and takes the
            // value each generator returns.
            var yAsc = content.y

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            val paint = Paint()
            paint.color = Color.WHITE
            paint.style = Paint.Style.FILL
            // A new ARGB_8888 bitmap starts transparent; left unfilled, those pixels would come
            // out black in the JPEG, which drops alpha.
            canvas.drawRect(
                0.0f, 0.0f,
                width.toFloat(),
                height.toFloat(), paint
            )

            // Black is left on the shared paint; generateImage draws bitmaps with it, and the
            // ticket number and reprint label are measured with it.
            paint.color = Color.BLACK

            // Items stack top to bottom in list order; a layout of any other type draws nothing
            // and leaves yAsc unchanged.
            for (layout in content.layouts) {
                if (layout is QueueTicketImage) {
                    yAsc = generateImage(paint, canvas, content.x, yAsc, layout)
                } else if (layout is QueueTicketNo) {
                    yAsc = generateTicketNo(paint, canvas, content.x, yAsc, layout)
                } else if (layout is QueueFormatString) {
                    yAsc = generateFormatString(paint, canvas, content.x, yAsc, layout)
                } else if (layout is QueuePlainText) {
                    yAsc = generatePlainText(paint, canvas, content.x, yAsc, layout)
                }
            }

            // The reprint label goes below the last item. The result is clamped to the canvas
            // height because items can push yAsc past it, and createBitmap rejects a crop larger
            // than its source: height 800 and yAsc 830 crop to 800. With no items and a y of 0 the
            // crop height is 0, which createBitmap also rejects.
            val printHeight = (if (request.numOfReprint > 0)
                createReprintString(paint, canvas, content.x, yAsc)
            else
                yAsc).coerceAtMost(height)

            val defaultBitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                width,
                printHeight
            )
            // The full-height source is freed at once; only the cropped copy is used from here.
            bitmap.recycle()

            // When rotate is set, the cropped image is turned 180 degrees with filtering on, and
            // the unrotated copy is freed.
            val finalBitmap = if (content.rotate) {
                val matrix = Matrix()
                matrix.postRotate(180f)

                val rotatedBitmap = Bitmap.createBitmap(
                    defaultBitmap,
                    0,
                    0,
                    defaultBitmap.width,
                    defaultBitmap.height, matrix,
                    true
                )
                defaultBitmap.recycle()
                rotatedBitmap
            } else {
                defaultBitmap
            }

            val stream = ByteArrayOutputStream()
            // JPEG has no alpha channel, hence the white background painted earlier; 100 is the
            // least lossy quality setting.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)

            // Base64.DEFAULT wraps the output with line breaks, so the receiver must accept
            // wrapped Base64.
            val base64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
            finalBitmap.recycle()

            return base64
        }

        /**
         * Decodes a Base64 image, limits it to layout.height while keeping its aspect ratio,
         * places it by alignment and returns the y below it plus layout.spacing.
         */
        private fun generateImage(
            paint: Paint,
            canvas: Canvas,
            xAsc: Int,
            yAsc: Int,
            layout: QueueTicketImage
        ): Int {
            val decodedBytes = Base64.decode(layout.value, Base64.DEFAULT)

            var bitmap = BitmapFactory.decodeByteArray(
                decodedBytes,
                0,
                decodedBytes.size
            )

            // Only height is limited, so a wide, short image is drawn at full width. Example: a
            // 400x200 image with height 100 gives ratio 2.0 and becomes 200x100; the scaling uses
            // no filtering.
            if (bitmap.height > layout.height) {
                val ratio = bitmap.width.toFloat() / bitmap.height.toFloat()
                val scaledWidth = Math.round(layout.height * ratio)

                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, layout.height, false)
                bitmap.recycle()
                bitmap = scaledBitmap
            }

            // Center places the image in the band from xAsc to the right edge: canvas 576, xAsc 16
            // and image 200 give 16 + (560 - 200) / 2 = 196. End puts it flush with the right edge
            // and ignores xAsc; other values fall back to start.
            val xPos = when (layout.alignment) {
                Alignment.Start -> {
                    xAsc
                }
                Alignment.Center -> {
                    val textAreaWidth = canvas.width - xAsc
                    xAsc + (textAreaWidth - bitmap.width) / 2
                }
                Alignment.End -> {
                    canvas.width - bitmap.width
                }
                else -> {
                    xAsc
                }
            }

            canvas.drawBitmap(bitmap, xPos.toFloat(), yAsc.toFloat(), paint)
            val nextYAsc = yAsc + bitmap.height + layout.spacing

            // Safe to free here because drawing has already copied the pixels into the canvas
            // bitmap.
            bitmap.recycle()

            return nextYAsc
        }

        /**
         * Draws the title lines stacked at the left and the ticket number to the right of the
         * widest title, starting at the same y as the first title. Returns whichever bottom is
         * lower, plus layout.spacing.
         */
        private fun generateTicketNo(
            paint: Paint,
            canvas: Canvas,
            xAsc: Int,
            yAsc: Int,
            layout: QueueTicketNo
        ): Int {
            val ticketNoOriginalTextSize = layout.textSize
            val ticketNoText = layout.value_

            // This paint lays out the titles. Each title's size comes from its AbsoluteSizeSpan in
            // dp, so it scales with display density, while the paint's own size covers any
            // unspanned text.
            val defaultTextPaint = TextPaint()
            defaultTextPaint.isAntiAlias = true

            var maxTitlesWidth = 0.0f
            var nextYAsc = yAsc
            for (ticketTitle in layout.titles) {
                defaultTextPaint.textSize = ticketTitle.textSize.toFloat()

                val title = ticketTitle.text
                val ticketBodyText = SpannableString(title)
                val textSizeSpan = AbsoluteSizeSpan(ticketTitle.textSize, true)
                ticketBodyText.setSpan(textSizeSpan, 0, title.length, SPAN_EXCLUSIVE_EXCLUSIVE)

                when (ticketTitle.textStyle) {
                    TextStyle.Bold -> {
                        ticketBodyText.setSpan(
                            StyleSpan(Typeface.BOLD),
                            0,
                            title.length,
                            SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    TextStyle.Normal -> {
                        ticketBodyText.setSpan(
                            StyleSpan(Typeface.NORMAL),
                            0,
                            title.length,
                            SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    else -> Unit
                }

                // The widest title, measured with the shared paint at the title's size in pixels,
                // sets where the number column begins.
                paint.textSize = ticketTitle.textSize.toFloat()
                val titleWidth = getTextWidth(title, paint)
                maxTitlesWidth = if (titleWidth > maxTitlesWidth) {
                    titleWidth
                } else {
                    maxTitlesWidth
                }

                // Each title wraps within the full canvas width and is drawn at xAsc below the
                // previous one, moving nextYAsc down by its laid-out height.
                val staticLayout = StaticLayout(
                    ticketBodyText,
                    defaultTextPaint,
                    canvas.width,
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0f,
                    0.0f,
                    false
                )

                canvas.save()
                canvas.translate(xAsc.toFloat(), nextYAsc.toFloat())
                staticLayout.draw(canvas)
                canvas.restore()

                nextYAsc += staticLayout.height
            }

            val textAreaWidth = canvas.width - xAsc

            // 設定 ticket no 最大範圍以及寬度
            var ticketNoTextSize = ticketNoOriginalTextSize.toFloat()

            // The number gets whatever width the widest title leaves; this is zero or negative
            // when the titles fill the line.
            val ticketNoAreaWidth = textAreaWidth - maxTitlesWidth

            // Shrinks the number by 2 percent per pass until its glyph width fits. In a do-while,
            // continue jumps to the always-true check, so the loop runs again. Example: area 300
            // and width 350 at size 100. If width scales with size, seven passes give about 304
            // and the eighth about 298, at size 85.1. An empty number measures 0 wide and is drawn
            // on the first pass.
            do {
                // A fresh paint on each pass measures with the requested weight, apart from the
                // shared paint that does the drawing.
                val ticketNoTextPaint = Paint()
                when (layout.textStyle) {
                    TextStyle.Bold -> {
                        ticketNoTextPaint.typeface = Typeface.DEFAULT_BOLD
                    }
                    TextStyle.Normal -> {
                        ticketNoTextPaint.typeface = Typeface.DEFAULT
                    }
                }

                ticketNoTextPaint.textSize = ticketNoTextSize
                val ticketNoBounds = Rect()
                ticketNoTextPaint.getTextBounds(
                    ticketNoText, 0, ticketNoText.length, ticketNoBounds
                )

                // With no room left beside the titles, the number keeps its size.
                if (ticketNoAreaWidth > 0 && ticketNoBounds.width() > ticketNoAreaWidth) {
                    ticketNoTextSize = (ticketNoTextSize * 0.98).toFloat()
                    continue
                }

                // The fitted size is copied to the shared paint, which draws the number.
                paint.textSize = ticketNoTextSize

                val ticketNoFullBounds = getTextBounds(ticketNoText, paint)

                // x starts right after the widest title. The baseline sits one glyph-bounds height
                // below yAsc, so digits without descenders have their top at yAsc.
                canvas.drawText(
                    ticketNoText,
                    xAsc + maxTitlesWidth,
                    yAsc + ticketNoFullBounds.height().toFloat(),
                    paint
                )

                // Whichever is taller, the title stack or the number, decides where the next item
                // starts.
                nextYAsc = max(nextYAsc, (yAsc + ticketNoFullBounds.height()))
                nextYAsc += layout.spacing
                break

            } while (true)

            return nextYAsc
        }

        /**
         * Fills $N placeholders in layout.format with layout.values. The constant text gets the
         * format's size and style and each value its own. The result is laid out with the
         * requested alignment at xAsc, yAsc, and the method returns the y below it plus
         * layout.spacing.
         */
        private fun generateFormatString(
            paint: Paint,
            canvas: Canvas,
            xAsc: Int,
            yAsc: Int,
            layout: QueueFormatString
        ): Int {
            var format = layout.format

            var replaceFormatString = format
            // Placeholders pair with values by the order they appear, not by their number: in "$2
            // of $1" the $2 gets values[0]. A match with no value at its index stays as literal
            // text. Each replacement covers every copy of its token, so a repeated $1 is filled by
            // its first match only. escapeReplacement keeps any $ or backslash in a value literal.
            Regex("(\\\$\\d+)")
                .findAll(
                    input = format
                ).forEachIndexed { index, matchResult ->
                    val formatValue = layout.values.getOrNull(index) ?: return@forEachIndexed
                    // $1 must not take the head of $10 and later placeholders.
                    replaceFormatString = replaceFormatString.replace(
                        Regex(Regex.escape(matchResult.value) + "(?!\\d)"),
                        Regex.escapeReplacement(formatValue.text)
                    )
                }

            var seqIndex: Int

            val defaultTextPaint = TextPaint()
            defaultTextPaint.isAntiAlias = true
            // A base size of zero means text outside every AbsoluteSizeSpan is laid out at zero
            // size, so the spans set below are what make each range visible.
            defaultTextPaint.textSize = 0.0f

            val spannableString = SpannableString(replaceFormatString)
            // Cursor into the filled text; everything before it is already styled. Values are
            // searched for from the cursor, so they must occur in the text in the same order as
            // the list.
            var lastConstantSeqIndex = 0
            // Example: "No. A012 please wait 5 min" with values A012 and 5 min. Range 0..4 gets
            // the format size and 4..8 the first value's; the cursor moves to 8. Range 8..21 gets
            // the format size and 21..26 the second value's. The cursor then equals the length, so
            // no tail span is set.
            layout.values.forEachIndexed { index, formatValue ->
                seqIndex = index + 1

                val constant = formatValue.text
                // The gap from the cursor to the value's next occurrence is constant text and
                // takes the format's size and style; a value not found gives -1, and the gap is
                // skipped.
                val constantIndex = replaceFormatString.indexOf(constant, lastConstantSeqIndex)

                if (lastConstantSeqIndex < constantIndex) {
                    spannableString.setSpan(
                        AbsoluteSizeSpan(layout.textSize, true),
                        lastConstantSeqIndex,
                        constantIndex,
                        SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    when (layout.textStyle) {
                        TextStyle.Bold -> {
                            spannableString.setSpan(
                                StyleSpan(Typeface.BOLD),
                                lastConstantSeqIndex,
                                constantIndex,
                                SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                        TextStyle.Normal -> {
                            spannableString.setSpan(
                                StyleSpan(Typeface.NORMAL),
                                lastConstantSeqIndex,
                                constantIndex,
                                SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                }

                val replaceIndex = replaceFormatString.indexOf(formatValue.text, lastConstantSeqIndex)
                // A value not found after the cursor stays unstyled, and the cursor does not move.
                if (replaceIndex < 0) {
                    return@forEachIndexed
                }

                spannableString.setSpan(
                    AbsoluteSizeSpan(formatValue.textSize, true),
                    replaceIndex,
                    replaceIndex + formatValue.text.length,
                    SPAN_EXCLUSIVE_EXCLUSIVE
                )

                when (formatValue.textStyle) {
                    TextStyle.Bold -> {
                        spannableString.setSpan(
                            StyleSpan(Typeface.BOLD),
                            replaceIndex,
                            replaceIndex + formatValue.text.length,
                            SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    TextStyle.Normal -> {
                        spannableString.setSpan(
                            StyleSpan(Typeface.NORMAL),
                            replaceIndex,
                            replaceIndex + formatValue.text.length,
                            SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }

                // Moving past the value keeps the next search from matching inside it.
                lastConstantSeqIndex = replaceIndex + formatValue.text.length

                // After the last value, the rest of the text is constant and gets the format's
                // size and style.
                if (layout.values.size == seqIndex &&
                    lastConstantSeqIndex < replaceFormatString.length
                ) {
                    spannableString.setSpan(
                        AbsoluteSizeSpan(layout.textSize, true),
                        lastConstantSeqIndex,
                        replaceFormatString.length,
                        SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    when (layout.textStyle) {
                        TextStyle.Bold -> {
                            spannableString.setSpan(
                                StyleSpan(Typeface.BOLD),
                                lastConstantSeqIndex,
                                replaceFormatString.length,
                                SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                        TextStyle.Normal -> {
                            spannableString.setSpan(
                                StyleSpan(Typeface.NORMAL),
                                lastConstantSeqIndex,
                                replaceFormatString.length,
                                SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                }
            }

            // With no values, the whole text takes the format's own size.
            if (layout.values.isEmpty()) {
                spannableString.setSpan(AbsoluteSizeSpan(layout.textSize, true), 0, replaceFormatString.length, SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            // Start and any other value map to the normal edge; End maps to the opposite edge.
            val alignment = when (layout.alignment) {
                Alignment.Start -> {
                    Layout.Alignment.ALIGN_NORMAL
                }
                Alignment.Center -> {
                    Layout.Alignment.ALIGN_CENTER
                }
                Alignment.End -> {
                    Layout.Alignment.ALIGN_OPPOSITE
                }
                else -> {
                    Layout.Alignment.ALIGN_NORMAL
                }
            }

            // Lines wrap within canvas.width; the block is then drawn translated to xAsc, yAsc.
            val staticLayout = StaticLayout(
                spannableString,
                defaultTextPaint,
                canvas.width,
                alignment,
                1.0f,
                0.0f,
                false
            )

            canvas.save()
            canvas.translate(xAsc.toFloat(), yAsc.toFloat())
            staticLayout.draw(canvas)
            canvas.restore()

            return yAsc + staticLayout.height + layout.spacing
        }

        /**
         * Draws one styled text block, with an optional box around it, and returns the y below the
         * text plus layout.spacing.
         */
        private fun generatePlainText(
            paint: Paint,
            canvas: Canvas,
            xAsc: Int,
            yAsc: Int,
            layout: QueuePlainText
        ): Int {
            val text = layout.value
            val spannableString = SpannableString(text)

            val textSize = layout.textSize

            val defaultTextPaint = TextPaint()
            defaultTextPaint.isAntiAlias = true

            val textSizeSpan = AbsoluteSizeSpan(textSize, true)
            spannableString.setSpan(textSizeSpan, 0, text.length, SPAN_EXCLUSIVE_EXCLUSIVE)

            paint.textSize = textSize.toFloat()
            // As in generateFormatString, the zero base size leaves the span to set the visible
            // size of every character.
            defaultTextPaint.textSize = 0.0f

            spannableString.setSpan(
                AbsoluteSizeSpan(textSize, true), 0, text.length, SPAN_EXCLUSIVE_EXCLUSIVE
            )

            when (layout.textStyle) {
                TextStyle.Bold -> {
                    spannableString.setSpan(
                        StyleSpan(Typeface.BOLD),
                        0,
                        text.length,
                        SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                TextStyle.Normal -> {
                    spannableString.setSpan(
                        StyleSpan(Typeface.NORMAL),
                        0,
                        text.length,
                        SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }

            // A border reserves 8 pixels of padding on each side, so the text wraps 16 pixels
            // narrower.
            val canvasWidth = when (layout.borderWidth != null) {
                true -> canvas.width - 16
                false -> canvas.width
            }

            val alignment = when (layout.alignment) {
                Alignment.Start -> {
                    Layout.Alignment.ALIGN_NORMAL
                }
                Alignment.Center -> {
                    Layout.Alignment.ALIGN_CENTER
                }
                Alignment.End -> {
                    Layout.Alignment.ALIGN_OPPOSITE
                }
                else -> {
                    Layout.Alignment.ALIGN_NORMAL
                }
            }

            val staticLayout = StaticLayout(
                spannableString,
                defaultTextPaint,
                canvasWidth,
                alignment,
                1.0f,
                0.0f,
                false
            )

            // The box runs from xAsc to the right edge and is 16 pixels taller than the text. A
            // STROKE line is centred on the rectangle's edge, so half of borderWidth falls outside
            // it. The text is drawn inset by 8 on both axes.
            if (layout.borderWidth != null) {
                val paintAll = Paint()
                paintAll.color = Color.BLACK
                paintAll.style = Paint.Style.STROKE
                paintAll.strokeWidth = layout.borderWidth.toFloat()

                canvas.drawRect(
                    xAsc.toFloat(),
                    yAsc.toFloat(),
                    canvas.width.toFloat(),
                    yAsc.toFloat() + staticLayout.height + 16,
                    paintAll
                )

                canvas.save()
                canvas.translate(xAsc + 8f, yAsc + 8f)
                staticLayout.draw(canvas)
                canvas.restore()
            } else {
                canvas.save()
                canvas.translate(xAsc.toFloat(), yAsc.toFloat())
                staticLayout.draw(canvas)
                canvas.restore()
            }

            // The returned y counts only the text height, not the 16 pixels of border padding.
            return yAsc + staticLayout.height + layout.spacing
        }

        /**
         * Draws the fixed reprint label centred on the canvas at yAsc and returns the y below it,
         * adding no spacing.
         */
        private fun createReprintString(
            paint: Paint,
            canvas: Canvas,
            xAsc: Int,
            yAsc: Int
        ): Int {
            val text = "重印"

            val targetText = SpannableString(text)
            val paintText = TextPaint()
            paintText.isAntiAlias = true

            // The label's drawn size is 30 dp from the span, while the shared paint measures it at
            // 30 pixels for centring.
            val textSizeSpan = AbsoluteSizeSpan(30, true)
            targetText.setSpan(textSizeSpan, 0, text.length, SPAN_EXCLUSIVE_EXCLUSIVE)

            paint.textSize = 30.0F
            paintText.textSize = 0.0f

            val staticLayout = StaticLayout(targetText, paintText, canvas.width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)

            paint.textSize = 30.0F

            val textBound = getTextBounds(text, paint)
            // Centres by glyph bounds with integer division and ignores xAsc: canvas 576 and a
            // 60-pixel label give x = 288 - 30 = 258.
            val x = canvas.width / 2 - (textBound.width() / 2)

            canvas.save()
            canvas.translate(x.toFloat(), yAsc.toFloat())
            staticLayout.draw(canvas)
            canvas.restore()

            return yAsc + staticLayout.height
        }

        /**
         * Width of the glyph bounds, which leave out side bearings and so can be smaller than the
         * advance width.
         */
        private fun getTextWidth(
            text: String,
            paint: Paint
        ): Float {
            return getTextBounds(text, paint).width().toFloat()
        }

        /**
         * Returns a fresh Rect that Paint.getTextBounds fills with the tight bounds of all glyphs
         * at the paint's current size and typeface.
         */
        private fun getTextBounds(
            text: String,
            paint: Paint
        ): Rect {
            val textBounds = Rect()
            paint.getTextBounds(text, 0, text.length, textBounds)
            return textBounds
        }

    }
}
