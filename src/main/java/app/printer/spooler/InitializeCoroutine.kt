/*
 * Runs the spooler's startup steps in a fixed order, then sets the initialized flag.
 */
package app.printer.spooler

import com.ralvato.deviceextensions.Device
import com.fenletor.printstation.service.PrintSpooler

internal suspend fun PrintSpooler.initialize() {
    Device.isRootAccessGiven()
    initPrinters()
    registerApp2AppPrintJobReceiver()
    startMQTTService()
    requestPrintersStatus()
    scheduleRestart()
    fetchIncompletePrintJobs()

    // Set last, so reconnect handling fetches jobs only after every startup step has run.
    initialized.set(true)
}
