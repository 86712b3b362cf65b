/*
 * Alignment choices, each paired with its lowercase string.
 */
package app.printer.textalign

enum class TextAlignment(val value: String) {
    Start("start"),
    Center("center"),
    End("end"),
}
