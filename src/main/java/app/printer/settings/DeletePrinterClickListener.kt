/*
 * Forwards a delete tap on a printer card to the adapter's listener, with the row position and
 * printer captured when the card was bound. It does nothing if the adapter or the listener has
 * been garbage collected.
 */
package app.printer.settings

import android.view.View
import com.fenletor.printstation.model.PreferencePrinter
import java.lang.ref.WeakReference

class DeletePrinterClickListener(
    private val adapterRef: WeakReference<PrinterSettingAdapter>,
    private val position: Int,
    private val printer: PreferencePrinter
): View.OnClickListener {

    override fun onClick(view: View?) {
        adapterRef.get()
            ?.also { adapter ->
                adapter.weakReferenceListener.get()
                    ?.also { listener ->
                        listener.onDelete(position, printer)
                    }
            }
    }
}
