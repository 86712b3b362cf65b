/*
 * Tells DiffUtil how two printer arrays differ. Items with equal target are treated as the same
 * row. A row counts as unchanged only when both items serialize to identical Gson JSON, so any
 * serialized field that differs causes a rebind.
 */
package app.adminpanel

import androidx.recyclerview.widget.DiffUtil
import com.google.gson.Gson

internal class AdminPanelDiffCallback(
    private val oldData: Array<PrinterViewModel>,
    private val newData: Array<PrinterViewModel>
) : DiffUtil.Callback() {

    private val gson = Gson()

    override fun getOldListSize(): Int {
        return oldData.size
    }

    override fun getNewListSize(): Int {
        return newData.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // If targets repeat, DiffUtil may pair those rows in any order.
        return oldData[oldItemPosition].target == newData[newItemPosition].target
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return gson.toJson(oldData[oldItemPosition]) == gson.toJson(newData[newItemPosition])
    }
}
