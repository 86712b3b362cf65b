/*
 * Moshi adapter pair that maps PreferencePrinter.Brand to and from its string value, turning the
 * NoSuchElementException that Brand.fromValue throws for unknown text into a JsonDataException.
 */
package com.fenletor.printstation.model.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson
import com.fenletor.printstation.model.PreferencePrinter
import java.util.NoSuchElementException

class PreferencePrinterBrandAdapter {
  @FromJson fun fromJson(brand: String): PreferencePrinter.Brand {
    return try {
      PreferencePrinter.Brand.fromValue(brand)
    } catch (e: NoSuchElementException) {
      throw JsonDataException("Unknown Brand: $brand")
    }
  }
  @ToJson fun toJson(brand: PreferencePrinter.Brand): String {
    return brand.value
  }
}
