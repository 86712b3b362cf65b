/*
 * Configures the Moshi instance for KDS print-job responses, registering date, string-to-int,
 * order type and highlight adapters, and exposes adapters for the two response types.
 */
package com.fenletor.printstation.model.kds

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.fenletor.printstation.model.adapter.HighlightAdapter
import com.fenletor.printstation.model.adapter.StringToIntAdapter
import com.fenletor.printstation.model.kds.adapter.OrderTypeAdapter
import java.util.Date

object KDSMoshiAdapters {
    /**
     * nullSafe lets a JSON null date decode to null, which nullable date fields such as pickupAt
     * need.
     */
    val moshi: Moshi = Moshi.Builder()
        .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
        .add(StringToIntAdapter())
        .add(OrderTypeAdapter())
        .add(HighlightAdapter())
        .build()

    private inline fun <reified T: Any> adapter(): JsonAdapter<T> = moshi.adapter(T::class.java)

    val KDSPrintJobsResponse: JsonAdapter<KDSPrintJobsResponse> = adapter()
    val SingleKDSPrintJobResponse: JsonAdapter<SingleKDSPrintJobResponse> = adapter()
}
