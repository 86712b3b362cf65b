/*
 * Holds a shared Moshi instance with printer brand and model adapters, plus a PreferencePrinter
 * array adapter.
 */
package com.fenletor.printstation.model.adapter

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.fenletor.printstation.model.PreferencePrinter

object MoshiAdapter {
    val moshi: Moshi = Moshi.Builder()
        .add(PreferencePrinterBrandAdapter())
        .add(PreferencePrinterModelAdapter())
        .build()

    /**
     * Reified T lets the class come from the property's declared type.
     */
    private inline fun <reified T: Any> adapter(): JsonAdapter<T> = moshi.adapter(T::class.java)

    val PreferencePrinters: JsonAdapter<Array<PreferencePrinter>> = adapter()
}
