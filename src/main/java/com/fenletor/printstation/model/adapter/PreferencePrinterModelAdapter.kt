/*
 * Converts PreferencePrinter.Model to and from its JSON string, rejecting strings that have no
 * matching model.
 */
package com.fenletor.printstation.model.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson
import com.fenletor.printstation.model.PreferencePrinter
import java.util.NoSuchElementException

class PreferencePrinterModelAdapter {
    @FromJson
    fun fromJson(model: String): PreferencePrinter.Model = try {
        PreferencePrinter.Model.init(model)
    } catch (e: NoSuchElementException) {
        throw JsonDataException("Unknown Model: $model")
    }

    @ToJson
    fun toJson(model: PreferencePrinter.Model): String = model.value
}
