/*
 * Text weights, each paired with its lowercase string.
 */
package com.fenletor.printstation.model.printjob.queueticket2

enum class TextStyle(val value: String) {
    Normal("normal"),
    Bold("bold"),
}
