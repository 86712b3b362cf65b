// Shared by the stand-ins for the Epson ePOS2 and Star StarIO SDKs (stubs/com/epson, stubs/com/starmicronics):
// a network receipt printer taken as a raw TCP socket (port 9100 unless the target names one) speaking ESC/POS.
package rawtcp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.preference.PreferenceManager
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

object RawTcp {
    /** Preference (default shared preferences) listing the hosts discovery may probe, comma separated. */
    const val HOSTS_KEY = "printerDiscoveryHosts"

    /** "TCP:host[:port]" or "host[:port]". */
    fun address(target: String): InetSocketAddress = target.removePrefix("TCP:").let {
        InetSocketAddress(it.substringBefore(':'), it.substringAfter(':', "9100").toInt())
    }

    fun open(target: String, timeoutMs: Int): Socket =
        Socket().apply { connect(address(target), if (timeoutMs > 0) timeoutMs else 15_000) }

    /** Hosts named by the setting (default loopback) where something listens on the printer port. */
    fun discover(context: Context): List<String> =
        (PreferenceManager.getDefaultSharedPreferences(context).getString(HOSTS_KEY, null) ?: "127.0.0.1")
            .split(',').map { "TCP:" + it.trim() }.filter { it.length > 4 }
            .filter { runCatching { open(it, 500).close() }.isSuccess }

    /**
     * Asks for the paper roll status (DLE EOT 4). Null when the peer gives no answer in time (a plain sink);
     * else bits 0x0C mean paper near end and 0x60 paper end.
     */
    fun paperStatus(socket: Socket): Int? {
        socket.getOutputStream().apply { write(byteArrayOf(0x10, 0x04, 0x04)); flush() }
        socket.soTimeout = 200
        return try {
            socket.getInputStream().read().takeIf { it >= 0 }
        } catch (e: SocketTimeoutException) {
            null
        }
    }

    /** ESC/POS raster image (GS v 0) of the given area, dark pixels printed. */
    fun raster(bitmap: Bitmap, x: Int, y: Int, width: Int, height: Int): ByteArray {
        val rowBytes = (width + 7) / 8
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1D, 0x76, 0x30, 0, rowBytes.toByte(), (rowBytes shr 8).toByte(), height.toByte(), (height shr 8).toByte()))
        for (row in y until y + height) {
            val bits = ByteArray(rowBytes)
            for (col in 0 until width) {
                val p = bitmap.getPixel(x + col, row)
                val dark = Color.alpha(p) > 127 && Color.red(p) * 3 + Color.green(p) * 6 + Color.blue(p) < 1280
                if (dark) bits[col / 8] = (bits[col / 8].toInt() or (0x80 shr (col % 8))).toByte()
            }
            out.write(bits)
        }
        return out.toByteArray()
    }
}
