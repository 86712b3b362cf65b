/*
 * Shows each PrinterViewModel as a fixed-width card, with one width shared by every card, for a
 * RecyclerView laid out by a FlexboxLayoutManager. The width is the RecyclerView width split by
 * the column count, minus the card's left and right margins. Colors and the status background are
 * read once at construction. Each bind fills the texts and tints the card's own copy of the status
 * background by the sign of stateCode. It also wires the restart button to a RestartClickListener,
 * which asks for confirmation before calling PrinterRestartListener. After changing
 * recyclerViewWidth or columns, a caller assigns viewHolderWidth = calculateViewHolderWidth() and
 * then calls refreshLayoutParams.
 */
package app.adminpanel

import android.content.Context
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
import com.fenletor.printstation.model.PreferencePrinter.Brand
import kotlin.math.abs

/**
 * 작업명세
 *
 * 1. update 는 DiffResult를 통해서만 진행
 */
class AdminPanelAdapter(
    val context: Context,
    var dataSource: Array<PrinterViewModel>,
    var recyclerViewWidth: Int,
    var columns: Int,
    private val listener: PrinterRestartListener
) : RecyclerView.Adapter<AdminPanelAdapter.AdminPanelViewHolder>() {

    /**
     * Must be declared before viewHolderWidth, because calculateViewHolderWidth reads it during
     * construction. Converting the dimension to Int truncates, so 10.5px becomes 10.
     */
    private val itemDividerWidth = context.resources.getDimension(R.dimen.width_divider_item_admin_panel).toInt()

    /**
     * The first width comes from the constructor arguments. Later changes only take effect when a
     * caller reassigns this field.
     */
    internal var viewHolderWidth = calculateViewHolderWidth().let {
        if (it < 0) {
            0
        } else {
            it
        }
    }

    /**
     * Resolved once, so binding never looks up resources for colors. If statusDrawable is null,
     * the status background is set to null on bind.
     */
    private val errorColor = ContextCompat.getColor(context, R.color.backgroundColorError)
    private val warningColor = ContextCompat.getColor(context, R.color.backgroundColorWarning)
    private val offlineColor = ContextCompat.getColor(context, R.color.backgroundColorOffline)
    private val normalColor = ContextCompat.getColor(context, R.color.textColorAdminPanelBlue)
    private val statusDrawable = ContextCompat.getDrawable(context, R.drawable.background_textview_admin_panel_status)

    /**
     * Uses integer division, so columns must be non-zero. Two dividers are subtracted because each
     * card has a left and a right margin. Example: width 1000, 3 columns, divider 10 gives 333 -
     * 20 = 313. Width 30, 2 columns gives 15 - 20 = -5, which clamps to 0.
     */
    internal fun calculateViewHolderWidth(): Int {
        return (recyclerViewWidth / columns - itemDividerWidth * 2).let {
            if (it < 0) {
                0
            } else {
                it
            }
        }
    }

    /**
     * Follows dataSource, which updateAdapter replaces before dispatching a diff.
     */
    override fun getItemCount(): Int {
        return dataSource.size
    }

    override fun onBindViewHolder(holder: AdminPanelViewHolder, position: Int) {
        val printer = dataSource[position]
        // Set on every bind, so a recycled holder inflated at an older width takes the current
        // one.
        holder.itemView.layoutParams.width = viewHolderWidth
        holder.itemViewElements.apply {
            this.name.text = printer.name
            target.text = printer.target
            model.text = printer.model
            restartButton.text = context.getString(R.string.admin_panel_item_printer_restart) + " " + printer.name

            // A positive code means warning, a negative code means error, and zero means normal.
            val color = if (printer.stateCode > 0) warningColor else if (printer.stateCode < 0) errorColor else normalColor
            // each item gets its own mutated copy so the tint does not leak to other rows
            status.background = statusDrawable?.constantState?.newDrawable()?.mutate()?.apply {
                // On Lollipop and later, the drawable is expected to be a RippleDrawable whose
                // layer with this id is tinted. On older versions, the drawable itself is tinted.
                // If the safe cast finds another type, no tint is applied.
                val gradientDrawable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    (this as? RippleDrawable)?.let {
                        it.findDrawableByLayerId(R.id.item_admin_panel_background) as GradientDrawable
                    }
                } else {
                    this as? GradientDrawable
                }
                gradientDrawable?.setColor(color)
            }
            // The label carries the sign, so only the magnitude is shown. For example, stateCode
            // -3 gives the error label followed by "(3)".
            status.text = (if (printer.stateCode > 0) {
                "${context.getString(R.string.admin_panel_print_job_status_warning)}(${abs(printer.stateCode)})"
            } else if (printer.stateCode < 0) {
                "${context.getString(R.string.admin_panel_print_job_status_error)}(${abs(printer.stateCode)})"
            } else {
                context.getString(R.string.admin_panel_print_job_status_normal)
            })
            numOfPrintJob.text = context.getString(R.string.admin_panel_print_job_progress, "${printer.numOfPrintJob}")
            // A new listener on each bind captures this row's printer, so a recycled button
            // targets the printer now shown.
            restartButton.setOnClickListener(
                RestartClickListener(this@AdminPanelAdapter, printer, listener)
            )
        }
    }

    /**
     * Holds the width last pushed to the rows. It starts equal to viewHolderWidth, so nothing
     * rebinds until the width changes.
     */
    private var boundWidth = viewHolderWidth

    /** Rebinds every card once viewHolderWidth has changed, giving each the new width. */
    fun refreshLayoutParams() {
        // Skips the full rebind when the width is unchanged.
        if (boundWidth != viewHolderWidth) {
            boundWidth = viewHolderWidth
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdminPanelViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_admin_panel_printer, parent, false).apply {
            // The card gets Flexbox layout params with the current width. The margins match the
            // two dividers subtracted in calculateViewHolderWidth, and there is no bottom margin.
            layoutParams = FlexboxLayoutManager.LayoutParams(viewHolderWidth, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                val space = itemDividerWidth
                setMargins(space, space, space, 0)
            }
        }
        return AdminPanelViewHolder(view)
    }

    /**
     * Looks up the card's child views once per holder, so binding does not repeat findViewById.
     */
    class AdminPanelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val itemViewElements = view.run {
            ItemViewElements(
                view.findViewById(R.id.textview_item_admin_panel_item_name),
                view.findViewById(R.id.textview_item_admin_panel_printer_target),
                view.findViewById(R.id.textview_item_admin_panel_printer_model),
                view.findViewById(R.id.textview_item_admin_panel_printer_status),
                view.findViewById(R.id.textview_item_admin_panel_printer_progress),
                view.findViewById(R.id.button_setting_printer_item_test_print)
            )
        }
    }

    class ItemViewElements(
        val name: TextView,
        val target: TextView,
        val model: TextView,
        val status: TextView,
        val numOfPrintJob: TextView,
        val restartButton: Button
    )

    /**
     * Called only after the user confirms in the dialog that RestartDialogListener handles.
     */
    interface PrinterRestartListener {
        fun onRestartRequested(name: String, brand: Brand)
    }
}
