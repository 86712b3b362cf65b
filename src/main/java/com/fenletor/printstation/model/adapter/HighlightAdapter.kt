/*
 * Maps Highlight to and from its JSON string for Moshi.
 */
package com.fenletor.printstation.model.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import com.fenletor.printstation.model.kds.Highlight

class HighlightAdapter {
    /**
     * Unknown strings decode to None instead of failing.
     */
    @FromJson
    fun fromJson(value: String): Highlight = Highlight.init(value)

    @ToJson
    fun toJson(highlight: Highlight): String = highlight.value
}
