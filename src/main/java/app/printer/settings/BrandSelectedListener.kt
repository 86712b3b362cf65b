package app.printer.settings

import android.view.View
import android.widget.AdapterView
import com.fenletor.printstation.R
import java.lang.ref.WeakReference

class BrandSelectedListener(
    private val rootView: View,
    private val dialog: PrinterSettingsDialog,
    private val dialogReference: WeakReference<PrinterSettingsDialog>
) : AdapterView.OnItemSelectedListener {

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // Not implemented
    }

    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // When editing an existing printer, the first selection only clears the first-init flag
        if (dialog.preferencePrinter != null) {
            // The spinner reports its initial selection once; skipping that call lets only later
            // user choices reach onBrandChanged.
            if (dialog.brandsSpinnerFirstInit) {
                dialog.brandsSpinnerFirstInit = false
                return
            }
        } else {
            // New printer: every selection, including the initial one, reaches onBrandChanged.
            dialog.brandsSpinnerFirstInit = false
        }
        if (dialog.brandsSpinnerFirstInit == false) {
            dialogReference.get()?.onBrandChanged(
                rootView.findViewById(R.id.spinner_printer_brand)
            )
        }
    }
}
