/*
 * Restarts one printer on a RestartPrinter event. It finds the spooler's printer whose preference
 * name matches the event and destroys it. It then puts a new instance of the event's brand at the
 * same list position, reusing the old preference. Finally it asks the spooler to fetch incomplete
 * jobs for that printer name.
 */
package app.printer.spooler

import app.printer.ECLinePrinter
import app.printer.EpsonPrinter
import app.printer.NexgoN5Printer
import app.printer.StarPrinter
import app.printer.SunmiPrinter
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.service.PrintSpooler

internal class MessageEventWorker(
    private val spooler: PrintSpooler,
    private val event: PrintSpooler.Event.RestartPrinter
) {
    suspend operator fun invoke() {
        with(spooler) {
            val existingPrinters = printers
            // first throws NoSuchElementException when no printer has the event's name.
            val oldPrinter = existingPrinters.first { it.preference.name == event.name }
            val index = existingPrinters.indexOf(oldPrinter)

            // the old printer instance is shut down before it is replaced
            oldPrinter.destroy()
            val preference = oldPrinter.preference
            val context = applicationContext

            // The brand comes from the event, not the old printer, so a restart can change the
            // printer type while keeping its index.
            existingPrinters[index] = when (event.brand) {
                PreferencePrinter.Brand.EPSON ->
                    EpsonPrinter(context, preference, this)

                PreferencePrinter.Brand.SUNMI ->
                    SunmiPrinter(context, preference, this)

                PreferencePrinter.Brand.NEXGO ->
                    NexgoN5Printer(context, preference, this)

                PreferencePrinter.Brand.STAR ->
                    StarPrinter(context, preference, this)

                PreferencePrinter.Brand.ECLINE ->
                    ECLinePrinter(context, preference, this)
            }
            fetchIncompletePrintJobs(preference.name)
        }
    }
}
