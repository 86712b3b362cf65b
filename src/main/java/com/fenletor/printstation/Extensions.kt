/*
 * Helpers for hex dumps, Big5 encoding, character width tests, padding by count and US-locale
 * dates; the column layout in PrintersUtils uses the width tests and padding to measure and fill
 * cells.
 */
package com.fenletor.printstation

import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

val String.utf8ToHexString: String
    get() {
        return toByteArray(Charsets.UTF_8).joinToString("") { "%02X".format(it) }
    }
val Byte.to8BitHexString: String
    get() {
        return "%02X".format(this)
    }

val String.utf8ToBig5Byte: ByteArray
    get() {
        val charset = Charset.forName("big5")
        return this.toByteArray(charset)
    }

val Char.isFullWidth: Boolean get() {
    // Every non-ASCII char takes two or more UTF-8 bytes, so this is true for 'é' as well as '中'.
    return this.toString().toByteArray(Charsets.UTF_8).size > 1
}

/**
 * Appends count copies instead of padding to a length: "ab".padCharsToEnd(3, '_') gives "ab___".
 */
fun String.padCharsToEnd(count: Int, padChar: Char): String {
    require(count >= 0) { "Desired length $count is less than zero." }
    if (count == 0) return this
    var result = this
    (0 until count).forEach { _ ->
        result += padChar
    }
    return result
}

val Char.isChinese: Boolean get(){
    return (this in '\u4E00'..'\u9FA5')
}

fun Date.displayDateFormat(dateFormat: String): String {
    return SimpleDateFormat(dateFormat, Locale.US).format(this)
}
