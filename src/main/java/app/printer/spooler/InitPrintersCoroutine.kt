package app.printer.spooler

import app.adminpanel.PrinterViewModel
import b.d.a.j
import com.fenletor.printstation.service.PrintSpooler
import g.b.a.d
import java.util.concurrent.CancellationException

internal suspend fun PrintSpooler.initPrinters() {
     try {
         for (event in channel) {
             // Post the current list of printers
             d.a().a(
                 PrintSpooler.Event.Printers(
                     printers.map { printer ->
                         PrinterViewModel(
                             name = printer.preference.name,
                             brand = printer.preference.brand,
                             model = printer.preference.model,
                             status = printer.state.code,
                             target = printer.preference.target,
                             pendingJobsCount = printer.printJobs.size
                         )
                     }.toTypedArray()
                 )
             )
         }
     }
     catch (e: Exception) {
         // Cancellation is expected and not logged
         if (e !is CancellationException) j.a(e, "unexpected exception".toString())
     }
}
