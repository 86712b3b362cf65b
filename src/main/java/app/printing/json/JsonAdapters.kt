/*
 * Builds one shared Moshi instance that knows the app's custom value adapters and two type-tagged
 * class hierarchies, then derives from it the three adapters used to read and write printer lists
 * and print requests. The object is initialised on first access, so the Moshi and all three
 * adapters are built together then and reused afterwards.
 */
package app.printing.json

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.model.adapter.PreferencePrinterBrandAdapter
import com.fenletor.printstation.model.adapter.PrintRequestTypeAdapter
import com.fenletor.printstation.model.adapter.QueueLayoutTextStyleAdapter
import com.fenletor.printstation.model.adapter.QueueLayoutTypeAdapter
import com.fenletor.printstation.model.adapter.QueueTicketImageAlignmentAdapter
import com.fenletor.printstation.model.adapter.ServiceTypeAdapter
import com.fenletor.printstation.model.adapter.StringToIntAdapter
import com.fenletor.printstation.model.printjob.KitchenPrintRequest
import com.fenletor.printstation.model.printjob.PrintRequests
import com.fenletor.printstation.model.printjob.QueueTicketPrintRequest
import com.fenletor.printstation.model.printjob.SinglePrintRequest
import com.fenletor.printstation.model.printjob.queueticket.QueueFormatString
import com.fenletor.printstation.model.printjob.queueticket.QueueItemBorderString
import com.fenletor.printstation.model.printjob.queueticket.QueueItemTable
import com.fenletor.printstation.model.printjob.queueticket.QueuePlainText
import com.fenletor.printstation.model.printjob.queueticket.QueueTicketImage
import com.fenletor.printstation.model.printjob.queueticket.QueueTicketNo
import pos.printing.core.json.printjob.PrintRequest
import com.fenletor.printstation.model.printjob.queueticket2.QueueTicketLayout
import java.util.Date

/**
 * The Moshi instance and the Json adapters for printers and print requests.
 */
object JsonAdapters {
    /**
     * Moshi consults added adapters in the order they were added and before its built-in ones, so
     * these custom adapters take precedence for the types they claim. The Date adapter reads and
     * writes RFC 3339 strings, and nullSafe maps a JSON null to a null Date instead of failing.
     * The PrintRequest factory picks KitchenPrintRequest or QueueTicketPrintRequest from the JSON
     * "type" field, and writes that label back when encoding.
     */
    val moshi: Moshi =
        Moshi.Builder()
            .add(
                Date::class.java,
                Rfc3339DateJsonAdapter().nullSafe()
            )
            .add(StringToIntAdapter())
            .add(PreferencePrinterBrandAdapter())
            .add(ServiceTypeAdapter())
            .add(PrintRequestTypeAdapter())
            .add(
                PolymorphicJsonAdapterFactory
                    .of(PrintRequest::class.java, "type")
                    .withSubtype(
                        KitchenPrintRequest::class.java,
                        PrintRequest.Type2.Kitchen.value
                    )
                    .withSubtype(
                        QueueTicketPrintRequest::class.java,
                        PrintRequest.Type2.Queue.value
                    )
            ).apply {
                // Inside apply the calls keep adding to the same builder, so their return values
                // can be ignored and build() still sees every adapter.
                add(QueueLayoutTypeAdapter())
                // Chooses the concrete layout element class from the JSON "type" field, e.g. a
                // label equal to QueueTicketNo's value decodes as QueueTicketNo; a label with no
                // registered subtype makes decoding throw, since no default is set. Only values
                // declared exactly as QueueTicketLayout go through this factory.
                add(
                    PolymorphicJsonAdapterFactory.of(QueueTicketLayout::class.java, "type")
                        .withSubtype(
                            QueueTicketImage::class.java,
                            QueueTicketLayout.TicketElementType.QueueTicketImage.value
                        )
                        .withSubtype(
                            QueueTicketNo::class.java,
                            QueueTicketLayout.TicketElementType.QueueTicketNo.value
                        )
                        .withSubtype(
                            QueueFormatString::class.java,
                            QueueTicketLayout.TicketElementType.QueueFormatString.value
                        )
                        .withSubtype(
                            QueuePlainText::class.java,
                            QueueTicketLayout.TicketElementType.QueuePlainText.value
                        )
                        .withSubtype(
                            QueueItemTable::class.java,
                            QueueTicketLayout.TicketElementType.QueueItemTable.value
                        )
                        .withSubtype(
                            QueueItemBorderString::class.java,
                            QueueTicketLayout.TicketElementType.QueueItemBorderString.value
                        )
                )
                add(QueueTicketImageAlignmentAdapter())
                add(QueueLayoutTextStyleAdapter())
            }
            .build()

    /**
     * Decodes a JSON array in which each element is read as a PreferencePrinter; Moshi builds the
     * array adapter around the element adapter.
     */
    val preferencePrintersAdapter: JsonAdapter<Array<PreferencePrinter>> =
        moshi.adapter(Array<PreferencePrinter>::class.java)

    /**
     * Any value declared as PrintRequest that is reached while decoding this container goes
     * through the "type"-tagged factory registered above.
     */
    val printRequestAdapter: JsonAdapter<PrintRequests> =
        moshi.adapter(PrintRequests::class.java)

    /**
     * Built from the same Moshi, so it shares every custom adapter and factory registered above.
     */
    val singleRequestAdapter: JsonAdapter<SinglePrintRequest> = moshi.adapter(SinglePrintRequest::class.java)
}
