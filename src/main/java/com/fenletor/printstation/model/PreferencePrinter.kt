package com.fenletor.printstation.model

import com.squareup.moshi.JsonClass

/**
 * A printer as the settings store it in the pref_printers preference.
 */
@JsonClass(generateAdapter = true)
data class PreferencePrinter(val name: String, val brand: Brand, val model: String, val target: String) {
    /**
     * value is the brand's JSON value and its entry in the printer_brands array.
     */
    enum class Brand(val value: String) {
        EPSON("Epson"),
        STAR("Star"),
        SUNMI("Sunmi"),
        NEXGO("Nexgo"),
        ECLINE("EC Line");

        companion object {
            /** Throws NoSuchElementException for an unknown value. */
            fun fromValue(value: String) = values().first { it.value == value }
        }
    }
}
