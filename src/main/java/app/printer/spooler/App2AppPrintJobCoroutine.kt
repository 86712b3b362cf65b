/*
 * Picks the spooler printer by name, then branches on the intent's type extra to turn its data
 * extra into a print string queued under resultAction. Base64 image data is queued unchanged with
 * the retry count from the intent. JSON is parsed as a single print request and rendered for the
 * printer's brand and model. Each failed branch only sets error, and one broadcast at the end
 * reports it.
 */
package app.printer.spooler

import android.content.Intent
import com.fenletor.printstation.resources.Resources
import com.orhanobut.logger.Logger
import com.fenletor.printstation.model.MoshiAdapters
import com.ralvato.appextensions.App
import com.fenletor.printstation.service.PrintSpooler

/**
 * Handles one app-to-app print intent. The printer whose preference name equals printerName gets
 * the job. Failures are reported by broadcasting resultAction with an error message extra; success
 * sends nothing from here.
 */
internal class App2AppPrintJobCoroutine(
    private val receiver: PrintSpooler.App2AppPrintJobReceiver,
    private val printerName: String,
    private val intent: Intent,
    private val resultAction: String
) {
    fun run() {
        try {
            var error: String? = null
            // With duplicate names, the first printer in the spooler's list wins.
            val printer = receiver.spooler.printers.firstOrNull {
                it.preference.name == printerName
            }
            if (printer != null) {
                // A missing type extra is null and falls to the else branch, giving
                // invalidTypeMsg.
                when (intent.getStringExtra(receiver.spooler.typeKey)) {
                    PrintSpooler.ResponseFormat.Base64Image.value -> {
                        intent.getStringExtra(receiver.spooler.dataKey)
                            ?.let {
                            printer.createPrintJob(
                                resultAction,
                                it,
                                intent.getIntExtra(
                                    receiver.spooler.maximumRetryKey, 0
                                )
                            )
                        } ?: run {
                            error = receiver.spooler.invalidDataMsg
                        }
                    }
                    PrintSpooler.ResponseFormat.JSON.value -> {
                        val jsonString = intent.getStringExtra(receiver.spooler.dataKey)
                        if (jsonString != null) {
                            try {
                                // If fromJson returns null, the let is skipped: no job is queued
                                // and error stays null, so nothing is broadcast.
                                MoshiAdapters.singlePrintRequest
                                    .fromJson(jsonString)
                                    ?.let { request ->
                                    val printString = Resources.createPrintJob(
                                        App.context,
                                        printer.preference.brand,
                                        printer.preference.model,
                                        request.request
                                    )
                                    // An absent maxOfRetry becomes 0, like the missing intent
                                    // extra in the image branch.
                                    val maximumRetry =
                                        request.request.maxOfRetry
                                    // The rendered string, not the raw JSON, is what gets queued.
                                    printer.createPrintJob(
                                        resultAction, printString, maximumRetry ?: 0
                                    )
                                }
                            } catch (e: Throwable) {
                                // Also a request that this printer's content can't render
                                // (NotImplementedError), which is answered, not thrown on.
                                Logger.e(e, receiver.spooler.invalidJSONMsg)
                                error = receiver.spooler.invalidJSONMsg
                            }
                        } else {
                            error = receiver.spooler.invalidDataMsg
                        }
                    }
                    else -> error = receiver.spooler.invalidTypeMsg
                }
            } else {
                error = receiver.spooler.printerNotFoundMsg
            }
            error?.let {
                // The broadcast goes through the spooler's application context, with the message
                // under errorMessageKey.
                receiver.spooler.applicationContext.sendBroadcast(
                    Intent(resultAction).apply {
                        putExtra(receiver.spooler.errorMessageKey, it)
                    }
                )
            }
        } catch (e: Exception) {
            // Only Exception is caught here; Errors raised outside the JSON parse propagate.
            Logger.e(e, "unexpected error")
        }
    }
}
