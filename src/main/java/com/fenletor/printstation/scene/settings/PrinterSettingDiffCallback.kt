package com.fenletor.printstation.scene.settings

import androidx.recyclerview.widget.DiffUtil

import com.google.gson.Gson
import com.fenletor.printstation.model.PreferencePrinter

/**
 * Callback of DiffUtil for lists of [PreferencePrinter]
 *
 * Items are the same when their targets match; contents are compared by their JSON form.
 */
class PrinterSettingDiffCallback(private val oldData: ArrayList<PreferencePrinter>,
                                 private val newData: ArrayList<PreferencePrinter>) : DiffUtil.Callback() {
    private val gson = Gson()
    override fun getOldListSize(): Int {
        return oldData.size
    }

    override fun getNewListSize(): Int {
        return newData.size
    }

    /**
     * Two entries with the same target count as one item that moved or changed, even if their
     * other fields differ.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldData[oldItemPosition].target == newData[newItemPosition].target
    }

    /**
     * Every field Gson serializes takes part, so any change to one rebinds the row; fields Gson
     * skips never trigger a rebind.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return gson.toJson(oldData[oldItemPosition]) == gson.toJson(newData[newItemPosition])
    }

}
