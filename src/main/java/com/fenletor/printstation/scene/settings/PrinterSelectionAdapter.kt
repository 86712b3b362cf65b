/*
 * Lists saved printers by name in a RecyclerView and reports a tapped row's index to a listener.
 * Each bind fills the row's text view from the printer's name and sets a click handler that
 * reaches the listener through weak references to both the adapter and the listener.
 */
package com.fenletor.printstation.scene.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenletor.printstation.R
import com.fenletor.printstation.model.PreferencePrinter

import java.lang.ref.WeakReference

class PrinterSelectionAdapter(
    private val dataSet: ArrayList<PreferencePrinter>,
    listener: Listener
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Weak, so clicks after the listener is collected do nothing.
     */
    private val weakReferenceListener = WeakReference(listener)

    class PrinterViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.textView_printer_target)
    }

    interface Listener {
        fun onPrinterClicked(index: Int)
    }

    override public fun onCreateViewHolder(parent: ViewGroup,
                                           viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.viewgroup_printer, parent, false)
        return PrinterViewHolder(view)
    }

    override public fun getItemCount(): Int {
        return dataSet.size
    }

    override public fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is PrinterViewHolder) {
            return
        }

        // An out-of-range position leaves the row unbound.
        val printer = getItem(position) ?: return
        val weakReferenceSelf = WeakReference(this)
        val view = holder.itemView
        val nameTextView = holder.name

        nameTextView.text = printer.name
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Sends the position this row was bound at, an index into dataSet, rather than the
                // printer itself.
                weakReferenceSelf.get()
                    ?.also { self ->
                        self.weakReferenceListener
                            .get()
                            ?.onPrinterClicked(position) }

            }
        })
    }

    /**
     * Null for negative positions or ones at or past the list size, e.g. position 3 in a list of
     * 3.
     */
    private fun getItem(position: Int): PreferencePrinter? {
        if (position < 0 || dataSet.isEmpty() || position >= dataSet.size) {
            return null
        }

        return dataSet.get(position)
    }
}
