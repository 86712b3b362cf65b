package app.printer.settings

import android.view.View
import java.lang.ref.WeakReference

class TestPrintClickListener2(
    private val dialogReference: WeakReference<PrinterSettingsDialog>
) : View.OnClickListener {
    /**
     * Does nothing once the dialog has been garbage collected.
     */
    override fun onClick(view: View?) {
        dialogReference.get()?.saveButtonHasPressed()
    }
}
