/*
 * Binds saved printers into fixed-width cards for a Flexbox grid. It wires each card's buttons to
 * click listeners that reach the host Listener only through weak references, so the adapter does
 * not keep the host alive. Card width is computed once, at construction, from the recycler width,
 * the column count and the divider dimension. After changing recyclerViewWidth or columns,
 * viewHolderWidth must be recomputed by the caller. Only holders created after that use the new
 * value.
 */
package app.printer.settings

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
    var recyclerViewWidth: Int,
    var columns: Int
): RecyclerView.Adapter<PrinterSettingAdapter.PrinterSettingViewHolder>() {
    /*
    * recyclerViewWidth and columns is used to determine the actual width of the [PrinterSettingViewHolder]
    * */

    private val itemDividerWidth = context.resources.getDimension(R.dimen.width_divider_item_admin_panel).toInt()
    /**
     * This must stay declared after itemDividerWidth, or the calculation reads 0. Example: width
     * 1000, 3 columns and divider 8 give 1000/3 - 16 = 333 - 16 = 317.
     */
    var viewHolderWidth = calculateViewHolderWidth()
    /**
     * Read only by the click listeners. Once the host is collected, taps are ignored.
     */
    internal val weakReferenceListener = WeakReference(listener)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrinterSettingViewHolder =
        PrinterSettingViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_setting_printer, parent, false)
                .apply {
                    // Replaces the inflated params so each card gets the computed width, with
                    // divider margins on the left, top and right and none at the bottom.
                    this.layoutParams = FlexboxLayoutManager.LayoutParams(
                        viewHolderWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply{
                        setMargins(itemDividerWidth, itemDividerWidth, itemDividerWidth, 0)
                    }
                })
    override fun getItemCount(): Int =
        dataSet.size

    override fun onBindViewHolder(holder: PrinterSettingViewHolder, position: Int) {
        // getOrNull leaves the holder unbound, instead of throwing, when the position is past the
        // data set.
        dataSet.getOrNull(position)?.also { printer ->
            WeakReference(this).also{ adapterRef ->
                holder.nameText.text = printer.name
                holder.targetText.text = printer.target
                holder.modelNoText.text = printer.model
                holder.brandText.text = printer.brand.value
                // Test print reads the holder's displayed texts at click time, not the printer
                // object.
                holder.testPrintButton.setOnClickListener(TestPrintClickListener(adapterRef, holder))
                // Position and printer are captured at bind time, so a delete reports these values
                // even if the list shifted without a rebind.
                holder.deleteButton.setOnClickListener(DeletePrinterClickListener(adapterRef, position, printer))
                holder.editButton.setOnClickListener(EditPrinterClickListener(adapterRef, position))
            }
        }
    }

    /**
     * Clamps the width to 0 when the margins exceed a column's share. columns must be above zero,
     * because integer division by zero throws.
     */
    fun calculateViewHolderWidth(): Int =
        (recyclerViewWidth/columns -itemDividerWidth*2)
            .takeIf { it >= 0 }
            ?: 0

    class PrinterSettingViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val nameText = itemView.findViewById<TextView>(R.id.textview_setting_printer_item_name)
        val brandText = itemView.findViewById<TextView>(R.id.textview_setting_printer_item_brand)
        val modelNoText = itemView.findViewById<TextView>(R.id.textview_setting_printer_item_model_no)
        val targetText = itemView.findViewById<TextView>(R.id.textview_setting_printer_item_target)

        val testPrintButton = itemView.findViewById<Button>(R.id.button_setting_printer_item_test_print)
        val deleteButton = itemView.findViewById<Button>(R.id.button_setting_printer_item_delete)
        val editButton = itemView.findViewById<ImageButton>(R.id.imagebutton_setting_printer_item_edit)
    }

    /**
     * Implemented by the host. Callbacks arrive only while something else still holds the host
     * strongly.
     */
    interface Listener {
        fun onTestPrint(name: String, brand: String, modelNo: String, target: String)
        fun onDelete(position: Int, printer: PreferencePrinter)
        fun onEdit(position: Int)
    }
}
