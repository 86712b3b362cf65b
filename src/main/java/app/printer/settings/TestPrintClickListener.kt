/*
 * Sends the texts currently shown in a bound card to the host's onTestPrint. They are read from
 * the holder at click time, so a recycled holder reports whatever it now displays. Nothing happens
 * once the adapter or its listener has been collected.
 */
package app.printer.settings

import android.view.View
import java.lang.ref.WeakReference

class TestPrintClickListener(
    private val adapterRef: WeakReference<PrinterSettingAdapter>,
    private val viewHolder: PrinterSettingAdapter.PrinterSettingViewHolder
): View.OnClickListener {

    override fun onClick(view: View?) {
        adapterRef.get()
            ?.also { adapter ->
                adapter.weakReferenceListener.get()
                    ?.also { listener ->
                        listener.onTestPrint(
                            viewHolder.nameText.text.toString(),
                            viewHolder.brandText.text.toString(),
                            viewHolder.modelNoText.text.toString(),
                            viewHolder.targetText.text.toString()
                        )
                    }
            }
    }
}
