/*
 * A full-screen dialog for adding, editing or deleting one saved printer, with a live search for
 * printers to fill its target. When the view is created, the fields are filled from
 * preferencePrinter if one was given. onResume starts a search only while the target field is
 * empty. Epson results arrive through onDiscovery, while Star searches run on a background
 * HandlerThread. Every result is appended to dataSource on the main thread, and picking one fills
 * the target and stops the search. Save and delete report to the weakly held Listener, and a test
 * print blocks a worker thread on a CountDownLatch that onPrintJobStatusChange releases.
 */
package com.fenletor.printstation.scene.settings

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.epson.epos2.Epos2Exception
import com.epson.epos2.discovery.DeviceInfo
import com.epson.epos2.discovery.Discovery
import com.epson.epos2.discovery.DiscoveryListener
import com.epson.epos2.discovery.FilterOption
import com.ralvato.appextensions.App
import com.ralvato.extensions.coroutines.UILifecycleScope
import com.orhanobut.logger.Logger
import com.starmicronics.stario.StarIOPort
import com.starmicronics.stario.StarIOPortException
import com.fenletor.printstation.R
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.printer.EpsonPrinter
import com.fenletor.printstation.printer.PrintStationPrinter
import com.fenletor.printstation.resources.Resources

import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.launch

/**
 * Acts as the result-list listener (onPrinterClicked), the Epson discovery listener (onDiscovery)
 * and the printer status listener for test prints, so all of these callbacks land in this class.
 */
class PrinterSettingsDialog : DialogFragment(), DiscoveredPrinterSelectionAdapter.Listener, DiscoveryListener,
    PrintStationPrinter.Listener {
    /**
     * Receives the outcome of the dialog. It is held through a WeakReference, so the dialog does
     * not keep the caller alive, and a collected listener simply gets nothing.
     */
    interface Listener {
        fun onPrinterCreated(preferencePrinter: PreferencePrinter)
        /**
         * index is the one given to newInstance; action is Update after a valid save in edit mode,
         * or Delete from the delete button.
         */
        fun onPrinterUpdated(index: Int, preferencePrinter: PreferencePrinter, action: Action)
    }

    enum class Action {
        Update,
        Delete,
    }

    /**
     * Set only by newInstance. A non-null preferencePrinter switches the view into edit mode, and
     * both values must be present for delete to report anything.
     */
    private var index: Int? = null
    internal var preferencePrinter: PreferencePrinter? = null

    /**
     * lateinit and assigned only in newInstance, so the dialog must be built through newInstance;
     * otherwise reading it throws UninitializedPropertyAccessException.
     */
    private lateinit var listenerWeakReference: WeakReference<Listener>
    /**
     * Runs Star searches on discoveryHandlerThread, one after another. Both are created in
     * onCreate and ended in onDestroy.
     */
    private lateinit var discoveryHandler: Handler
    private lateinit var discoveryHandlerThread: HandlerThread

    /**
     * stopDiscovery reads these to pick which search to halt. The running Star search also rereads
     * its flag after each lookup to decide whether to keep its results.
     */
    private var isEpsonDiscoveryStarted = false
    private var isStarDiscoveryStarted = false

    /**
     * A fresh one-count latch per test print, released when the job reports status 2 or -1.
     */
    private var testPrintLock: CountDownLatch? = null

    /**
     * The adapter holds this same list, so changes show up after notifyDataSetChanged; items are
     * added on the main thread.
     */
    private var dataSource = ArrayList<String>()
    private val adapter = DiscoveredPrinterSelectionAdapter(dataSource, this)

    private var modelName: String = ""

    internal var brandsSpinnerFirstInit = true

    companion object {
        /**
         * Omit index and preferencePrinter to add a printer; pass both to edit or delete an
         * existing one.
         */
        fun newInstance(listener: Listener, index: Int? = null, preferencePrinter: PreferencePrinter? = null):
                PrinterSettingsDialog {
            return PrinterSettingsDialog().apply {
                this.index = index
                this.preferencePrinter = preferencePrinter
                this.listenerWeakReference = WeakReference(listener)
            }
        }
    }

    /**
     * Registered as a lifecycle observer in onCreate; used to show status toasts from printer
     * callbacks, which may arrive off the main thread.
     */
    private val UI = UILifecycleScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A background-priority thread so the blocking Star port searches never run on the main
        // thread.
        discoveryHandlerThread = HandlerThread("DiscoveryBackgroundThread", Process.THREAD_PRIORITY_BACKGROUND)
        discoveryHandlerThread.start()
        discoveryHandler = Handler(discoveryHandlerThread.looper)

        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialog)
        // Back press and outside taps do not close the dialog; only cancel, save and delete do.
        isCancelable = false
        lifecycle.addObserver(UI)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.viewgroup_printer_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val dialogWeakReference = WeakReference(this)

        // The same button reads as edit or add depending on whether a printer was passed in.
        view.findViewById<Button>(R.id.button_printerDialog_add).text =
            if (preferencePrinter != null)
                getString(R.string.dialog_printer_edit)
            else
                getString(R.string.dialog_printer_add)

        // The click handlers capture a weak reference to the dialog rather than the dialog itself.
        view.findViewById<Button>(R.id.button_printerDialog_add).setOnClickListener {
            dialogWeakReference.get()?.saveButtonHasPressed()
        }

        view.findViewById<RecyclerView>(R.id.recyclerView_discovered_printers).layoutManager =
            LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.recyclerView_discovered_printers).adapter = adapter

        // The brand list is filled before the selection listener below is attached.
        updateBrandsSpinner(R.array.printer_brands)

        view.findViewById<EditText>(R.id.editText_printerDialog_target).setOnClickListener {
            dialogWeakReference.get()?.cleanPrinterTarget()
        }

        view.findViewById<ImageButton>(R.id.button_setting_printer_item_cancel).setOnClickListener {
            dialogWeakReference.get()?.dismiss()
        }

        view.findViewById<Button>(R.id.button_printerDialog_testPrint).setOnClickListener {
            // Off the main thread, as the test print waits for its job.
            Thread { onTestPrintClick() }.start()
        }

        // Delete is offered only in edit mode.
        view.findViewById<Button>(R.id.button_printerDialog_delete).visibility =
            if (preferencePrinter != null) View.VISIBLE else View.GONE
        view.findViewById<Button>(R.id.button_printerDialog_delete).setOnClickListener {
            dialogWeakReference.get()?.apply {
                // Without both an index and a printer, delete quietly does nothing and the dialog
                // stays open.
                val indexLocal = index ?: return@apply
                val preferencePrinterLocal = preferencePrinter ?: return@apply

                listenerWeakReference.get()?.onPrinterUpdated(indexLocal, preferencePrinterLocal, Action.Delete)
                dismiss()
            }
        }

        // Brand changes reload the model list and clear the target, which restarts discovery for
        // the new brand.
        view.findViewById<Spinner>(R.id.spinner_printer_brand).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?, selectedView: View?, position: Int, id: Long
                ) {
                    // The initial selection of an existing printer must not reset its model and target
                    if (brandsSpinnerFirstInit) {
                        brandsSpinnerFirstInit = false
                        if (preferencePrinter != null) {
                            return
                        }
                    }
                    // Reached on every selection after the first, and on the first one when adding
                    // a printer.
                    if (brandsSpinnerFirstInit == false) {
                        dialogWeakReference.get()?.onBrandChanged(view.findViewById(R.id.spinner_printer_brand))
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

        // Edit mode: copy the saved printer into the fields before any user input.
        preferencePrinter?.let {
            view.findViewById<EditText>(R.id.editText_printerDialog_name)
                .setText(it.name, TextView.BufferType.EDITABLE)

            // The brand position is looked up by its text in the brand array; a brand that is not
            // listed gives -1.
            view.findViewById<Spinner>(R.id.spinner_printer_brand).setSelection(when (it.brand) {
                PreferencePrinter.Brand.EPSON -> view.resources.getStringArray(R.array.printer_brands)
                    .indexOf(PreferencePrinter.Brand.EPSON.value)
                PreferencePrinter.Brand.STAR -> view.resources.getStringArray(R.array.printer_brands)
                    .indexOf(PreferencePrinter.Brand.STAR.value)
                else -> -1
            })

            // The model list must match the brand just selected before the saved model can be
            // selected in it.
            when (view.findViewById<Spinner>(R.id.spinner_printer_brand)
                .selectedItem) {
                PreferencePrinter.Brand.EPSON.value -> {
                    updateModelsSpinner(R.array.epson_printer_models)
                }
                PreferencePrinter.Brand.STAR.value -> {
                    updateModelsSpinner(R.array.star_printer_models)
                }
                else -> {
                    updateModelsSpinner(R.array.empty)
                }
            }

            // Example: a STAR printer whose model is the third entry of star_printer_models
            // selects position 2; a model missing from the list gives -1.
            view.findViewById<Spinner>(R.id.spinner_printer_model).setSelection(when (it.brand) {
                PreferencePrinter.Brand.EPSON -> view.resources.getStringArray(R.array.epson_printer_models)
                    .indexOf(it.model)
                PreferencePrinter.Brand.STAR -> view.resources.getStringArray(R.array.star_printer_models)
                    .indexOf(it.model)
                else -> -1
            })

            // With a target present, onResume stops discovery instead of starting it, and test
            // print is offered at once.
            view.findViewById<EditText>(R.id.editText_printerDialog_target).setText(it.target, TextView.BufferType.EDITABLE)
            view.findViewById<Button>(R.id.button_printerDialog_testPrint).setVisibility(View.VISIBLE)
        }
    }

    override fun onStart() {
        super.onStart()
        val params = dialog?.window?.attributes
        // A fixed width of 586 pixels, with height following the content.
        params?.width = 586
        dialog?.window?.setLayout(params!!.width, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onResume() {
        super.onResume()

        // Search only while no target is chosen; a filled target hides the result panel.
        if (view!!.findViewById<EditText>(R.id.editText_printerDialog_target).text.toString().isEmpty()) {
            startDiscovery()
        } else {
            stopDiscovery()
        }
    }

    override fun onPause() {
        super.onPause()
        // Every pause stops the search; onResume decides again from the target field.
        stopDiscovery()
    }

    override fun onDestroy() {
        // Pending Star searches are dropped before the background looper quits.
        discoveryHandler.removeCallbacksAndMessages(null)
        discoveryHandlerThread.interrupt()
        discoveryHandlerThread.quit()
        super.onDestroy()
    }

    private fun updateModelsSpinner(arrayId: Int) {
        // Does nothing when the fragment has no context. Otherwise it swaps in a fresh adapter
        // built from the given array resource.
        context?.let { context ->
            val adapter = ArrayAdapter.createFromResource(
                context,
                arrayId,
                R.layout.printer_dialog_spinner_item
            )

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            val spinner = requireView().findViewById<Spinner>(R.id.spinner_printer_model)

            spinner.adapter = adapter
        }
    }

    private fun updateBrandsSpinner(arrayId: Int) {
        context?.let { context ->
            val adapter = ArrayAdapter.createFromResource(
                context,
                arrayId,
                R.layout.printer_dialog_spinner_item
            )

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            val spinner = requireView().findViewById<Spinner>(R.id.spinner_printer_brand)

            spinner.adapter = adapter
        }
    }

    /**
     * Clearing the target always restarts discovery. It is used both by a tap on the target field
     * and by a brand change.
     */
    private fun cleanPrinterTarget() {
        requireView().findViewById<EditText>(R.id.editText_printerDialog_target).setText(R.string.empty)

        startDiscovery()
    }

    /**
     * Example: choosing Star loads star_printer_models, empties the target and queues a Star
     * search; an unmatched brand gets the empty list.
     */
    internal fun onBrandChanged(spinner: Spinner) {
        val modelArrayId = when (PreferencePrinter.Brand.fromValue(spinner.selectedItem.toString())) {
            PreferencePrinter.Brand.EPSON -> R.array.epson_printer_models
            PreferencePrinter.Brand.STAR -> R.array.star_printer_models
            else -> R.array.empty
        }

        updateModelsSpinner(modelArrayId)

        cleanPrinterTarget()
    }

    private fun startDiscovery() {
        // Only one search runs at a time; an old one is stopped and its list cleared first.
        if (isEpsonDiscoveryStarted || isStarDiscoveryStarted) {
            stopDiscovery()
        }

        activity?.runOnUiThread {
            requireView().findViewById<TextView>(R.id.textView_printerDialog_discovered_printers_title).visibility =
                View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.progressBar_printerDialog_discovery).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recyclerView_discovered_printers).visibility = View.VISIBLE
            // Test print stays hidden while no target is chosen.
            requireView().findViewById<Button>(R.id.button_printerDialog_testPrint).visibility = View.GONE
        }

        // Only Epson and Star start a search; any other brand shows the panel without starting
        // one.
        when (requireView().findViewById<Spinner>(R.id.spinner_printer_brand)
            .selectedItem) {
            PreferencePrinter.Brand.EPSON.value -> {
                discoverEpsonPrinters()
            }
            PreferencePrinter.Brand.STAR.value -> {
                val dialogRef = WeakReference(this)
                // searchPrinter blocks, so it is posted to the background thread. The flag is set
                // right after posting, and stopDiscovery relies on it to cancel.
                discoveryHandler.post {
                    dialogRef.get()?.discoverStarPrinters()
                }
                isStarDiscoveryStarted = true
            }
        }
    }

    private fun stopDiscovery() {
        activity?.runOnUiThread {
            requireView().findViewById<TextView>(R.id.textView_printerDialog_discovered_printers_title).visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.progressBar_printerDialog_discovery).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerView_discovered_printers).visibility = View.GONE
        }

        // The Epson flag is cleared only if Discovery.stop succeeds, so a failed stop leaves it
        // set and the next stop tries again.
        if (isEpsonDiscoveryStarted) {
            try {
                Discovery.stop()
                isEpsonDiscoveryStarted = false
            } catch (e: Epos2Exception) {
                Logger.e(e, "throwable")
            }
        } else if (isStarDiscoveryStarted) {
            // Clearing the flag makes a running Star search discard its remaining results; queued
            // searches are removed.
            isStarDiscoveryStarted = false
            discoveryHandler.removeCallbacksAndMessages(null)
        }

        // Stopping always empties the shown list.
        dataSource.clear()
        reloadRecyclerView()
    }

    private fun discoverEpsonPrinters() {
        activity?.let {
            try {
                // Default filter options; each printer found is passed to onDiscovery. A start
                // failure hides the panel again.
                Discovery.start(it, FilterOption(), this)
                isEpsonDiscoveryStarted = true
            } catch (e: Epos2Exception) {
                Logger.e(e, "throwable")
                stopDiscovery()
            }
        }
    }

    override fun onDiscovery(deviceInfo: DeviceInfo) {
        // Each Epson device is added as soon as it is reported, by its target string.
        addPrinters(arrayListOf(deviceInfo.target))
    }

    internal fun discoverStarPrinters() {
        // Discovery may be stopped while a search is running; its results are dropped then
        try {
            // TCP is searched before USB, and each port name becomes a selectable target.
            val tcpPrinters = StarIOPort.searchPrinter("TCP:", requireContext()).map { it.portName }
            if (!isStarDiscoveryStarted) {
                return
            }
            addPrinters(tcpPrinters)

            val usbPrinters = StarIOPort.searchPrinter("USB:", requireContext()).map { it.portName }
            if (!isStarDiscoveryStarted) {
                return
            }
            addPrinters(usbPrinters)
        } catch (e: StarIOPortException) {
            Logger.e(e, "throwable")
            stopDiscovery()
        }
    }

    private fun addPrinters(printers: List<String>) {
        // The list is copied before posting, so the main-thread add does not read the caller's
        // list later. Both posts run in order on the main thread, so the refresh sees the new
        // items.
        val mutableList = printers.toMutableList()
        // The list is changed on the main thread only, where the adapter reads it.
        activity?.runOnUiThread { dataSource.addAll(mutableList) }
        reloadRecyclerView()
    }

    private fun reloadRecyclerView() {
        activity?.runOnUiThread {
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Picking a printer fills the target, offers test print and stops the search, which also
     * empties the list.
     */
    override fun onPrinterClicked(printerTarget: String) {
        requireView().findViewById<EditText>(R.id.editText_printerDialog_target).setText(printerTarget)
        requireView().findViewById<Button>(R.id.button_printerDialog_testPrint).setVisibility(View.VISIBLE)
        stopDiscovery()
    }

    private fun saveButtonHasPressed() {
        // Clears focus so any pending text edit is committed before the fields are read.
        view?.clearFocus()

        val name = requireView().findViewById<EditText>(R.id.editText_printerDialog_name).text.toString()
        // Unrecognised brand text yields null instead of an exception.
        val brand = try {
            PreferencePrinter.Brand.fromValue(
                requireView().findViewById<Spinner>(R.id.spinner_printer_brand).getSelectedItem().toString()
            )
        } catch (e: Exception) {
            null
        }
        val model = requireView().findViewById<Spinner>(R.id.spinner_printer_model).getSelectedItem().toString()
        val target = requireView().findViewById<EditText>(R.id.editText_printerDialog_target).text.toString()

        // Name, brand and target are required; the model is not checked. Example: name "Bar" with
        // an empty target falls through to the alert below.
        when {
            name.isEmpty() -> { // do nothing
            }
            brand == null -> { // do nothing
            }
            target.isEmpty() -> { // do nothing
            }
            else -> {
                val printer = PreferencePrinter(name, brand, model, target)

                // In edit mode, Update is sent only when an index exists; the dialog is dismissed
                // either way.
                if (preferencePrinter != null) {
                    index?.let {
                        listenerWeakReference.get()?.onPrinterUpdated(it, printer, Action.Update)
                    }
                } else {
                    listenerWeakReference.get()?.onPrinterCreated(printer)
                }

                dismiss()

                return
            }
        }

        // if there is empty fields
        context?.let {
            // Explains that required fields are empty; the dialog stays open so the user can fix
            // them.
            val builder: AlertDialog.Builder = AlertDialog.Builder(it)

            builder.setMessage(R.string.printerDialog_required_fields_isEmpty_message)
                .setPositiveButton(R.string.printerDialog_required_fields_isEmpty_positive) { dialog, _ ->
                    dialog.dismiss()
                }

            builder.create().show()
        }
    }

    /**
     * Runs on its own thread. Only Epson is supported; any other brand throws NotImplementedError,
     * which the catch below logs.
     */
    private fun onTestPrintClick() {
        var printer: PrintStationPrinter? = null

        try {
            val name = requireView().findViewById<EditText>(R.id.editText_printerDialog_name).text.toString()
            val brand = PreferencePrinter.Brand.fromValue(
                    requireView().findViewById<Spinner>(R.id.spinner_printer_brand).getSelectedItem().toString()
            )
            // Kept in a field and also used to choose the test content for this model.
            modelName = requireView().findViewById<Spinner>(R.id.spinner_printer_model).getSelectedItem().toString()
            val model = modelName
            val target = requireView().findViewById<EditText>(R.id.editText_printerDialog_target).text.toString()

            when (brand) {
                PreferencePrinter.Brand.EPSON -> {
                    // The dialog is the printer's listener, so job status comes back through
                    // onPrintJobStatusChange.
                    printer = EpsonPrinter(
                        App.context,
                        PreferencePrinter(name, brand, model, target),
                        this
                    )

                    // Wait until the test print job has completed or failed; set before the job
                    // is queued, so a quick result cannot miss it
                    testPrintLock = CountDownLatch(1)
                    printer.createPrintJob(
                        "testprint",
                        Resources.getTestPrint(App.context, brand, modelName),
                        0
                    )

                    // This thread waits here until the job reports status 2 or -1.
                    testPrintLock?.await()
                }
                else -> throw NotImplementedError()
            }
        } catch (e: Throwable) {
            // Catches every throwable, including NotImplementedError, so the test print thread
            // logs the error and ends.
            Logger.e(e, "unexpected error")
        } finally {
            // Runs after the job finished or after any error, including a failed Brand.fromValue.
            printer?.destroy()
        }
    }

    /**
     * Example: status 2 shows a completed toast on the main thread and releases the waiting test
     * print thread. Statuses other than 2 and -1 show nothing and release nothing.
     */
    override fun onPrintJobStatusChange(printer: String, printJobId: String, status: Int, numOfRetried: Int) {
        // status 2: completed, -1: failed
        UI.launch {
            when (status) {
                2 -> {
                    Toast.makeText(context, "$printer test print is completed :: status: $status",
                            Toast.LENGTH_LONG).show()
                }
                -1 -> {
                    Toast.makeText(context, "$printer test print is fail :: status: $status",
                            Toast.LENGTH_LONG).show()
                }
            }
        }
        when (status) {
            -1, 2 -> {
                testPrintLock?.countDown()
            }
        }
    }

    /**
     * State changes are not used by this dialog.
     */
    override fun onStateChanged(printer: String, state: Int, printJobs: Array<String>) = Unit
}
