package com.fenletor.printstation.scene.main

import app.adminpanel.PrinterViewModel
import androidx.recyclerview.widget.DiffUtil

import com.google.gson.Gson

class AdminPanelDiffCallback(private val oldData: Array<PrinterViewModel>, private val newData: Array<PrinterViewModel>): DiffUtil.Callback() {

    private val gson: Gson = Gson()

    override fun getOldListSize(): Int  = oldData.size

    override fun getNewListSize(): Int = newData.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldData = oldData[oldItemPosition]
        val newData = newData[newItemPosition]
        // Items count as the same printer by target alone.
        return oldData.target == newData.target
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldData = oldData[oldItemPosition]
        val newData = newData[newItemPosition]
        // Contents are compared through Gson JSON, so a change in any serialized field triggers a
        // rebind.
        return gson.toJson(oldData) == gson.toJson(newData)
    }

}
