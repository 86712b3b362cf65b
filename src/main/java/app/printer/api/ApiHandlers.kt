package app.printer.api

import com.fenletor.printstation.api.ApiClient
import com.fenletor.printstation.webservice.PrintingRESTfulAPIs

/** The REST client under the name the job status upload uses (see ApiClient). */
object ApiHandlers {
    val getHandler: PrintingRESTfulAPIs get() = ApiClient.service
}
