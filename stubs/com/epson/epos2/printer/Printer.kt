// Stand-in for the Epson ePOS2 SDK's Printer (com.epson.epos2.printer): a network printer on raw TCP
// (target "TCP:host[:port]", port 9100 by default). Commands are buffered as ESC/POS bytes and sendData
// writes them, asks the paper status and reports through ReceiveListener.onPtrReceive on its own thread.
package com.epson.epos2.printer

import android.content.Context
import android.graphics.Bitmap
import com.epson.epos2.Epos2CallbackCode
import com.epson.epos2.Epos2Exception
import rawtcp.RawTcp
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.Socket

class Printer(series: Int, lang: Int, context: Context) {
    companion object {
        const val TM_M10 = 0; const val TM_M30 = 1; const val TM_P20 = 2; const val TM_P60 = 3; const val TM_P60II = 4
        const val TM_P80 = 5; const val TM_T20 = 6; const val TM_T60 = 7; const val TM_T70 = 8; const val TM_T81 = 9
        const val TM_T82 = 10; const val TM_T83 = 11; const val TM_T88 = 12; const val TM_T90 = 13; const val TM_T90KP = 14
        const val TM_U220 = 15; const val TM_U330 = 16; const val TM_L90 = 17; const val TM_H6000 = 18
        const val MODEL_ANK = 0
        const val PARAM_DEFAULT = -2
        const val ALIGN_CENTER = 1
        const val COLOR_1 = 1
        const val MODE_MONO = 0
        const val HALFTONE_DITHER = 0
        const val COMPRESS_AUTO = 2
        const val CUT_FEED = 1
        const val FALSE = 0
        const val TRUE = 1
        const val PAPER_OK = 0
        const val PAPER_NEAR_END = 1
        const val PAPER_EMPTY = 2
    }

    private var listener: ReceiveListener? = null
    private var socket: Socket? = null
    private val buffer = ByteArrayOutputStream()

    fun setReceiveEventListener(listener: ReceiveListener?) { this.listener = listener }

    fun connect(target: String, timeout: Int) {
        if (socket != null) throw Epos2Exception(Epos2Exception.ERR_ILLEGAL)
        socket = try { RawTcp.open(target, timeout) } catch (e: IOException) { throw Epos2Exception(Epos2Exception.ERR_CONNECT, e) }
    }

    fun disconnect() {
        val s = socket ?: throw Epos2Exception(Epos2Exception.ERR_ILLEGAL)
        socket = null
        s.close()
    }

    fun beginTransaction() { if (socket == null) throw Epos2Exception(Epos2Exception.ERR_ILLEGAL) }

    fun endTransaction() { if (socket == null) throw Epos2Exception(Epos2Exception.ERR_ILLEGAL) }

    fun clearCommandBuffer() = buffer.reset()

    fun addTextAlign(align: Int) = buffer.write(byteArrayOf(0x1B, 0x61, (if (align == PARAM_DEFAULT) 0 else align).toByte()))

    fun addText(text: String) = buffer.write(text.toByteArray())

    fun addCommand(data: ByteArray) = buffer.write(data)

    /**
     * type is ignored in this stub, so every cut sends the same feed-and-cut command; the ePOS2
     * SDK's addCut cuts according to the type given.
     */
    fun addCut(type: Int) = buffer.write(byteArrayOf(0x1D, 0x56, 66, 0))

    /**
     * color, mode, halftone, brightness and compress are ignored in this stub, while the SDK
     * applies them when it converts the bitmap.
     */
    fun addImage(bitmap: Bitmap, x: Int, y: Int, width: Int, height: Int, color: Int, mode: Int, halftone: Int, brightness: Double, compress: Int) =
        buffer.write(RawTcp.raster(bitmap, x, y, width, height))

    /** Sends the buffer on a worker thread, then calls onPtrReceive with the result and the printer's status. */
    fun sendData(timeout: Int) {
        val s = socket ?: throw Epos2Exception(Epos2Exception.ERR_ILLEGAL)
        val data = buffer.toByteArray()
        Thread {
            val paper = try {
                s.soTimeout = timeout
                s.getOutputStream().apply { write(data); flush() }
                RawTcp.paperStatus(s) ?: 0
            } catch (e: IOException) {
                null
            }
            val empty = paper != null && paper and 0x60 != 0
            // coverOpen is fixed at FALSE in this stub; the SDK reports the printer's actual cover
            // state.
            val info = PrinterStatusInfo(
                connection = if (paper == null) FALSE else TRUE,
                online = if (paper == null || empty) FALSE else TRUE,
                coverOpen = FALSE,
                paper = if (empty) PAPER_EMPTY else if (paper != null && paper and 0x0C != 0) PAPER_NEAR_END else PAPER_OK
            )
            val code = if (paper == null) Epos2CallbackCode.CODE_ERR_DISCONNECT else if (empty) Epos2CallbackCode.CODE_ERR_EMPTY else Epos2CallbackCode.CODE_SUCCESS
            listener?.onPtrReceive(this, code, info, null)
        }.start()
    }
}

class PrinterStatusInfo(val connection: Int, val online: Int, val coverOpen: Int, val paper: Int)

interface ReceiveListener {
    fun onPtrReceive(printer: Printer?, code: Int, status: PrinterStatusInfo?, printJobId: String?)
}
