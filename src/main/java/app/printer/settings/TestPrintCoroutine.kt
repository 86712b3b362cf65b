package app.printer.settings

import app.printer.EpsonPrinter
import app.printer.ECLinePrinter
import app.printer.NexgoN5Printer
import com.fenletor.printstation.printer.PrintStationPrinter
import app.printer.StarPrinter
import app.printer.SunmiPrinter
import com.fenletor.printstation.resources.Resources
import com.ralvato.appextensions.App
import com.fenletor.printstation.model.PreferencePrinter

class TestPrintCoroutine(
    private val fragment: SettingFragment,
    private val brandName: String,
    private val printerName: String,
    private val model: String,
    private val target: String
) {

    /**
     * Builds a printer for the chosen brand, sends one test job, then waits for it; release runs
     * whether or not this succeeds.
     */
    suspend fun run() {
        var printer: PrintStationPrinter? = null
        try {
            val brand = PreferencePrinter.Brand.fromValue(brandName)
            // Every brand gets the same PreferencePrinter built from these arguments, with the
            // fragment passed as the third argument.
            printer = when (brand) {
                PreferencePrinter.Brand.STAR -> {
                    StarPrinter(
                        App.context,
                        PreferencePrinter(
                            printerName,
                            brand,
                            model,
                            target
                        ),
                        fragment
                    )
                }
                PreferencePrinter.Brand.EPSON -> {
                    EpsonPrinter(
                        App.context,
                        PreferencePrinter(printerName, brand, model, target),
                        fragment
                    )
                }
                PreferencePrinter.Brand.SUNMI -> {
                    SunmiPrinter(
                        App.context,
                        PreferencePrinter(printerName, brand, model, target),
                        fragment
                    )
                }
                PreferencePrinter.Brand.NEXGO -> {
                    NexgoN5Printer(
                        App.context,
                        PreferencePrinter(printerName, brand, model, target),
                        fragment
                    )
                }
                PreferencePrinter.Brand.ECLINE -> {
                    ECLinePrinter(
                        App.context,
                        PreferencePrinter(printerName, brand, model, target),
                        fragment
                    )
                }
            }
            // Each test print stores a fresh one-count latch on the fragment, before the job is
            // queued. await() has no timeout and blocks the calling thread until it is counted down.
            fragment.countDownLatch = java.util.concurrent.CountDownLatch(1)
            printer.createPrintJob("testprint", Resources.getTestPrint(App.context, brand, model), 0)
            fragment.countDownLatch?.await()
            // The status comes before the printer has ended the job; it is released only after.
            while (printer.printingPrintJob.get() != null) kotlinx.coroutines.delay(10)
        } catch (e: Exception) {
            com.orhanobut.logger.Logger.e(e, "unexpected error ${e.message}")
        } finally {
            // printer is still null if construction failed, so release is skipped then.
            printer?.onDestroy()
        }
    }

}
