/*
 * Shows an array of PrinterViewModel entries as fixed-width cards in a Flexbox-laid-out
 * RecyclerView, each with name, target, model, a colored status badge, a job count and a restart
 * button. Card width comes from the RecyclerView width divided by the column count, and setting
 * either property recomputes it and rebinds the whole list. The sign of stateCode picks both the
 * badge color and its label: positive is warning, negative is error, zero is normal. Restart first
 * asks for confirmation in a dialog, and only confirming calls the PrinterRestartListener with the
 * printer's name and brand.
 */
package com.fenletor.printstation.scene.main

import app.adminpanel.PrinterViewModel
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayoutManager
import com.fenletor.printstation.R
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.utils.Utils

import kotlin.math.abs

class AdminPanelAdapter(
    val context: Context,
    var dataSource: Array<PrinterViewModel>,
    recyclerViewWidth: Int,
    columns: Int,
    private val listener: PrinterRestartListener
): RecyclerView.Adapter<AdminPanelAdapter.AdminPanelViewHolder>() {

    interface PrinterRestartListener {
        fun onPrinterRestart(name: String, brand: PreferencePrinter.Brand)
    }

    /**
     * Looks up the card's child views once per holder, so binding reuses them instead of searching
     * the view tree every time.
     */
    class AdminPanelViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val itemViewElement: ItemViewElements

        init {
            val name = itemView.findViewById<TextView>(R.id.textview_item_admin_panel_item_name)
            val target = itemView.findViewById<TextView>(R.id.textview_item_admin_panel_printer_target)
            val model = itemView.findViewById<TextView>(R.id.textview_item_admin_panel_printer_model)
            val status = itemView.findViewById<TextView>(R.id.textview_item_admin_panel_printer_status)
            val numOfPrintJob = itemView.findViewById<TextView>(R.id.textview_item_admin_panel_printer_progress)
            val button = itemView.findViewById<Button>(R.id.button_setting_printer_item_test_print)
            itemViewElement = ItemViewElements(name, target, model, status, numOfPrintJob, button)
        }

    }

    class ItemViewElements (
        val name: TextView,
        val target: TextView,
        val model: TextView,
        val status: TextView,
        val numOfPrintJob: TextView,
        val restartButton: Button
    )

    /**
     * These backing fields hold the values given at construction; the public columns and
     * recyclerViewWidth properties write through them so that each change also recalculates the
     * card width.
     */
    private var _recyclerViewWidth: Int = recyclerViewWidth
    private var _columns: Int = columns
    private val itemDividerWidth: Int = this.context.resources.getDimension(R.dimen.width_divider_item_admin_panel).toInt()
    /**
     * Must stay below itemDividerWidth, because Kotlin runs property initializers in declaration
     * order and calculateViewHolderWidth reads the divider; placed earlier it would see 0.
     */
    private var viewHolderWidth: Int = calculateViewHolderWidth()

    /**
     * columns must be non-zero, since calculateViewHolderWidth divides by it and integer division
     * by zero throws ArithmeticException.
     */
    var columns: Int
        get() = _columns
        set(value) {
            _columns = value
            updateViewHolderWidth()
        }

    var recyclerViewWidth: Int
        get() = _recyclerViewWidth
        set(value) {
            _recyclerViewWidth = value
            updateViewHolderWidth()
        }

    private val errorColor: Int = ContextCompat.getColor(this.context, R.color.backgroundColorError)
    private val warningColor: Int = ContextCompat.getColor(this.context, R.color.backgroundColorWarning)
    private val offlineColor: Int = ContextCompat.getColor(this.context, R.color.backgroundColorOffline)
    private val normalColor: Int = ContextCompat.getColor(this.context, R.color.textColorAdminPanelBlue)
    /**
     * Serves only as a template; createPrinterStatusBackground tints a fresh copy for each card
     * rather than this instance.
     */
    private val statusDrawable: Drawable? = ContextCompat.getDrawable(this.context, R.drawable.background_textview_admin_panel_status)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdminPanelViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_admin_panel_printer, parent, false)
        // A new card gets the current width plus a divider-sized margin on the left, top and
        // right, and none at the bottom.
        view.layoutParams = FlexboxLayoutManager.LayoutParams(this.viewHolderWidth, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(this@AdminPanelAdapter.itemDividerWidth, this@AdminPanelAdapter.itemDividerWidth, this@AdminPanelAdapter.itemDividerWidth, 0)
        }
        return AdminPanelViewHolder(view)
    }

    override fun getItemCount(): Int = dataSource.size

    override fun onBindViewHolder(holder: AdminPanelViewHolder, position: Int) {
        val data = dataSource[position]
        // The width is set again on every bind because a recycled view may have been created
        // before the last width change.
        holder.itemView.layoutParams.width = viewHolderWidth
        bindItemView(holder.itemViewElement, data, listener)
    }

    private fun calculateViewHolderWidth(): Int {
        // Example: a width of 1000 with 3 columns and an 8 px divider gives 1000 / 3 = 333
        // (integer division) minus 16 = 317. A result below zero, from a narrow view or wide
        // dividers, is clamped to 0.
        val width: Int =  (_recyclerViewWidth / _columns) - (itemDividerWidth * 2)
        return if (width < 0) 0 else width
    }

    private fun updateViewHolderWidth() {
        this.viewHolderWidth = calculateViewHolderWidth()
        // Rebinds every item so that onBindViewHolder applies the new width to views that already
        // exist.
        notifyDataSetChanged()
    }

    private fun bindItemView(itemViewElement: ItemViewElements, printer: PrinterViewModel, listener: PrinterRestartListener) {
        val restartLabel = context.getString(R.string.admin_panel_item_printer_restart)
        itemViewElement.name.text = printer.name
        itemViewElement.target.text =  printer.target
        itemViewElement.model.text = printer.model
        itemViewElement.restartButton.text =  restartLabel + " " + printer.name
        itemViewElement.status.background = createPrinterStatusBackground(printer)
        // The label is followed by the absolute code, so a stateCode of -3 shows the error label
        // with "(3)", while 0 shows the normal label with no number.
        itemViewElement.status.text = if (printer.stateCode > 0) {
            context.getString(R.string.admin_panel_print_job_status_warning) + "(" + abs(printer.stateCode) + ")"
        } else if (printer.stateCode < 0) {
            context.getString(R.string.admin_panel_print_job_status_error) + "(" + abs(printer.stateCode) + ")"
        } else {
            context.getString(R.string.admin_panel_print_job_status_normal)
        }
        itemViewElement.numOfPrintJob.text = context.getString(R.string.admin_panel_print_job_progress, printer.numOfPrintJob.toString())
        itemViewElement.restartButton.setOnClickListener {
            context?.let {
                Utils.showDialog(
                    it,
                    it.getString(R.string.dialog_restart_title),
                    it.getString(R.string.dialog_current_printer_message, printer.name),
                    true,
                    false,
                    DialogInterface.OnClickListener { dialogInterface, _ ->
                        listener.onPrinterRestart(printer.name, printer.brand)
                        dialogInterface.dismiss()
                    },
                    true
                )
            }
        }
    }

    private fun createPrinterStatusBackground(printer: PrinterViewModel): Drawable? {
        val color: Int = if (printer.stateCode > 0) {
            warningColor
        } else if (printer.stateCode < 0) {
            errorColor
        } else {
              normalColor
        }
        // newDrawable().mutate() gives this card its own copy, so its color does not spread to
        // other cards. With no template or no constant state, the badge gets no background.
        val drawable = statusDrawable?.constantState?.newDrawable()?.mutate() ?: return null
        // From Lollipop on, the template is treated as a RippleDrawable whose layer
        // item_admin_panel_background is cast to GradientDrawable and tinted. On older versions
        // the drawable itself is treated as the gradient. If the drawable is not the expected
        // type, the copy comes back untinted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (drawable as? RippleDrawable)?.apply {
                (this.findDrawableByLayerId(R.id.item_admin_panel_background) as GradientDrawable).setColor(color)
            }
        } else {
            (drawable as? GradientDrawable)?.apply {
                this.setColor(color)
            }
        }
        return drawable
    }
}
