/*
 * Lets DiffUtil compute the changes between two snapshots of printer rows. Rows are the same item
 * when their target matches, and their contents are the same only when both serialize to identical
 * Gson JSON.
 */
package com.fenletor.printstation.scene.main

import app.adminpanel.PrinterViewModel
import androidx.recyclerview.widget.DiffUtil

import com.google.gson.Gson

class AdminPanelDiffCallback(private val oldData: Array<PrinterViewModel>, private val newData: Array<PrinterViewModel>): DiffUtil.Callback() {

    private val gson: Gson = Gson()

    override fun getOldListSize(): Int  = oldData.size

    override fun getNewListSize(): Int = newData.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldData[oldItemPosition]
        val newItem = newData[newItemPosition]
        return oldItem.target == newItem.target
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldData[oldItemPosition]
        val newItem = newData[newItemPosition]
        // Comparing the JSON text picks up a change in any serialized field without naming each
        // field here.
        return gson.toJson(oldItem) == gson.toJson(newItem)
    }

}
