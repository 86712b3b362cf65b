/*
 * This dialog adds, edits or deletes one saved printer entry made of name, brand, model and
 * target. The brand spinner drives everything else: it refills the model spinner, shows or hides
 * the target field, and picks the discovery path. For EPSON, discovery uses the Epson SDK, whose
 * onDiscovery callbacks append targets. For STAR, a port search is posted to a background
 * HandlerThread. Found targets go into dataSource, which the RecyclerView adapter shows, and
 * tapping one copies it into the target field and stops discovery. Lifecycle order matters:
 * onCreate starts the thread, onResume may start discovery, onPause stops it, and onDestroy quits
 * the thread and cancels the coroutine scope.
 */
package app.printer.settings

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.annotation.ArrayRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenletor.printstation.printer.PrintStationPrinter
import com.epson.epos2.Epos2Exception
import com.epson.epos2.discovery.DeviceInfo
import com.epson.epos2.discovery.Discovery
import com.epson.epos2.discovery.DiscoveryListener
import com.epson.epos2.discovery.FilterOption
import com.starmicronics.stario.StarIOPort
import com.starmicronics.stario.StarIOPortException
import com.fenletor.printstation.R
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.model.PreferencePrinter.Brand as PrinterBrand
import com.fenletor.printstation.scene.settings.DiscoveredPrinterSelectionAdapter
import com.orhanobut.logger.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.CoroutineContext

class PrinterSettingsDialog : DialogFragment(),
        DiscoveredPrinterSelectionAdapter.Listener,
        DiscoveryListener,
        PrintStationPrinter.Listener,
        CoroutineScope {

    /**
     * The SupervisorJob keeps one failed test-print coroutine from cancelling the others, and
     * launches default to the main thread. The whole scope is cancelled in onDestroy.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main
    /**
     * This latch is released from onPrintJobStatusChange when the status is -1 or 2. While it is
     * null, the ?. call does nothing, so a status update with no waiter is simply ignored.
     */
    internal var testPrintLatch : CountDownLatch? = null



    /**
     * The status work is launched on the view lifecycle scope, so it is dropped when the view goes
     * away. If the view is already gone, viewLifecycleOwner throws, and the catch only logs it.
     * The latch countdown sits outside the try, so a waiting test print is still released in that
     * case.
     */
    override fun onPrintJobStatusChange(printer: String, printJobId: String, status: Int, numOfRetried: Int) {
        try {
            viewLifecycleOwner.lifecycleScope.launch {
                PrintJobStatusCoroutine(this@PrinterSettingsDialog, status, printer).invoke(this)
            }
        } catch (e: Exception) {
            Logger.e(e, "unexpected error: ${e.message}")
        }


        if(status == -1 || status == 2){
            testPrintLatch?.countDown()
        }
    }

    // Printer state changes need no handling in this dialog
    override fun onStateChanged(printer: String, state: Int, printJobs: Array<String>) {
    }

    /**
     * The host receives its results through this interface, held weakly in listenerRef. An edit
     * reports an index together with the new printer; an add reports only the printer.
     */
    interface PrinterSettingListener {

        fun onPrinterUpdated(index: Int, preferencePrinter: PreferencePrinter, printerAction: PrinterAction)

        fun onPrinterAdded(preferencePrinter: PreferencePrinter)

    }

    /**
     * This is sent with onPrinterUpdated; saveButtonHasPressed always sends Update.
     */
    enum class PrinterAction {
        Update, Delete
    }

    private var viewCache: HashMap<Int, View>? = null

    /**
     * This is lateinit and set only by newInstance. A dialog built any other way throws on first
     * use at save time. The weak reference means the dialog does not keep its host alive; once the
     * host is collected, results are silently skipped.
     */
    internal lateinit var listenerRef: WeakReference<PrinterSettingListener>


    /**
     * This thread is created and started in onCreate and quit in onDestroy. Its handler runs the
     * STAR port search so that the blocking StarIOPort calls stay off the main thread.
     */
    private lateinit var discoveryThread: HandlerThread
    private lateinit var discoveryHandler: Handler

    /**
     * These two flags record which discovery is running, so that stopDiscovery knows what to stop.
     * The else-if logic there assumes that at most one of them is set at a time.
     */
    private var isEpsonDiscoveryStarted = false
    private var isStarDiscoveryStarted = false

    /**
     * If preferencePrinter is null, the dialog adds a new printer. If it is set, the dialog edits,
     * and index identifies the entry being edited for the host.
     */
    internal var index: Int? = null
    internal var preferencePrinter: PreferencePrinter? = null
    internal var modelName = ""
    internal var brandsSpinnerFirstInit = true

    /**
     * This is the same list object the adapter displays. Discovery code mutates it and then posts
     * a refresh runnable to the UI thread.
     */
    private val dataSource = ArrayList<String>()
    internal val adapter = DiscoveredPrinterSelectionAdapter(dataSource, this)

    /**
     * Clearing the target lets discovery start again from scratch. startDiscovery only searches
     * when the selected brand is EPSON or STAR.
     */
    internal fun clearTargetInput() {
        requireView().findViewById<EditText>(R.id.editText_printerDialog_target).setText(R.string.empty)
        startDiscovery()
    }

    /**
     * The Epson SDK calls this once per device found. Each target is appended as-is, and the shown
     * list is refreshed.
     */
    override fun onDiscovery(deviceInfo: DeviceInfo) {
        dataSource.addAll(listOf(deviceInfo.target))
        refreshPrinterList()
    }

    /**
     * This runs on the discovery thread, TCP search first and then USB. Each search blocks, so the
     * flag is rechecked afterwards. For example, if stopDiscovery runs during the TCP search,
     * those results are discarded and USB is never searched. Any StarIOPortException logs the
     * error and stops discovery.
     */
    internal fun searchStarPrinters() {
        val printerPortTypes = "TCP:"
        try {
            val iterator = StarIOPort.searchPrinter(printerPortTypes, requireContext()).listIterator()
            val networkPortNames = iterator.asSequence().map { printerInfo -> printerInfo.portName }.toList()

            if (isStarDiscoveryStarted) {
                dataSource.addAll(networkPortNames)
                refreshPrinterList()
            }
            else {
                return
            }

            val usbPrinterPortType = "USB:"
            val usbIter = StarIOPort.searchPrinter(usbPrinterPortType, requireContext()).listIterator()
            val usbPortNames = usbIter.asSequence().map { printerInfo -> printerInfo.portName }.toList()
            if (isStarDiscoveryStarted) {
                dataSource.addAll(usbPortNames)
                refreshPrinterList()
            }
            else {
                return
            }

        }
        catch (e: StarIOPortException) {
            Logger.e(e, "throwable")
            stopDiscovery()
        }
    }

    /**
     * The test print runs in this dialog's own scope, off the main thread, as it waits for the job.
     */
    internal fun onTestPrintClick() {
        launch(Dispatchers.IO) {
            DialogTestPrintCoroutine(this@PrinterSettingsDialog).run()
        }
    }

    /**
     * The name, brand and either a target or one of the brands SUNMI, NEXGO or ECLINE are all
     * required; otherwise an alert is shown and the dialog stays open. In edit mode with a null
     * index, nothing is reported to the host, yet the dialog is still dismissed.
     */
    internal fun saveButtonHasPressed() {
        view?.clearFocus()
        val name = requireView().findViewById<EditText>(R.id.editText_printerDialog_name).text.toString()
        var brand: PrinterBrand? = null
        try {
            // fromValue throws on spinner text it does not recognize. The exception is swallowed,
            // leaving brand null, which then fails the required-fields check.
            brand = PrinterBrand.fromValue(requireView().findViewById<Spinner>(R.id.spinner_printer_brand).selectedItem.toString())
        }
        catch (e: Exception) {
        }
        val model = requireView().findViewById<Spinner>(R.id.spinner_printer_model).selectedItem.toString()
        val target = requireView().findViewById<EditText>(R.id.editText_printerDialog_target).text.toString()

        // Built-in printers have no target, every other brand needs one
        if (name.isNotEmpty() && brand != null &&
                (target.isNotEmpty() || brand == PrinterBrand.SUNMI || brand == PrinterBrand.NEXGO || brand == PrinterBrand.ECLINE)) {
            // An empty target is stored as "-". For example, a NEXGO entry saved with no target
            // gets the target "-".
            val printer = PreferencePrinter(name, brand, model, if (target.isEmpty()) "-" else target)
            if (preferencePrinter != null) {
                // Whether this is an update or an add is decided by whether preferencePrinter was
                // given, not by the content of the form.
                index?.let { printerIndex ->
                    listenerRef.get()?.onPrinterUpdated(printerIndex, printer, PrinterAction.Update)
                }
            }
            else {
                listenerRef.get()?.onPrinterAdded(printer)
            }
            dismiss()
        }
        else {
            context?.let { context ->
                AlertDialog.Builder(context)
                        .setMessage(R.string.printerDialog_required_fields_isEmpty_message)
                        .setPositiveButton(R.string.printerDialog_required_fields_isEmpty_positive) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .create()
                        .show()
            }
        }
    }

    /**
     * The refresh is posted through the activity. If the dialog is detached, activity is null and
     * the list is not redrawn.
     */
    private fun refreshPrinterList() {
        activity?.runOnUiThread(DiscoveredListRefreshRunnable(this))
    }

    /**
     * Any running discovery is stopped first, which also clears the old results, so the new search
     * starts with an empty list. The test-print button stays hidden until a target is picked.
     */
    private fun startDiscovery() {
        if (isEpsonDiscoveryStarted || isStarDiscoveryStarted) {
            stopDiscovery()
        }
        activity?.runOnUiThread {
            listOf(R.id.textView_printerDialog_discovered_printers_title, R.id.progressBar_printerDialog_discovery, R.id.recyclerView_discovered_printers)
                .forEach { view?.findViewById<View>(it)?.visibility = View.VISIBLE }
            view?.findViewById<View>(R.id.button_printerDialog_testPrint)?.visibility = View.GONE
        }

        val brandsSpinner = requireView().findViewById<Spinner>(R.id.spinner_printer_brand)
        val selectedBrand = brandsSpinner.selectedItem
        // Brands are compared by their display string. Only EPSON and STAR start discovery; other
        // brands only show the discovery views.
        if (selectedBrand == PrinterBrand.EPSON.value) {
            activity?.let {
                try {
                    Discovery.start(it, FilterOption(), this)
                    isEpsonDiscoveryStarted = true
                }
                catch (e: Epos2Exception) {
                    Logger.e(e, "throwable")
                    stopDiscovery()
                }

            }
        }
        else if (selectedBrand == PrinterBrand.STAR.value) {
            val ref = WeakReference(this)
            val updateRunnable = Runnable { ref.get()?.searchStarPrinters() }
            // Star searching runs on the background discovery thread, off the main thread. The flag
            // is set before the post, so the search cannot find it still unset.
            isStarDiscoveryStarted = true
            discoveryHandler.post(updateRunnable)

        }
    }

    /**
     * This stops whichever discovery is flagged, then clears dataSource and redraws the list. If
     * Discovery.stop throws, the EPSON flag stays true, so the next stopDiscovery call will try
     * again.
     */
    private fun stopDiscovery() {
        activity?.runOnUiThread(PrinterDiscoveryHideRunnable(this))
        if (isEpsonDiscoveryStarted) {
            try {
                Discovery.stop()
                isEpsonDiscoveryStarted = false
            }
            catch (e: Epos2Exception) {
                Logger.e(e, "throwable")
            }
        }
        else if (isStarDiscoveryStarted) {
            isStarDiscoveryStarted = false
            // This drops queued runs but cannot halt a search already in progress, which is why
            // searchStarPrinters rechecks the flag.
            discoveryHandler.removeCallbacksAndMessages(null)
        }

        dataSource.clear()
        // The clear happens on the calling thread, while the redraw is posted to the UI thread.
        activity?.runOnUiThread(DiscoveredListRefreshRunnable(this))
    }

    /**
     * The first when fills the model spinner for the selected brand. For SUNMI, the only model
     * offered is the device's own Build.MODEL. The second when decides whether a target is needed.
     * The three built-in brands hide the target and show the test-print button. Other brands show
     * the target and restart discovery through clearTargetInput.
     */
    internal fun onBrandChanged(spinner: Spinner) {
        val selectedBrand = spinner.selectedItem.toString()
        when (PrinterBrand.fromValue(selectedBrand)) {
            PrinterBrand.EPSON -> {
                updateModelsSpinner(R.array.epson_printer_models)
            }
            PrinterBrand.STAR -> {
                updateModelsSpinner(R.array.star_printer_models)
            }
            PrinterBrand.SUNMI -> {
                updateSunmiModelsSpinner(arrayOf(Build.MODEL))
            }
            PrinterBrand.NEXGO -> {
                updateModelsSpinner(R.array.nexgo_printer_models)
            }
            PrinterBrand.ECLINE ->{
                updateModelsSpinner(R.array.ecline_printer_models)
            }
        }
        val printerBrand = PrinterBrand.fromValue(spinner.selectedItem.toString())
        when(printerBrand){
            PrinterBrand.SUNMI, PrinterBrand.NEXGO,PrinterBrand.ECLINE -> {
                stopDiscovery()
                requireView().findViewById<TextView>(R.id.textView_printerDialog_printer_target_title).visibility = View.GONE
                requireView().findViewById<EditText>(R.id.editText_printerDialog_target).setText(R.string.empty)
                requireView().findViewById<EditText>(R.id.editText_printerDialog_target).visibility = View.GONE
                requireView().findViewById<Button>(R.id.button_printerDialog_testPrint).visibility = View.VISIBLE
            }
            else -> {
                requireView().findViewById<EditText>(R.id.editText_printerDialog_target).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.textView_printerDialog_printer_target_title).visibility = View.VISIBLE
                clearTargetInput()
            }
        }
    }

    /**
     * This replaces the model spinner's adapter with entries from the given string array, which
     * resets the selected model. It does nothing when no context is attached.
     */
    private fun updateModelsSpinner(@ArrayRes stringArrayRes: Int) {
        context?.let { context ->
            val modelsSpinner = requireView().findViewById<Spinner>(R.id.spinner_printer_model)
            ArrayAdapter.createFromResource(
                    context,
                            stringArrayRes,
                            R.layout.printer_dialog_spinner_item
            )
                    .also   { arrayAdapter ->

                        arrayAdapter.setDropDownViewResource(android.R.layout
                                .simple_spinner_dropdown_item)

                        modelsSpinner.adapter = arrayAdapter

                    }
        }
    }

    /**
     * This works like updateModelsSpinner but takes its entries from an array built at runtime
     * instead of a resource.
     */
    private fun updateSunmiModelsSpinner(array: Array<String>) {
        context?.let { context ->
            val modelsSpinner = requireView().findViewById<Spinner>(R.id.spinner_printer_model)
            ArrayAdapter(
                    context,
                            R.layout.printer_dialog_spinner_item,
                            array
            )
                    .also   { arrayAdapter ->

                        arrayAdapter.setDropDownViewResource(
                                android.R.layout.simple_spinner_dropdown_item)
                        modelsSpinner.adapter = arrayAdapter
                    }
        }
    }

    /**
     * This is called when a discovered printer row is tapped. Stopping discovery also clears the
     * list, so the tapped row disappears once the target is filled in.
     */
    override fun onPrinterClicked(printerTarget: String) {
        requireView().findViewById<EditText>(R.id.editText_printerDialog_target).setText(printerTarget)
        requireView().findViewById<Button>(R.id.button_printerDialog_testPrint).visibility = View.VISIBLE
        stopDiscovery()
    }

    /**
     * Queued searches are removed before the thread quits. A search already running is interrupted
     * and can still finish; its results are then dropped because the flags are cleared or the
     * fragment reference is gone.
     */
    override fun onDestroy() {
        discoveryHandler.removeCallbacksAndMessages(null)
        discoveryThread.let { backgroundThread ->
            backgroundThread.interrupt()
            backgroundThread.quit()
        }
        // A test print not yet started is dropped with the dialog; one already waiting on its
        // job still releases its printer.
        cancel()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.viewgroup_printer_dialog, container, false)
    }

    /**
     * The handler must exist before any call to startDiscovery, because the STAR path posts to it.
     * Making the dialog non-cancelable means it closes only through its own buttons.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        discoveryThread = HandlerThread("DiscoveryBackgroundThread", Process.THREAD_PRIORITY_BACKGROUND).apply {
            start()
            discoveryHandler = Handler(this.looper)
        }

        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialog)
        isCancelable = false
    }

    /**
     * The click listeners receive weak references to the dialog. The brand adapter is set before
     * the selection below, so that setSelection can find the right item.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val ref: WeakReference<PrinterSettingsDialog> = WeakReference(this)
        view.findViewById<Button>(R.id.button_printerDialog_add).setText(if (preferencePrinter != null) R.string.dialog_printer_edit else R.string.dialog_printer_add)
        view.findViewById<Button>(R.id.button_printerDialog_add).setOnClickListener(SaveClickListener(ref))

        view.findViewById<RecyclerView>(R.id.recyclerView_discovered_printers).layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.recyclerView_discovered_printers).adapter = adapter

        context?.let { context ->
            ArrayAdapter.createFromResource(
                            context,
                            R.array.printer_brands,
                            R.layout.printer_dialog_spinner_item
                    )
                    .also   { arrayAdapter ->

                        arrayAdapter.setDropDownViewResource(
                                android.R.layout.simple_spinner_dropdown_item)

                        view.findViewById<Spinner>(R.id.spinner_printer_brand).adapter = arrayAdapter
                    }
        }

        view.findViewById<EditText>(R.id.editText_printerDialog_target).setOnClickListener(ClearTargetClickListener(ref))

        view.findViewById<ImageButton>(R.id.button_setting_printer_item_cancel).setOnClickListener(DismissClickListener(ref))

        view.findViewById<Button>(R.id.button_printerDialog_testPrint).setOnClickListener(DialogTestPrintClickListener(this))

        view.findViewById<Button>(R.id.button_printerDialog_delete).visibility =  if(preferencePrinter != null) View.VISIBLE else View.GONE
        view.findViewById<Button>(R.id.button_printerDialog_delete).setOnClickListener(DeleteClickListener(ref))

        view.findViewById<Spinner>(R.id.spinner_printer_brand).onItemSelectedListener = BrandSelectedListener(view,this,ref)



        preferencePrinter?.apply {
            view.findViewById<EditText>(R.id.editText_printerDialog_name).setText(name, TextView.BufferType.EDITABLE)

            // The brand position is the index of its value in the printer_brands array. A value
            // missing from that array gives -1.
            view.findViewById<Spinner>(R.id.spinner_printer_brand).setSelection(view.resources.getStringArray(R.array.printer_brands).indexOf(preferencePrinter?.brand!!.value))

            // Fill the model spinner for the selected brand
            when(view.findViewById<Spinner>(R.id.spinner_printer_brand).selectedItem){
                PrinterBrand.EPSON.value -> updateModelsSpinner(R.array.epson_printer_models)
                PrinterBrand.STAR.value -> updateModelsSpinner(R.array.star_printer_models)
                PrinterBrand.SUNMI.value -> updateSunmiModelsSpinner(arrayOf(Build.MODEL))
                PrinterBrand.NEXGO.value -> updateModelsSpinner(R.array.nexgo_printer_models)
                PrinterBrand.ECLINE.value -> updateModelsSpinner(R.array.ecline_printer_models)
                else -> updateModelsSpinner(R.array.empty)
            }
            // The model index comes from the same array that filled the spinner above. For
            // example, a SUNMI printer saved on a device with a different Build.MODEL gets -1.
            view.findViewById<Spinner>(R.id.spinner_printer_model).setSelection(when(brand){
                PrinterBrand.STAR->{ view.resources.getStringArray(R.array.star_printer_models).indexOf(preferencePrinter?.model)}
                PrinterBrand.EPSON->{ view.resources.getStringArray(R.array.epson_printer_models).indexOf(preferencePrinter?.model)}
                PrinterBrand.SUNMI->{arrayOf(Build.MODEL).indexOf(preferencePrinter?.model)}
                PrinterBrand.NEXGO->{view.resources.getStringArray(R.array.nexgo_printer_models).indexOf(preferencePrinter?.model)}
                PrinterBrand.ECLINE->{ view.resources.getStringArray(R.array.ecline_printer_models).indexOf(preferencePrinter?.model)}
            })

            // In edit mode a target already exists, so the discovery views are hidden. onResume
            // then skips discovery because the target field is not empty.
            view.findViewById<EditText>(R.id.editText_printerDialog_target).setText(preferencePrinter?.target, TextView.BufferType.EDITABLE)
            view.findViewById<TextView>(R.id.textView_printerDialog_discovered_printers_title).visibility = View.GONE
            view.findViewById<ProgressBar>(R.id.progressBar_printerDialog_discovery).visibility = View.GONE
            view.findViewById<RecyclerView>(R.id.recyclerView_discovered_printers).visibility = View.GONE
            view.findViewById<Button>(R.id.button_printerDialog_testPrint).visibility = View.VISIBLE

            // The built-in brands never use a target, so the stored "-" stays hidden from the
            // user.
            if(brand == PrinterBrand.SUNMI || brand == PrinterBrand.NEXGO || brand == PrinterBrand.ECLINE) {

                view.findViewById<EditText>(R.id.editText_printerDialog_target).visibility = View.GONE
                view.findViewById<TextView>(R.id.textView_printerDialog_printer_target_title).visibility = View.GONE

            }



        }
    }

    override fun onStart() {
        super.onStart()

        // The window is given a fixed width of 586 pixels and a wrapped height. This is set in
        // onStart, when the dialog's window is available.
        dialog?.window?.let {
            it.attributes.width = 586
            it.setLayout(it.attributes.width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Leaving the screen ends any search and clears the found list.
     */
    override fun onPause() {
        super.onPause()
        stopDiscovery()
    }

    /**
     * Discovery starts only when the target is empty and the brand is EPSON or STAR. For example,
     * editing a STAR printer with a saved target starts no search.
     */
    override fun onResume() {
        super.onResume()
        val target = requireView().findViewById<EditText>(R.id.editText_printerDialog_target)
        if (target.text.toString().isEmpty() &&
                (requireView().findViewById<Spinner>(R.id.spinner_printer_brand).selectedItem == PrinterBrand.EPSON.value ||
                        (requireView().findViewById<Spinner>(R.id.spinner_printer_brand).selectedItem == PrinterBrand.STAR.value))) {
            startDiscovery()
        }
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    companion object {
        /**
         * Use this factory rather than the constructor, because it is the only place that sets
         * listenerRef, index and preferencePrinter. Passing null for both index and
         * preferencePrinter opens the dialog in add mode.
         */
        fun newInstance(listener: PrinterSettingListener, index: Int?, preferencePrinter: PreferencePrinter?): PrinterSettingsDialog {
            val ref:WeakReference<PrinterSettingListener> = WeakReference(listener)
            return PrinterSettingsDialog().apply {
                this.index = index
                this.preferencePrinter = preferencePrinter
                this.listenerRef = ref
            }
        }
    }
}
