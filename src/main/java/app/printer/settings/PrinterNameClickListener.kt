/*
 * Reports a tap on a discovered printer's name to the adapter's optional listener by its key, when
 * both are still reachable.
 */
package app.printer.settings

import android.view.View
import java.lang.ref.WeakReference

class PrinterNameClickListener(
    private val adapterRef: WeakReference<DiscoveredPrinterAdapter>,
    private val key: String
): View.OnClickListener {

    override fun onClick(view: View?) {
        adapterRef.get()?.let { adapter ->
            adapter.listenerRef?.get()?.onPrinterClicked(key)
        }
    }
}
