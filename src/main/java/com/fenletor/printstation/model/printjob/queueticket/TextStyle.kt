/*
 * Text styles for queue tickets, each carrying a lowercase string value.
 */
package com.fenletor.printstation.model.printjob.queueticket

enum class TextStyle(val value: String) {
    Normal("normal"),
    Bold("bold")
}
