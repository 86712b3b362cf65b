/*
 * Lays out saved printers as fixed-width cards in a flexbox RecyclerView, showing name, brand,
 * model and target, with buttons to test print, delete or edit each one. Card width comes from the
 * RecyclerView width split evenly over the column count, less a divider on each side. Setting
 * either the width or the column count recomputes the card width and rebinds every row. Click
 * handlers forward to a weakly held listener, and test printing runs on a new thread with the four
 * texts read from the card.
 */
package com.fenletor.printstation.scene.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayoutManager
import com.fenletor.printstation.R
import com.fenletor.printstation.model.PreferencePrinter

import java.lang.ref.WeakReference

class PrinterSettingAdapter(
    val context: Context,
    var dataSet: ArrayList<PreferencePrinter>,
    listener: Listener,
    recyclerViewWidth: Int,
    columns: Int
): RecyclerView.Adapter<PrinterSettingAdapter.PrinterSettingViewHolder>() {

    private var _recyclerViewWidth = recyclerViewWidth
    private var _columns = columns

    private val weakReferenceListener = WeakReference(listener)
    /**
     * Must stay declared above viewHolderWidth: property initializers run in order, and the width
     * calculation reads this value.
     */
    private val itemDividerWidth = context.resources.getDimension(R.dimen.width_divider_item_admin_panel).toInt()

    private var viewHolderWidth = calculateViewHolderWidth()

    class PrinterSettingViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.textview_setting_printer_item_name)
        val brand: TextView = itemView.findViewById(R.id.textview_setting_printer_item_brand)
        val model: TextView = itemView.findViewById(R.id.textview_setting_printer_item_model_no)
        val target: TextView = itemView.findViewById(R.id.textview_setting_printer_item_target)
        val testPrintButton: Button = itemView.findViewById(R.id.button_setting_printer_item_test_print)
        val deleteButton: Button = itemView.findViewById(R.id.button_setting_printer_item_delete)
        val editPrinterButton: ImageButton = itemView.findViewById(
            R.id.imagebutton_setting_printer_item_edit)
    }

    interface Listener {
        fun onPrinterClicked(index: Int)
        fun onTestPrint(printerName: String, brandName: String, model: String, target: String)
        fun onPrinterDelete(index: Int, printer: PreferencePrinter)
    }

    override fun onCreateViewHolder(parent: ViewGroup,
                                           viewType: Int
    ): PrinterSettingViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_setting_printer, parent, false)
        // The computed width is applied when a card is inflated, and again on each bind.
        val layoutParams = FlexboxLayoutManager.LayoutParams(viewHolderWidth,
            ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply {
                // Margins of one divider on the left, top and right and none at the bottom; the
                // two side margins are what calculateViewHolderWidth subtracts.
                setMargins(itemDividerWidth,itemDividerWidth,itemDividerWidth,0)
            }
        view.setLayoutParams(layoutParams)
        return PrinterSettingViewHolder(view)
    }

    override public fun getItemCount(): Int {
        return dataSet.size
    }

    override fun onBindViewHolder(
        holder: PrinterSettingViewHolder,
        position: Int
    ) {
        val printer = getItem(position) ?: return
        val weakReferenceSelf = WeakReference(this)
        val nameTextView = holder.name
        val brandTextView = holder.brand
        val modelTextView = holder.model
        val targetTextView = holder.target
        val testPrintButton = holder.testPrintButton
        val deleteButton = holder.deleteButton
        val editPrinter = holder.editPrinterButton

        // Resets the width on every bind, since a recycled card may have been inflated before a
        // width or column change.
        holder.itemView.layoutParams.width = viewHolderWidth
        nameTextView.text = printer.name
        brandTextView.text = printer.brand.value
        modelTextView.text = printer.model
        targetTextView.text = printer.target

        testPrintButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The four strings are taken from the card's views on the main thread before the
                // worker starts, so the worker never touches views; onTestPrint is called on that
                // worker.
                weakReferenceSelf.get()
                    ?.also { self ->
                        val args = arrayOf(nameTextView, brandTextView, modelTextView, targetTextView).map { it.text.toString() }
                        // Off the main thread, as the test print waits for its job.
                        Thread { weakReferenceListener
                            .get()
                            ?.onTestPrint(args[0], args[1], args[2], args[3])
                        }.start()
                        }
            }
        })

        deleteButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Passes the position and the printer captured when the row was bound.
                weakReferenceSelf.get()
                    ?.also { self ->
                        weakReferenceListener
                            .get()
                            ?.onPrinterDelete(position,  printer)
                    }
            }
        })

        editPrinter.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                weakReferenceSelf.get()
                    ?.also { self ->
                        self.weakReferenceListener
                            .get()
                            ?.onPrinterClicked(position) }

            }
        })
    }

    private fun getItem(position: Int): PreferencePrinter? {
        if (position < 0 || dataSet.isEmpty() || position >= dataSet.size) {
            return null
        }

        return dataSet.get(position)
    }

    /**
     * Setting this recomputes the card width and notifies a full data change, so every visible
     * card is rebound at the new width.
     */
    var recyclerViewWidth: Int
        get() = _recyclerViewWidth
        set(value) {
            _recyclerViewWidth = value
            updateViewHolderWidth()
        }

    /**
     * Same as recyclerViewWidth: each set triggers a full rebind.
     */
    var columns: Int
        get() = _columns
        set(value) {
            _columns = value
            updateViewHolderWidth()
        }

    private fun calculateViewHolderWidth(): Int {
        // need to adjust for dividers
        val exactWidth = (recyclerViewWidth / columns) - (itemDividerWidth * 2)
        return if (exactWidth < 0) 0 else exactWidth
    }

    private fun updateViewHolderWidth() {
        this.viewHolderWidth = calculateViewHolderWidth()
        // This is what makes the new width visible, as onBindViewHolder reapplies it to each card.
        notifyDataSetChanged()
    }
}
