/*
 * Forwards a click to the dialog's clearTargetInput, doing nothing once the dialog has been
 * garbage-collected.
 */
package app.printer.settings

import android.view.View
import java.lang.ref.WeakReference

class ClearTargetClickListener(
    private val dialogReference: WeakReference<PrinterSettingsDialog>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialogReference.get()?.clearTargetInput()
    }
}
