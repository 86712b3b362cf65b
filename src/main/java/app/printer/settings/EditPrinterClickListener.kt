/*
 * Forwards an edit tap to the adapter's listener with the row position captured at bind time, and
 * skips it if either weak reference has been cleared.
 */
package app.printer.settings

import android.view.View
import java.lang.ref.WeakReference

class EditPrinterClickListener(
    private val adapterRef: WeakReference<PrinterSettingAdapter>,
    private val position: Int
): View.OnClickListener {

    override fun onClick(view: View?) {
        adapterRef.get()?.also { adapter ->
            adapter.weakReferenceListener.get()?.also { listener ->
                listener.onEdit(position)
            }
        }
    }
}
