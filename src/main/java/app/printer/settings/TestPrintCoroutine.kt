package app.printer.settings

import app.printer.EpsonPrinter
import app.printer.ECLinePrinter
import app.printer.NexgoN5Printer
import app.printer.PrintStationPrinter
import app.printer.StarPrinter
import app.printer.SunmiPrinter
import app.printer.kitchen.Resources2
import com.ralvato.appextensions.App
import com.fenletor.printstation.model.PreferencePrinter

class TestPrintCoroutine(
    private val fragment: PrinterSettingsDialog,
    private val printerType: String,
    private val printerName: String,
    private val connectionInfo: String,
    private val extraSetting: String
) {

    /**
     * Builds a printer for the chosen brand, sends one test job, then waits for it; release runs
     * whether or not this succeeds.
     */
    suspend fun run() {
        var printer: PrintStationPrinter? = null
        try {
            val brand = PreferencePrinter.PrinterBrand.fromString(printerType)
            // Every brand gets the same PreferencePrinter built from these arguments, with the
            // dialog passed as the third argument.
            printer = when (brand) {
                PreferencePrinter.PrinterBrand.STAR -> {
                    StarPrinter(
                        App.getContext(),
                        PreferencePrinter(
                            printerName,
                            brand,
                            connectionInfo,
                            extraSetting
                        ),
                        fragment
                    )
                }
                PreferencePrinter.PrinterBrand.EPSON -> {
                    EpsonPrinter(
                        App.getContext(),
                        PreferencePrinter(printerName, brand, connectionInfo, extraSetting),
                        fragment
                    )
                }
                PreferencePrinter.PrinterBrand.SUNMI -> {
                    SunmiPrinter(
                        App.getContext(),
                        PreferencePrinter(printerName, brand, connectionInfo, extraSetting),
                        fragment
                    )
                }
                PreferencePrinter.PrinterBrand.NEXGO -> {
                    NexgoN5Printer(
                        App.getContext(),
                        PreferencePrinter(printerName, brand, connectionInfo, extraSetting),
                        fragment
                    )
                }
                PreferencePrinter.PrinterBrand.ECLINE -> {
                    ECLinePrinter(
                        App.getContext(),
                        PreferencePrinter(printerName, brand, connectionInfo, extraSetting),
                        fragment
                    )
                }
            }
            printer.createPrintJob("testprint", Resources2.testPrintContent(App.getContext(), brand, connectionInfo), 0)
            // Each test print stores a fresh one-count latch on the dialog. await() has no timeout
            // and blocks the calling thread until the latch is counted down.
            fragment.setCountDownLatch(java.util.concurrent.CountDownLatch(1))
            fragment.getCountDownLatch()?.await()
        } catch (e: Exception) {
            b.d.a.j.a(e, "unexpected error ${e.message}")
        } finally {
            // printer is still null if construction failed, so release is skipped then.
            printer?.release()
        }
    }

}
