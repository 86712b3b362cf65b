package app.printer.settings

class ReloadPrintersResultCoroutine(
    private val parent: ReloadPrintersCoroutine
) {

    /**
     * The old list is the adapter's current data set and the new list is parent.printers.
     */
    fun run() = a.s.a.o.a(PrinterDiffCallback(
        parent.fragment.getPrinterSettingAdapter().dataSet,
        parent.printers
    ), true)
}
