// Stand-in for the Star StarIO Extension SDK (com.starmicronics.starioextension): a command builder that
// collects the document as ESC/POS bytes (raster image GS v 0, partial cut with feed) for every emulation.
package com.starmicronics.starioextension

import android.graphics.Bitmap
import rawtcp.RawTcp
import java.io.ByteArrayOutputStream

interface ICommandBuilder {
    /**
     * The Star SDK also offers full cuts and cuts without feed.
     */
    enum class CutPaperAction { PartialCutWithFeed }
    enum class FontStyleType { A }

    val commands: ByteArray
    fun beginDocument()
    fun endDocument()
    fun append(data: ByteArray)
    fun appendBitmap(bitmap: Bitmap, diffusion: Boolean)
    fun appendCutPaper(action: CutPaperAction)
    fun appendFontStyle(type: FontStyleType)
}

object StarIoExt {
    enum class Emulation { StarPRNT, StarLine, StarGraphic, StarDotImpact, EscPos, EscPosMobile }

    @JvmStatic
    fun createCommandBuilder(emulation: Emulation): ICommandBuilder = object : ICommandBuilder {
        private val out = ByteArrayOutputStream()
        override val commands: ByteArray get() = out.toByteArray()
        override fun beginDocument() = out.write(byteArrayOf(0x1B, 0x40))
        override fun endDocument() = Unit
        override fun append(data: ByteArray) = out.write(data)
        // This stub ignores diffusion, whereas the Star SDK applies diffusion dithering when it is
        // true.
        override fun appendBitmap(bitmap: Bitmap, diffusion: Boolean) = out.write(RawTcp.raster(bitmap, 0, 0, bitmap.width, bitmap.height))
        override fun appendCutPaper(action: ICommandBuilder.CutPaperAction) = out.write(byteArrayOf(0x1D, 0x56, 66, 0))
        override fun appendFontStyle(type: ICommandBuilder.FontStyleType) = out.write(byteArrayOf(0x1B, 0x4D, 0))
    }
}
