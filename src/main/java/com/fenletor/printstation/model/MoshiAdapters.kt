/*
 * Builds the one Moshi instance this model layer shares, registers the custom adapters on it, and
 * exposes ready adapters for the top-level payloads. Two polymorphic factories choose the concrete
 * PrintRequest or QueueTicketLayout class from the JSON "type" field. They use each enum's string
 * value as the label, so those labels and the enum values have to stay in step.
 */
package com.fenletor.printstation.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.fenletor.printstation.model.adapter.PreferencePrinterBrandAdapter
import com.fenletor.printstation.model.adapter.PrintRequestTypeAdapter
import com.fenletor.printstation.model.adapter.QueueLayoutTextStyleAdapter
import com.fenletor.printstation.model.adapter.QueueLayoutTypeAdapter
import com.fenletor.printstation.model.adapter.QueueTicketImageAlignmentAdapter
import com.fenletor.printstation.model.adapter.ServiceTypeAdapter
import com.fenletor.printstation.model.adapter.StringToIntAdapter
import com.fenletor.printstation.model.printjob.KitchenPrintRequest
import com.fenletor.printstation.model.printjob.PrintRequest
import com.fenletor.printstation.model.printjob.PrintRequests
import com.fenletor.printstation.model.printjob.QueueTicketPrintRequest
import com.fenletor.printstation.model.printjob.SinglePrintRequest
import com.fenletor.printstation.model.printjob.queueticket.QueueFormatString
import com.fenletor.printstation.model.printjob.queueticket.QueueItemBorderString
import com.fenletor.printstation.model.printjob.queueticket.QueueItemTable
import com.fenletor.printstation.model.printjob.queueticket.QueuePlainText
import com.fenletor.printstation.model.printjob.queueticket.QueueTicketImage
import com.fenletor.printstation.model.printjob.queueticket.QueueTicketLayout
import com.fenletor.printstation.model.printjob.queueticket.QueueTicketNo
import java.util.Date

/**
 * As an object property, the Moshi is built once, on first access, and every adapter below reuses
 * it.
 */
@Suppress("MemberVisibilityCanBePrivate")
object MoshiAdapters {
    /**
     * Moshi consults adapters in the order they were added, so an earlier one wins when two handle
     * the same type. The date adapter is wrapped in nullSafe, so a JSON null maps to a null Date.
     * For example, {"type":"kitchenSlip"} decoded as PrintRequest yields KitchenPrintRequest, and
     * "queueTicket" yields QueueTicketPrintRequest. A label with no registered subtype makes the
     * polymorphic adapter throw.
     */
    val moshi: Moshi = Moshi.Builder()
            .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())

            // --- Common ---
            .add(StringToIntAdapter())

            // --- ServiceProviders/PreferencePrinters ---
            .add(PreferencePrinterBrandAdapter())

            // --- ServiceBases ---
            .add(ServiceTypeAdapter())

            // --- PrintRequests ---

            .add(PrintRequestTypeAdapter())
            .add(PolymorphicJsonAdapterFactory.of(PrintRequest::class.java, "type")
                    .withSubtype(KitchenPrintRequest::class.java, PrintRequest.Type.Kitchen.value)
                    .withSubtype(QueueTicketPrintRequest::class.java, PrintRequest.Type.Queue.value)
            )

            .add(QueueLayoutTypeAdapter())
            .add(PolymorphicJsonAdapterFactory.of(QueueTicketLayout::class.java, "type")
                    .withSubtype(QueueTicketImage::class.java, QueueTicketLayout.Type.QueueTicketImage.value)
                    .withSubtype(QueueTicketNo::class.java, QueueTicketLayout.Type.QueueTicketNo.value)
                    .withSubtype(QueueFormatString::class.java, QueueTicketLayout.Type.QueueFormatString.value)
                    .withSubtype(QueuePlainText::class.java, QueueTicketLayout.Type.QueuePlainText.value)
                    .withSubtype(QueueItemTable::class.java, QueueTicketLayout.Type.QueueItemTable.value)
                    .withSubtype(QueueItemBorderString::class.java, QueueTicketLayout.Type.QueueItemBorderString.value)
            )
            .add(QueueTicketImageAlignmentAdapter())
            .add(QueueLayoutTextStyleAdapter())

            .build()

    /**
     * The reified T lets each property get its adapter from its declared type alone. T::class.java
     * drops generic arguments, so this suits only plain classes and arrays.
     */
    private inline fun <reified T> adapter() : JsonAdapter<T> {
        return moshi.adapter(T::class.java)
    }
    /**
     * Object properties initialise in declaration order, so these adapters depend on moshi being
     * declared above them. Array<PreferencePrinter> resolves to the class PreferencePrinter[].
     */
    val preferencePrinters: JsonAdapter<Array<@JvmSuppressWildcards PreferencePrinter>> = adapter()
    val printRequests: JsonAdapter<PrintRequests> = adapter()
    val singlePrintRequest: JsonAdapter<SinglePrintRequest> = adapter()
}
