/*
 * Computes the RecyclerView diff from the adapter's current printers to the parent's new list,
 * with move detection.
 */
package app.printer.settings

class ReloadPrintersResultCoroutine(
    private val parent: ReloadPrintersCoroutine
) {

    fun run() = androidx.recyclerview.widget.DiffUtil.calculateDiff(PrinterDiffCallback(
        parent.fragment.printerSettingAdapter.dataSet,
        parent.printers
    ), true)
}
