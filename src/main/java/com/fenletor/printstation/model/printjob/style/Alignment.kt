/*
 * Horizontal alignment choices, each carrying a lowercase string value.
 */
package com.fenletor.printstation.model.printjob.style

enum class Alignment(val value: String) {
    Start("start"),
    Center("center"),
    End("end")
}
