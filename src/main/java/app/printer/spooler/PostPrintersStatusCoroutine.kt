/*
 * Relays print spooler state to EventBus subscribers. Each value received on the spooler's channel
 * triggers one snapshot of every printer, mapped to PrinterViewModel rows with name, brand, model,
 * state code, target and queued job count. The received values are used only as triggers.
 */
package app.printer.spooler

import app.adminpanel.PrinterViewModel
import com.orhanobut.logger.Logger
import com.fenletor.printstation.service.PrintSpooler
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.CancellationException

/**
 * Suspends for as long as the channel stays open. Because every exception is caught below, the
 * function returns normally whether the channel closes or the coroutine is cancelled.
 */
internal suspend fun PrintSpooler.postPrintersStatus() {
     try {
         for (event in channel) {
             // Post the current list of printers
             EventBus.getDefault().post(
                 PrintSpooler.Event.PrintersState(
                     printers.map { printer ->
                         PrinterViewModel(
                             name = printer.preference.name,
                             brand = printer.preference.brand,
                             model = printer.preference.model,
                             stateCode = printer.state.code,
                             target = printer.preference.target,
                             numOfPrintJob = printer.printJobs.size
                         )
                     }.toTypedArray()
                 )
             )
         }
     }
     catch (e: Exception) {
         // Cancellation is expected and not logged
         if (e !is CancellationException) Logger.e(e, "unexpected exception")
     }
}
