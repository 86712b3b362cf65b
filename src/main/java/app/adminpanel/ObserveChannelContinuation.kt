/*
 * Puts a new printer array into the fragment's adapter and then applies a DiffResult computed from
 * the previous array to this one.
 */
package app.adminpanel

import androidx.recyclerview.widget.DiffUtil

internal inline fun updateAdapter(
    fragment: AdminPanelFragment,
    printers: Array<PrinterViewModel>,
    adapterUpdater: DiffUtil.DiffResult
) {
    fragment.adapter.apply {
        // Assigned before dispatching, so the rows that DiffUtil rebinds read the new items.
        this.dataSource = printers
        adapterUpdater.dispatchUpdatesTo(this)
    }
}
