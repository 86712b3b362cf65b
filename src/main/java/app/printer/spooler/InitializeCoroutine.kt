package app.printer.spooler

import app.printer.core.subscription.SubscriptionManager
import com.ralvato.deviceextensions.Device
import com.fenletor.printstation.service.PrintSpooler

internal suspend fun PrintSpooler.initialize() {
    Device.isRootAccessGiven()
    invokeInitPrinters()
    invokeRegisterReceiver()
    invokeStartMQTTService()
    SubscriptionManager.getInstance().subscribeTopics()
    fetchIncompletePrintJobs()
    invokeRequestPrintersStatus()
    invokeScheduleRestart()

    initialized.set(true)
}
