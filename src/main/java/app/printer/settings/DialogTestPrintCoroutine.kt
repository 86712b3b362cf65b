/*
 * Runs a test print from the settings dialog's current, unsaved input. It builds a
 * PreferencePrinter from the name, brand, model and target fields and creates that brand's printer
 * with the dialog passed in. It then queues the brand's test print and blocks the calling thread
 * until dialog.testPrintLatch opens and the printer holds no printing job. The printer is
 * destroyed in the finally block, and errors are only logged.
 */
package app.printer.settings

import android.widget.EditText
import android.widget.Spinner
import app.printer.ECLinePrinter
import app.printer.EpsonPrinter
import app.printer.NexgoN5Printer
import com.fenletor.printstation.printer.PrintStationPrinter
import app.printer.StarPrinter
import app.printer.SunmiPrinter
import com.fenletor.printstation.resources.Resources
import com.fenletor.printstation.R
import com.orhanobut.logger.Logger
import com.ralvato.appextensions.App
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.model.PreferencePrinter.Brand as PrinterBrand
import java.util.concurrent.CountDownLatch

class DialogTestPrintCoroutine(private val dialog: PrinterSettingsDialog) {
    fun run() {
        // These view reads sit outside the try block, so an exception from them reaches the caller
        // instead of being logged; requireView also needs the dialog's view to exist.
        val nameInputString = dialog.requireView().findViewById<EditText>(
            R.id.editText_printerDialog_name
        ).text.toString()
        val brand = PrinterBrand.fromValue(
            dialog.requireView().findViewById<Spinner>(R.id.spinner_printer_brand).selectedItem.toString()
        )
        val model = dialog.requireView().findViewById<Spinner>(R.id.spinner_printer_model).selectedItem.toString()
        dialog.modelName = model
        val targetInputString = dialog.requireView().findViewById<EditText>(
            R.id.editText_printerDialog_target
        ).text.toString()
        var printStationPrinter: PrintStationPrinter? = null
        try {
            val preferencePrinter =
                PreferencePrinter(nameInputString, brand, model, targetInputString)
            // The when has no else branch, so a new Brand value must get a case here for this to
            // compile.
            printStationPrinter = when (brand) {
                PrinterBrand.EPSON -> EpsonPrinter(App.context, preferencePrinter, dialog)
                PrinterBrand.STAR -> StarPrinter(App.context, preferencePrinter, dialog)
                PrinterBrand.SUNMI -> SunmiPrinter(App.context, preferencePrinter, dialog)
                PrinterBrand.NEXGO -> NexgoN5Printer(App.context, preferencePrinter, dialog)
                PrinterBrand.ECLINE -> ECLinePrinter(App.context, preferencePrinter, dialog)
            }
            // The latch is set before the job is queued, so a quick result cannot miss it
            dialog.testPrintLatch = CountDownLatch(1)
            // The third argument is the maximum retry count, here 0.
            printStationPrinter?.createPrintJob(
                "testprint", Resources.getTestPrint(App.context, brand, model), 0
            )
            // Block until the latch is counted down
            dialog.testPrintLatch?.await()
            // The status comes before the printer has ended the job; it is released only after.
            while (printStationPrinter?.printingPrintJob?.get() != null) Thread.sleep(10)
        } catch (e: Exception) {
            Logger.e(e, "unexpected error ${e.message}")
        } finally {
            // Runs even when queuing or waiting throws, so the temporary printer is torn down on
            // every path.
            printStationPrinter?.onDestroy()
        }
    }
}
