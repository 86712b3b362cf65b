/*
 * Turns each log call into one CSV row and passes it on to the wrapped LogStrategy.
 */
package com.ralvato.logger

import com.orhanobut.logger.FormatStrategy
import com.orhanobut.logger.LogStrategy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One CSV row a line: time, level, tag, message (quoted, inner quotes doubled).
 */
class CsvFormatStrategy(private val logStrategy: LogStrategy) : FormatStrategy {
    /**
     * Locale.US keeps the digits and separators the same on every device locale.
     */
    private val timeFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    override fun log(priority: Int, tag: String?, message: String) {
        // Android priorities start at VERBOSE = 2, so priority 5 (WARN) gives index 3, which is
        // 'W'. A priority outside 2..7 gives '?'.
        val level = "VDIWEA".getOrElse(priority - 2) { '?' }
        // A null tag leaves an empty field. The message "say "hi"" becomes "say ""hi""" inside
        // quotes, so commas and newlines in it stay within one field.
        val row = "${timeFormatter.format(Date())},$level,${tag ?: ""},\"${message.replace("\"", "\"\"")}\"\n"
        // The original priority and tag go along with the formatted row.
        logStrategy.log(priority, tag, row)
    }
}
