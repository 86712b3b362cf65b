/*
 * Tells DiffUtil how the printer list changed. Items are matched by target, and their contents
 * count as equal when their Gson JSON forms are equal, so any change to a serialized field rebinds
 * the card.
 */
package app.printer.settings

import androidx.recyclerview.widget.DiffUtil
import com.fenletor.printstation.model.PreferencePrinter

class PrinterDiffCallback(
    private val oldData: ArrayList<PreferencePrinter>,
    private val newData: ArrayList<PreferencePrinter>
): DiffUtil.Callback() {
    private val gson = com.google.gson.Gson()

    override fun getNewListSize() =
        newData.size

    override fun getOldListSize() =
        oldData.size

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        gson.toJson(oldData[oldItemPosition]) == gson.toJson(newData[newItemPosition])

    /**
     * Two printers with the same target count as the same item.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldData[oldItemPosition].target == newData[newItemPosition].target
}
