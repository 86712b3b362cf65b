/*
 * Routes each incoming message by its topic. On a printer topic, the message is a JSON print
 * request that becomes a print job on the named printer. The base-URL topic carries a restart or
 * reboot action, and the connection query topic triggers a CONNECTED reply. Topics that match none
 * of these are logged as warnings, and any throwable from the handling is caught and logged.
 */
package app.printer.spooler

import com.fenletor.printstation.resources.Resources
import com.orhanobut.logger.Logger
import com.fenletor.printstation.model.MoshiAdapters
import com.ralvato.appextensions.App
import com.ralvato.deviceextensions.Device
import com.ralvato.papercupphone.PaperCupPhone
import com.fenletor.printstation.PrintStation
import com.fenletor.printstation.service.PrintSpooler
import org.greenrobot.eventbus.EventBus
import java.util.regex.Pattern

/**
 * Handles print requests for a printer, restart/reboot commands
 * and connection status queries.
 */
internal suspend fun PrintSpooler.onIncomingMessage(event: PaperCupPhone.Event.IncomingMessage) {
    try {
        when {
            (printerTopicPattern.toRegex().matches(event.topic)) -> {
                // group 1 holds the printer name
                val matcher = Pattern.compile(printerTopicPattern).matcher(event.topic)
                // matches() must run before group(), or group() throws IllegalStateException; the
                // regex check above already ensures the result is true.
                matcher.matches()
                val printerName = matcher.group(1)
                // first throws NoSuchElementException when no printer preference has this name,
                // and the catch below logs it.
                printers.first { it.preference.name == printerName }.run {
                    MoshiAdapters.singlePrintRequest.fromJson(event.message)?.let {
                        // A request without maxOfRetry passes -1, and a message that parses to
                        // null creates no job.
                        createPrintJob(
                            id = it.request.id,
                            raw = Resources.createPrintJob(
                                context = App.context,
                                brand = preference.brand,
                                model = preference.model,
                                data = it.request),
                            maxOfRetry = it.request.maxOfRetry ?: -1)
                    }
                }
            }
            (printStationBaseUrlPattern.toRegex().matches(event.topic)) -> {
                val matcher = Pattern.compile(printStationBaseUrlPattern).matcher(event.topic)
                matcher.matches()
                // The action comes from the highest-numbered capture group of the pattern.
                val action = matcher.group(matcher.groupCount())
                when(action) {
                    PrintSpooler.RestartType.RESTART.value -> PrintStation.restartPrintSpooler()
                    PrintSpooler.RestartType.REBOOT.value -> {
                        // Without root access, a reboot falls back to restarting the spooler; any
                        // other action string does nothing.
                        if (Device.isRootAccessGiven()) Device.restart()
                        else PrintStation.restartPrintSpooler()
                    }
                }
            }
            // [QUERY] Print Station Connection Status
            (event.topic == queryConnection) -> EventBus.getDefault().post(PaperCupPhone.Event.Topic.PublishMessage(
                printStationConnectionTopic, PrintSpooler.ConnectionState.CONNECTED.value, 1, false))
            else -> Logger.w("Not Yet Supported\n${event.message}")
        }
    } catch (e: Throwable){
        // Throwable: a request that the printer's content can't render throws NotImplementedError.
        Logger.e(e, "Unexpected Error")
    }
}
