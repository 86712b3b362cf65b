/*
 * Receives the bind result of the Sunmi printer service and wires it into the owning SunmiPrinter.
 * Connect and disconnect both count down the latch in printer.lock, so a thread waiting on it
 * resumes either way, with sunmiPrinterService set or cleared.
 */
package app.printer

import android.content.Context
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterException
import com.sunmi.peripheral.printer.SunmiPrinterService
import com.orhanobut.logger.Logger

internal class SunmiConnectionCallback(
    private val printer: SunmiPrinter,
    private val context: Context
): InnerPrinterCallback() {
    override fun onConnected(service: SunmiPrinterService) {
        printer.sunmiPrinterService = service
        // The service is initialized with a null callback before the updatePrinterState probe
        // below.
        printer.sunmiPrinterService!!.printerInit(null)
        try {
            Logger.d("Check if it supports - updatePrinterState: ${printer.sunmiPrinterService!!.updatePrinterState()}")
        } catch (e: InnerPrinterException) {
            Logger.e("InnerPrinterException: ${e.message}")
            // If updatePrinterState throws, a SunmiPrinterReceiver is created instead, and only one
            // is ever created.
            if (printer.sunmiPrinterReceiver == null) {
                printer.sunmiPrinterReceiver = printer.SunmiPrinterReceiver(context)
            }
        }
        printer.lock.get()?.countDown()
    }

    override fun onDisconnected() {
        printer.sunmiPrinterService = null
        printer.lock.get()?.countDown()
    }
}
