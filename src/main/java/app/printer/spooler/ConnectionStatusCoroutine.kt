/*
 * Publishes the CONNECTED state to the print station connection topic on each reconnect;
 * disconnect events do nothing.
 */
package app.printer.spooler

import com.ralvato.papercupphone.PaperCupPhone
import com.fenletor.printstation.service.PrintSpooler
import org.greenrobot.eventbus.EventBus

internal suspend fun PrintSpooler.onConnectionStatus(event: PaperCupPhone.Event.ConnectionStatus) {
    if (!event.isConnected()) return
    // Skipped until initialize() finishes, because initialize() fetches incomplete jobs itself.
    if (initialized.get()) fetchIncompletePrintJobs()

    // Notify Print Station Connection Status
    EventBus.getDefault().post(PaperCupPhone.Event.Topic.PublishMessage(
        printStationConnectionTopic, PrintSpooler.ConnectionState.CONNECTED.value, 1, false))
}
