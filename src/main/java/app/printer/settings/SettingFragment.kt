/*
 * Shows the stored printers in a wrapping grid and keeps three copies of the list in step: the
 * in-memory printers list, a JSON string in shared preferences, and a JSON file on external
 * storage used for import and export. Dialog and adapter callbacks change printers, then
 * persistPrinters writes it to preferences and refreshPrinterList redraws it through
 * ReloadPrintersCoroutine on the view lifecycle scope. Test prints run on the fragment's own IO
 * scope. Print job status callbacks launch a status coroutine and count down countDownLatch on
 * status -1 or 2.
 */
package app.printer.settings

import android.content.res.Configuration
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.orhanobut.logger.Logger
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.ralvato.appextensions.App
import com.ralvato.appextensions.Preferences
import com.fenletor.printstation.R
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.printer.PrintStationPrinter
import com.fenletor.printstation.model.MoshiAdapters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.CoroutineContext

class SettingFragment : Fragment(), PrinterSettingAdapter.Listener,
    PrinterSettingsDialog.PrinterSettingListener,
    PrintStationPrinter.Listener, CoroutineScope {

    internal lateinit var printerSettingAdapter: PrinterSettingAdapter
    private lateinit var flexboxLayoutManager: FlexboxLayoutManager
    /**
     * The one working list; refreshPrinterList receives this same instance, not a copy.
     */
    private val printers: ArrayList<PreferencePrinter> = arrayListOf()
    internal var printerDialog: PrinterSettingsDialog? = null
    /**
     * The redraw in flight; refreshPrinterList cancels it before launching another, so a newer
     * reload replaces an older one still running.
     */
    private var viewJob: Job? = null
    /**
     * Counted down once for each status callback with -1 or 2; while it is null those callbacks
     * leave it alone.
     */
    internal var countDownLatch: CountDownLatch? = null
    /**
     * Scope for test prints on Dispatchers.IO; its parent is a plain Job, so a failing child
     * cancels that Job and later launches in it.
     */
    override val coroutineContext: CoroutineContext = Job().plus(Dispatchers.IO)

    /**
     * Exports printers to printers_config.json in the app-name folder of external storage and
     * reports the result by toast. Any exception is logged and counts as failure, including
     * createNewFile throwing because that folder does not exist.
     */
    internal fun saveConfig() {
        val success = try {
            val root = File(
                Environment.getExternalStorageDirectory(),
                App.context.getString(R.string.app_name)
            )
            val configFile = File(root, "printers_config.json")

            // createNewFile returns false when the file already exists, so it is deleted and
            // created again before writing.
            if (!configFile.createNewFile()) {
                configFile.delete()
                configFile.createNewFile()
            }

            // Serialised as an array, the same shape loadConfig reads back with fromJson.
            MoshiAdapters.preferencePrinters.toJson(printers.toTypedArray())
                .also { json ->
                    BufferedWriter(FileWriter(configFile)).use {
                        it.write(json)
                    }
                }
            true
        } catch (e: Exception) {
            Logger.e("Unexpected Error", e)
            false
        }

        Toast.makeText(
            context,
            if (success) R.string.printers_setting_succeed_message else R.string.printers_setting_failed_message,
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Imports the same file and replaces printers, then persists and redraws. A missing file gives
     * the failure toast and leaves the list unchanged. If fromJson returns null, the old list is
     * kept but is still persisted, redrawn and reported as success.
     */
    internal fun loadConfig() {
        val root = File(
            Environment.getExternalStorageDirectory(),
            App.context.getString(R.string.app_name)
        )
        val configFile = File(root, "printers_config.json")

        val success = if (configFile.exists()) {
            try {
                val json = BufferedReader(
                    FileReader(configFile)
                ).run {
                    // Lines are joined with no separator; JSON does not depend on line breaks.
                    readLines().joinToString("")
                }
                MoshiAdapters.preferencePrinters.fromJson(json)?.let {
                    printers.clear()
                    printers.addAll(it)
                }
                persistPrinters()
                refreshPrinterList(printers)
                true
            } catch (e: Exception) {
                Logger.e(e, "Unexpected Error")
                false
            }
        } else false

        Toast.makeText(
            context,
            if (success) R.string.printers_setting_succeed_message else R.string.printers_setting_failed_message,
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Writes printers to preferences synchronously (commit = true). If serialising throws, the
     * list is rebuilt from the stored preference or its default. If that parse also throws, the
     * preference is reset to the default string and parsed again; this last step has no catch, so
     * its exceptions reach the caller.
     */
    private fun persistPrinters() {
        try {
            MoshiAdapters.preferencePrinters.toJson(printers.toTypedArray()).also {
                Preferences.get().edit(commit = true) {
                    putString(getString(R.string.pref_printers_key), it)
                }
            }
        } catch (e: Exception) {
            Logger.e(e, "corrupted data.reset now")
            try {
                MoshiAdapters.preferencePrinters.fromJson(
                    Preferences.getString(
                        R.string.pref_printers_key,
                        R.string.pref_printers_def
                    )
                )?.let {
                    printers.clear()
                    printers.addAll(it)
                }
            } catch (e: Exception) {
                // reset now
                Preferences.get().edit(commit = true) {
                    putString(
                        getString(R.string.pref_printers_key),
                        getString(R.string.pref_printers_def)
                    )
                }
                MoshiAdapters.preferencePrinters.fromJson(
                    Preferences.getString(
                        R.string.pref_printers_key,
                        R.string.pref_printers_def
                    )
                )?.let {
                    printers.clear()
                    printers.addAll(it)
                }
            }
        }
    }

    /**
     * Rebuilds printers from preferences on every start. A null parse result returns early with
     * the list empty and not redrawn. A parse exception is swallowed, and the empty list is still
     * redrawn.
     */
    override fun onStart() {
        super.onStart()
        printers.clear()
        try {
            MoshiAdapters.preferencePrinters.fromJson(
                Preferences.getString(
                    R.string.pref_printers_key,
                    R.string.pref_printers_def
                )
            )?.let { printers.addAll(it) } ?: return
        } catch (e: Exception) {
        }
        refreshPrinterList(printers)
    }

    /**
     * Runs after layout through post, once the list has a real width. The measured width goes to
     * the adapter, the item width is recomputed, and the adapter is detached and attached again so
     * every view holder is rebound at the new width. Needs printerSettingAdapter to have been set
     * in onViewCreated.
     */
    private fun applyAdapter() {
        requireView().findViewById<RecyclerView>(R.id.recyclerview_setting_printer_list)?.apply {
            printerSettingAdapter.recyclerViewWidth = requireView()
                .findViewById<RecyclerView>(R.id.recyclerview_setting_printer_list)
                .width
            printerSettingAdapter.viewHolderWidth =
                printerSettingAdapter.calculateViewHolderWidth()
            printerSettingAdapter.notifyDataSetChanged()
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerview_setting_printer_list).adapter =
            null
        requireView().findViewById<RecyclerView>(R.id.recyclerview_setting_printer_list).adapter =
            printerSettingAdapter
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_setting, container, false)

    /**
     * The width given to the adapter here is read before layout and can be 0; applyAdapter
     * corrects it. The posted task and the import and export listeners go through fragmentRef
     * rather than capturing this.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val fragmentRef = WeakReference<SettingFragment>(this)

        flexboxLayoutManager = FlexboxLayoutManager(
            context,
            FlexDirection.ROW,
            FlexWrap.WRAP
        ).apply {
            flexDirection = FlexDirection.ROW
            flexWrap = FlexWrap.WRAP
            justifyContent = JustifyContent.FLEX_START
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerview_setting_printer_list).apply {
            layoutManager = flexboxLayoutManager

            this@SettingFragment.context?.let {
                // Landscape gives 4 columns and portrait 2; the count goes to the adapter along
                // with the width.
                val numColumns =
                    if (this@SettingFragment.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 4 else 2
                printerSettingAdapter = PrinterSettingAdapter(
                    it,
                    arrayListOf(),
                    this@SettingFragment,
                    width,
                    numColumns
                ).also { adapter = it }
            }
        }
        view.findViewById<RecyclerView>(R.id.recyclerview_setting_printer_list).setHasFixedSize(false)

        // once the list has been measured, pass its width on to the adapter
        view.findViewById<RecyclerView>(R.id.recyclerview_setting_printer_list).post {
            fragmentRef.get()?.applyAdapter()
        }

        view.findViewById<Button>(R.id.button_setting_printer_list_add_printer).setOnClickListener {
            // Any open dialog is dismissed first, so at most one is held in printerDialog. Unlike
            // onEdit, no index or printer is passed.
            printerDialog?.dismiss()
            printerDialog = PrinterSettingsDialog.newInstance(this, null, null)
            printerDialog?.show(parentFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE), "PrinterSettingsDialog")
        }
        view.findViewById<Button>(R.id.button_setting_printer_list_import).setOnClickListener { fragmentRef.get()?.loadConfig() }
        view.findViewById<Button>(R.id.button_setting_printer_list_export).setOnClickListener { fragmentRef.get()?.saveConfig() }
    }

    override fun onStateChanged(printer: String, state: Int, printJobs: Array<String>) {
    }

    override fun onTestPrint(
        printerName: String,
        brandName: String,
        model: String,
        target: String
    ) {
        // Launched in the fragment's own scope, not the view lifecycle scope, so destroying the
        // view does not cancel it.
        launch {
            TestPrintCoroutine(
                this@SettingFragment,
                brandName,
                printerName,
                model,
                target
            ).run()
        }
    }

    override fun onPrinterAdded(preferencePrinter: PreferencePrinter) {
        printers.add(preferencePrinter)
        persistPrinters()
        refreshPrinterList(printers)
    }

    /**
     * Both branches produce an array snapshot. Update replaces the entry in the copy only, and
     * printers is unchanged until it is cleared. Delete removes from printers first and then
     * copies. The list is then refilled from the snapshot, persisted and redrawn. For example,
     * deleting index 1 of [A, B, C] leaves [A, C]. An index out of range throws.
     */
    override fun onPrinterUpdated(
        index: Int,
        preferencePrinter: PreferencePrinter,
        action: PrinterSettingsDialog.PrinterAction
    ) {
        when (action) {
            PrinterSettingsDialog.PrinterAction.Update -> {
                printers.toTypedArray().apply {
                    this[index] = preferencePrinter
                }
            }
            PrinterSettingsDialog.PrinterAction.Delete -> {
                printers.removeAt(index)
                printers.toTypedArray()
            }
        }.also { updated ->
            printers.clear()
            printers.addAll(updated)
            persistPrinters()
            refreshPrinterList(printers)
        }
    }

    /**
     * viewLifecycleOwner throws while the fragment has no view, so this may only run between
     * onViewCreated and onDestroyView.
     */
    private fun refreshPrinterList(printers: ArrayList<PreferencePrinter>) {
        viewJob?.cancel()
        viewJob = viewLifecycleOwner.lifecycleScope.launch {
            ReloadPrintersCoroutine(this@SettingFragment, printers).run()
        }
    }

    override fun onEdit(index: Int) {
        printerDialog?.dismiss()
        // printers[index] throws if the index is out of range.
        printerDialog = PrinterSettingsDialog.newInstance(this, index, printers[index])
        activity?.supportFragmentManager?.let { fm ->
            printerDialog?.show(fm.beginTransaction().apply {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            }, "PrinterSettingsDialog")
        }
    }

    /**
     * Only the index decides what is removed; the printer argument is passed along unused by the
     * Delete branch.
     */
    override fun onDelete(index: Int, printer: PreferencePrinter) {
        onPrinterUpdated(index, printer, PrinterSettingsDialog.PrinterAction.Delete)
    }

    override fun onPrintJobStatusChange(
        printer: String,
        printJobId: String,
        status: Int,
        numOfRetried: Int
    ) {
        // The catch covers viewLifecycleOwner throwing when no view exists; the latch below is
        // counted down either way.
        try {
            viewLifecycleOwner.lifecycleScope.launch {
                PrintStatusCoroutine(
                    this@SettingFragment,
                    status,
                    printer
                ).run()
            }
        } catch (e: Exception) {
            Logger.e(e, "unexpected error: ${e.message}")
        }

        // Only the terminal statuses -1 and 2 release the latch; any other status leaves it
        // untouched.
        when (status) {
            -1,
            2 -> {
                countDownLatch?.countDown()
            }
        }
    }
}
