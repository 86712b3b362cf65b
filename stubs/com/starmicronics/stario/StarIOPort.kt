// Stand-in for the Star StarIO SDK (com.starmicronics.stario): a port to a network printer on raw TCP
// ("TCP:host[:port]", port 9100 by default). Status comes from the printer's answer to DLE EOT 4 (paper
// near end / paper end); a printer that gives no answer counts as online.
package com.starmicronics.stario

import android.content.Context
import rawtcp.RawTcp
import java.io.IOException
import java.net.Socket

class StarIOPortException(message: String) : Exception(message)

class StarPrinterStatus {
    @JvmField var offline = false
    @JvmField var coverOpen = false
    @JvmField var cutterError = false
    @JvmField var overTemp = false
    @JvmField var receiptPaperEmpty = false
    @JvmField var receiptPaperNearEmptyInner = false
    @JvmField var receiveBufferOverflow = false
    @JvmField var unrecoverableError = false
}

class PortInfo(val portName: String)

class StarIOPort private constructor(private val socket: Socket) {
    companion object {
        @JvmStatic
        fun getPort(portName: String, portSettings: String, timeoutMillis: Int, context: Context): StarIOPort = try {
            StarIOPort(RawTcp.open(portName, timeoutMillis))
        } catch (e: IOException) {
            throw StarIOPortException("Failed to open port $portName: ${e.message}")
        }

        @JvmStatic
        fun releasePort(port: StarIOPort) = port.socket.close()

        /** "TCP:" lists the hosts of the discovery setting where something listens; other interfaces find none. */
        @JvmStatic
        fun searchPrinter(target: String, context: Context): List<PortInfo> =
            if (target.startsWith("TCP:")) RawTcp.discover(context).map { PortInfo(it) } else emptyList()
    }

    fun beginCheckedBlock(): StarPrinterStatus = retreiveStatus()

    fun writePort(data: ByteArray, offset: Int, size: Int) = io { socket.getOutputStream().apply { write(data, offset, size); flush() } }

    fun endCheckedBlock(): StarPrinterStatus = retreiveStatus()

    fun retreiveStatus(): StarPrinterStatus = io {
        val paper = RawTcp.paperStatus(socket) ?: 0
        StarPrinterStatus().apply {
            receiptPaperEmpty = paper and 0x60 != 0
            receiptPaperNearEmptyInner = paper and 0x0C != 0
            offline = receiptPaperEmpty
        }
    }

    private fun <T> io(block: () -> T): T = try {
        if (socket.isClosed) throw IOException("port released")
        block()
    } catch (e: IOException) {
        throw StarIOPortException(e.message ?: "I/O error")
    }
}
