/*
 * Shows a list of printer target strings in a RecyclerView, one inflated row per string, and
 * reports a tapped row's string to a listener. Binding fills the row's text view and sets a click
 * handler that reaches the listener through weak references.
 */
package com.fenletor.printstation.scene.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenletor.printstation.R

import java.lang.ref.WeakReference

class DiscoveredPrinterSelectionAdapter(
    private val dataSet: ArrayList<String>,
    listener: Listener
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Held weakly, so once the listener has been collected, row clicks are silently dropped.
     */
    private val weakReferenceListener = WeakReference(listener)

    class PrinterViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.textView_printer_target)
    }

    interface Listener {
        fun onPrinterClicked(printerTarget: String)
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

        // Positions outside the list leave the row as it was, with no text or click handler set.
        val printerTarget = getItem(position) ?: return
        val weakReferenceSelf = WeakReference(this)
        val view = holder.itemView
        val name = holder.name

        name.text = printerTarget
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                weakReferenceSelf.get()?.apply {
                    // Passes the string captured at bind time, not the position, so the listener
                    // gets the target text itself.
                    weakReferenceListener.get()?.onPrinterClicked(printerTarget)
                }
            }
        })
    }

    private fun getItem(position: Int): String? {
        if (position < 0 || dataSet.isEmpty() || position >= dataSet.size) {
            return null
        }

        return dataSet.get(position)
    }
}
