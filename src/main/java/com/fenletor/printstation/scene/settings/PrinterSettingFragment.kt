/*
 * Shows the saved printers in a wrapping four-column grid, lets the user add, edit, delete and
 * test-print them through a settings dialog, and imports or exports the list as a JSON file on
 * external storage. The in-memory list `preferencePrinters` is the shared state: onResume fills it
 * from the stored preference, and every change (create, update, delete, import) mutates it, writes
 * it back with updatePrintersPreference, then calls reloadPrinters to push it into the adapter.
 * Test prints block the calling thread on a latch that the printer's job-status callback releases.
 */
package com.fenletor.printstation.scene.settings

import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.ralvato.appextensions.App
import com.ralvato.appextensions.Preferences
import com.ralvato.extensions.coroutines.UILifecycleScope
import com.orhanobut.logger.Logger
import com.fenletor.printstation.R
import com.fenletor.printstation.model.MoshiAdapters
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.printer.EpsonPrinter
import com.fenletor.printstation.printer.PrintStationPrinter
import com.fenletor.printstation.resources.Resources
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Listens to the adapter for item clicks, to the dialog for create, update, delete and test
 * requests, and to the printer for print-job status.
 */
class PrinterSettingFragment : Fragment(), PrinterSettingAdapter.Listener, PrinterSettingsDialog.Listener, PrintStationPrinter.Listener {
    private lateinit var printerSettingAdapter: PrinterSettingAdapter

    private lateinit var flexboxLayoutManager: FlexboxLayoutManager;
    private var settingsDialogFragment: PrinterSettingsDialog? = null
    /**
     * Created just before each test print job is queued; onTestPrint waits on it and
     * onPrintJobStatusChange counts it down.
     */
    private var testPrintLock: CountDownLatch? = null
    /**
     * Holds the latest reload so that a newer reload can cancel an older one that has not
     * finished.
     */
    private var updatePrinterJob: Job? = null


    /**
     * Positions in this list are the indexes the adapter and dialog pass back, so it must stay in
     * the same order as the adapter's data.
     */
    private var preferencePrinters = ArrayList<PreferencePrinter>()

    /**
     * Registered as a lifecycle observer in onCreate; reloads and status toasts are launched in
     * it.
     */
    private val UI = UILifecycleScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(UI)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The posted width check and the import and export buttons reach the fragment through this
        // reference rather than capturing it directly.
        val printerSettingWeakRef = WeakReference<PrinterSettingFragment>(this)

        flexboxLayoutManager = FlexboxLayoutManager(context)
        flexboxLayoutManager.flexDirection = FlexDirection.ROW
        flexboxLayoutManager.flexWrap = FlexWrap.WRAP
        flexboxLayoutManager.justifyContent = JustifyContent.FLEX_START

        requireView().findViewById<RecyclerView>(R.id.recyclerview_setting_printer_list).layoutManager = flexboxLayoutManager

        // The adapter is built only when a context is present. The RecyclerView has not been laid
        // out yet, so the width passed here can still be 0; the post below passes the measured
        // width once layout has run.
        this.context?.let {
            printerSettingAdapter = PrinterSettingAdapter(
                    context = it,
                    dataSet = ArrayList<PreferencePrinter>(),
                    listener = this@PrinterSettingFragment,
                    recyclerViewWidth = requireView().findViewById<RecyclerView>(R.id.recyclerview_setting_printer_list).width,
                    columns = 4)
            requireView().findViewById<RecyclerView>(R.id.recyclerview_setting_printer_list).adapter = printerSettingAdapter
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerview_setting_printer_list).setHasFixedSize(false)

        // Runs after the first layout pass, when the RecyclerView's width is known.
        requireView().findViewById<RecyclerView>(R.id.recyclerview_setting_printer_list).post{
            printerSettingWeakRef.get()?.printerListWidthHasChanged()
        }

        requireView().findViewById<Button>(R.id.button_setting_printer_list_add_printer).setOnClickListener {
            context?.let {
                // Any dialog that is already open is dismissed first, so only one settings dialog
                // is shown at a time.
                settingsDialogFragment?.dismiss()
                settingsDialogFragment = PrinterSettingsDialog.newInstance(this@PrinterSettingFragment)
                val ft = fragmentManager?.beginTransaction()
                ft?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                settingsDialogFragment?.show(ft!!, "PrinterSettingsDialog")
            }
        }

        requireView().findViewById<Button>(R.id.button_setting_printer_list_import).setOnClickListener {
            printerSettingWeakRef.get()?.importPrintersSettings()
        }
        requireView().findViewById<Button>(R.id.button_setting_printer_list_export).setOnClickListener {
            printerSettingWeakRef.get()?.exportPrintersSettings()
        }
    }

    override fun onResume() {
        super.onResume()

        // The list is cleared before parsing. If the stored JSON parses to null, the return skips
        // reloadPrinters. If parsing throws, the exception is swallowed and the empty list is
        // reloaded, so no printers are shown.
        preferencePrinters.clear()
        try {
            val printers = MoshiAdapters.preferencePrinters.fromJson(
                                    Preferences.getString(R.string.pref_printers_key,
                                            R.string.pref_printers_def)) ?: return
            preferencePrinters.addAll(printers)
        } catch (e: Exception) {
        }
        reloadPrinters(preferencePrinters)
    }

    internal fun importPrintersSettings() {
        var success = false
        // Reads `<external storage>/<app name>/printers_config.json`. If the file is missing,
        // success stays false and the failure toast is shown.
        val sdcard = File(Environment.getExternalStorageDirectory(),
                App.context.getString(R.string.app_name))
        val cfgFile = File(sdcard, "printers_config.json")
        if (cfgFile.exists()) {
            var br: BufferedReader? = null
            try {
                br = BufferedReader(FileReader(cfgFile))
                var str: String? = ""
                val sb = StringBuilder()
                // The lines are concatenated without their line breaks before being parsed as one
                // JSON string.
                str = br.readLine()
                while (str != null) {
                    sb.append(str)
                    str = br.readLine()
                }
                // When the parse returns null, the current list is kept, but it is still saved and
                // success is still reported.
                MoshiAdapters.preferencePrinters.fromJson(sb.toString())?.let{
                    preferencePrinters.clear()
                    preferencePrinters.addAll(it)
                }
                updatePrintersPreference()
                reloadPrinters(preferencePrinters)
                success = true
            } catch (e: Exception) {
                Logger.e(e, "Unexpected Error")
            } finally {
                if (br != null) {
                    br.close()
                }
            }
        }
        Toast.makeText(context, if (success) R.string.printers_setting_succeed_message else R.string.printers_setting_failed_message, Toast.LENGTH_SHORT).show()
    }

    internal fun exportPrintersSettings() {
        var success = false
        var bw: BufferedWriter? = null
        try {
            val sdcard = File(Environment.getExternalStorageDirectory(), App.context.getString(R.string.app_name))
            val cfgFile = File(sdcard,
                    "printers_config.json")
            // createNewFile returns false when the file already exists; it is then deleted and
            // created again so the write starts from an empty file. If the app folder does not
            // exist, createNewFile throws and the failure toast is shown.
            if (!cfgFile.createNewFile()) {
                cfgFile.delete()
                cfgFile.createNewFile()
            }
            val printers: String = MoshiAdapters.preferencePrinters.toJson(preferencePrinters.toTypedArray())
            bw = BufferedWriter(FileWriter(cfgFile))
            bw.write(printers)
            success = true
        } catch (e: Exception) {
            Logger.e(e, "Unexpected Error")
        } finally {
            if (bw != null) {
                bw.close()
            }
        }
        Toast.makeText(context, if (success) R.string.printers_setting_succeed_message else R.string.printers_setting_failed_message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Passes the RecyclerView's current width to the adapter, then detaches and reattaches the
     * adapter so that every item view is bound again with that width.
     */
    internal fun printerListWidthHasChanged(){
            requireView().findViewById<RecyclerView>(R.id.recyclerview_setting_printer_list)?.let{printerSettingAdapter.recyclerViewWidth = it.width}
            requireView().findViewById<RecyclerView>(R.id.recyclerview_setting_printer_list).adapter = null
            requireView().findViewById<RecyclerView>(R.id.recyclerview_setting_printer_list).adapter = printerSettingAdapter
    }

    override fun onPrinterCreated(preferencePrinter: PreferencePrinter) {
        preferencePrinters.add(preferencePrinter)

        updatePrintersPreference()

        reloadPrinters(preferencePrinters)
    }

    override fun onPrinterUpdated(index: Int, preferencePrinter: PreferencePrinter, action: PrinterSettingsDialog.Action) {
        // For Update, the printer is replaced in an array copy, and the list itself is changed
        // only by the refill below. For Delete, the item is removed in place: deleting index 1
        // from [A, B, C] gives [A, C]. An index outside the list throws.
        var updatePreferencePrinters: Array<PreferencePrinter> = when (action){
            PrinterSettingsDialog.Action.Update -> {
                var temp = preferencePrinters.toTypedArray()
                temp[index] = preferencePrinter
                temp
            }
            PrinterSettingsDialog.Action.Delete -> {
                preferencePrinters.removeAt(index)
                preferencePrinters.toTypedArray()
            }
        }

        preferencePrinters.clear()
        preferencePrinters.addAll(updatePreferencePrinters)

        updatePrintersPreference()

        reloadPrinters(preferencePrinters)
    }

    /**
     * Serializes the list and commits it synchronously. If serializing or saving throws, the
     * stored JSON is read back instead. If that parse also throws, the stored value is reset to
     * the default and the default is parsed. Whichever result is non-null replaces the in-memory
     * list.
     */
    private fun updatePrintersPreference() {
        try {
            val printersJson: String = MoshiAdapters.preferencePrinters.toJson(preferencePrinters.toTypedArray())
            Preferences.get().edit().run {
                putString(getString(R.string.pref_printers_key), printersJson)
                commit()
            }
        } catch (e: Exception) {
            Logger.e(e, "corrupted data.reset now")
            val printers = try {
                MoshiAdapters.preferencePrinters.fromJson(Preferences.getString(R.string.pref_printers_key, R.string.pref_printers_def))
            } catch (e: Exception) {
                Preferences.get().edit().run {
                    putString(getString(R.string.pref_printers_key), getString(R.string.pref_printers_def))
                    commit()
                }
                MoshiAdapters.preferencePrinters.fromJson(Preferences.getString(R.string.pref_printers_key, R.string.pref_printers_def))
            }

            printers?.let {
                preferencePrinters.clear()
                preferencePrinters.addAll(it)
            }
        }
    }

    private fun reloadPrinters(printerList: ArrayList<PreferencePrinter>) {
        // The previous reload is cancelled so that its result cannot be applied after this newer
        // one.
        updatePrinterJob?.cancel()
        updatePrinterJob = UI.launch {
            // The diff between the adapter's current data and the new list is computed off the
            // main thread, with move detection turned on.
            val result = withContext(Dispatchers.Default) {
                DiffUtil.calculateDiff(PrinterSettingDiffCallback(printerSettingAdapter.dataSet, printerList), true)
            }
            requireView().findViewById<RecyclerView>(R.id.recyclerview_setting_printer_list)?.let{
                printerSettingAdapter.dataSet = printerList
            }

            // The diff results are dispatched, then notifyDataSetChanged rebinds every item as
            // well.
            result.dispatchUpdatesTo(printerSettingAdapter)
            printerSettingAdapter.notifyDataSetChanged()
        }
    }

    override fun onPrinterClicked(index: Int) {
        settingsDialogFragment?.dismiss()
        // Opens the dialog in edit mode for the clicked printer. It uses the activity's fragment
        // manager, whereas the add button uses the fragment's own.
        settingsDialogFragment = PrinterSettingsDialog.newInstance(this@PrinterSettingFragment, index, preferencePrinters[index])
        val ft = activity?.getSupportFragmentManager()?.beginTransaction()
        ft?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        settingsDialogFragment?.show(ft!!, "PrinterSettingsDialog")
    }

    /**
     * Blocks the calling thread until the job reports status 2 or -1. await has no timeout, so the
     * call returns only then, or when the thread is interrupted. Only EPSON printers are tested;
     * the printer is destroyed in every case.
     */
    override fun onTestPrint(printerName: String, brandName: String, model: String, target: String) {
        var printer: PrintStationPrinter? = null
        try {
            val brand: PreferencePrinter.Brand = PreferencePrinter.Brand.fromValue(brandName)
            when (brand) {
                PreferencePrinter.Brand.EPSON -> {
                    printer = EpsonPrinter(context = App.context, preferencePrinter = PreferencePrinter(printerName, brand, model , target ), listener = this)
                    // Set before the job is queued, so a quick result cannot miss it.
                    testPrintLock = CountDownLatch(1)
                    // The job is queued under the id "testprint", and its content comes from
                    // Resources for the given brand and model.
                    printer.createPrintJob("testprint", Resources.getTestPrint(context =  App.context,brand =  brand, model = model ), 0)
                    testPrintLock?.await()
                }

                // NotImplementedError is an Error, not an Exception; the catch below takes it too.
                else -> {
                    // TODO implement here
                    throw NotImplementedError()
                }
            }
        }catch (e : Throwable){
            // test print errors are ignored
        }finally {
            printer?.destroy()
        }
    }

    override fun onPrinterDelete(index: Int, printer: PreferencePrinter) {
        // Delete removes the printer by index alone; the printer argument is not used by that
        // branch.
        onPrinterUpdated(index, printer, PrinterSettingsDialog.Action.Delete)
    }

    override fun onPrintJobStatusChange(printer: String, printJobId: String, status: Int, numOfRetried: Int) {
        // status 2: completed, -1: failed
        UI.launch {
            when (status) {
                2 -> {
                    Toast.makeText(context, "$printer test print is completed :: status: $status", Toast.LENGTH_LONG).show()
                }
                -1 -> {
                    Toast.makeText(context, "$printer test print is fail :: status: $status", Toast.LENGTH_LONG).show()
                }
            }
        }

        if (status == -1 || status == 2) {
            testPrintLock?.countDown()
        }
    }

    override fun onStateChanged(printer: String, state: Int, printJobs: Array<String>) {
        // Not used, PrinterSettingFragment do not need the functionality
    }
}
