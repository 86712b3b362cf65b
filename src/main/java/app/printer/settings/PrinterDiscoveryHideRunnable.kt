/*
 * Hides the discovered-printers title, progress bar and list in the host dialog's view. It is a
 * Runnable, so it can be posted or scheduled.
 */
package app.printer.settings

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenletor.printstation.R

class PrinterDiscoveryHideRunnable(private val host: PrinterSettingsDialog): Runnable {

    /**
     * Each requireView call throws if the dialog's view no longer exists when this runs.
     */
    override fun run() {
        // Title
        host.requireView().findViewById<TextView>(R.id.textView_printerDialog_discovered_printers_title).visibility = View.GONE

        // Progress bar
        host.requireView().findViewById<ProgressBar>(R.id.progressBar_printerDialog_discovery).visibility = View.GONE

        // Recycler view
        host.requireView().findViewById<RecyclerView>(R.id.recyclerView_discovered_printers).visibility = View.GONE
    }
}
