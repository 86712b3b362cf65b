package app.printer.settings

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenletor.printstation.R

/**
 * Collapses the discovery title, progress bar and list with GONE, so they also stop taking layout
 * space.
 */
class PrinterDiscoveryHideRunnable(private val host: PrinterActionDialog): Runnable {

    override fun run() {
        // Title
        (host.findCachedViewById(R.id.textView_printerDialog_discovered_printers_title) as TextView).visibility =
            View.GONE

        // Progress bar
        (host.findCachedViewById(R.id.progressBar_printerDialog_discovery) as ProgressBar).visibility =
            View.GONE

        // Recycler view
        (host.findCachedViewById(R.id.recyclerView_discovered_printers) as RecyclerView).visibility =
            View.GONE
    }
}
