/*
 * Shows printer statuses in a wrapping grid, with buttons to restart every printer or open
 * settings, and lets each card ask for its own printer to be restarted. While the fragment is
 * resumed, it receives PrintersState events from the spooler over EventBus and offers each printer
 * array to a conflated channel. A background coroutine started in onCreate diffs the adapter's
 * current data against the new array. It then swaps the data and dispatches the diff on the UI
 * scope, waiting for that to finish before it takes the next array. onDestroy closes the channel
 * and cancels the scope.
 */
package com.fenletor.printstation.scene.main

import app.adminpanel.PrinterViewModel
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.ralvato.extensions.coroutines.UILifecycleScope
import com.ralvato.extensions.redraw
import com.fenletor.printstation.PrintStation
import com.fenletor.printstation.R
import com.fenletor.printstation.model.PreferencePrinter
import com.fenletor.printstation.scene.settings.SettingsActivity
import com.fenletor.printstation.service.PrintSpooler
import com.fenletor.printstation.utils.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.WeakReference

@ObsoleteCoroutinesApi
/**
 * A simple [Fragment] subclass.
 *
 */
class AdminPanelFragment : Fragment(), AdminPanelAdapter.PrinterRestartListener, CoroutineScope by MainScope() {

    /**
     * Lifecycle-aware scope, registered as an observer in onCreate, on which diff results are
     * applied to the adapter.
     */
    private val UI = UILifecycleScope()
    private lateinit var flexboxLayoutManager: FlexboxLayoutManager
    private lateinit var adminPanelAdapter: AdminPanelAdapter
    /**
     * CONFLATED means a newer array replaces one not yet consumed, so a burst of states collapses
     * to the latest.
     */
    private val viewModelsChannel: Channel<Array<PrinterViewModel>> = Channel(Channel.CONFLATED)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(UI)

        // Started once per instance; the loop first reads adminPanelAdapter only when an array
        // arrives, which needs the event registration made in onResume, after onViewCreated.
        observeChannel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_admin_panel, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The posted runnable holds only a weak reference to the fragment.
        val fragmentRef = WeakReference(this)

        view.findViewById<Button>(R.id.button_admin_panel_all_printer_restart).setOnClickListener {
            context?.let {
                // On confirm, the whole spooler is restarted directly rather than posting a
                // per-printer event.
                Utils.showDialog(
                        it,
                        it.getString(R.string.dialog_restart_title),
                        it.getString(R.string.dialog_all_restart_message),
                        true,
                        false,
                        DialogInterface.OnClickListener { dialog, _ ->
                            PrintStation.restartPrintSpooler()
                            dialog.dismiss()
                        },
                        true)
            }
        }
        // Cards flow left to right in rows, wrapping to a new line when a row is full.
        flexboxLayoutManager = FlexboxLayoutManager(context).apply {
            flexDirection = FlexDirection.ROW
            flexWrap = FlexWrap.WRAP
            justifyContent = JustifyContent.FLEX_START
        }
        view.findViewById<RecyclerView>(R.id.recyclerview_admin_panel).apply {
            layoutManager = flexboxLayoutManager
            this@AdminPanelFragment.context?.let {
                adminPanelAdapter = AdminPanelAdapter(context = it,
                        dataSource = arrayOf<PrinterViewModel>(),
                        recyclerViewWidth = view.findViewById<RecyclerView>(R.id.recyclerview_admin_panel).width,
                        columns = 4,
                        listener = this@AdminPanelFragment)
                adapter = adminPanelAdapter
            }
            setHasFixedSize(false)
            // Deferred so the width is read again after this setup pass, once the RecyclerView has
            // been laid out.
            post {
                fragmentRef.get()?.adminPanelRecyclerViewWidthHasChanged()
            }
        }

        view.findViewById<Button>(R.id.button_admin_panel_setting).setOnClickListener {
            Intent(activity, SettingsActivity::class.java).also {
                startActivity(it)
            }
        }
    }

    private fun observeChannel() {
        launch(Dispatchers.Default) {
            for (viewModels in viewModelsChannel) {
                // Diffing runs on Dispatchers.Default with move detection, and the old list is
                // whatever the adapter currently shows.
                val diffResult = DiffUtil.calculateDiff(AdminPanelDiffCallback(adminPanelAdapter.dataSource, viewModels),true)
                UI.launch {
                    adminPanelAdapter.dataSource = viewModels;
                    diffResult.dispatchUpdatesTo(adminPanelAdapter)
                }.join()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        EventBus.getDefault().register(this)
        // Asks for status right away so the grid fills without waiting for an unprompted
        // PrintersState.
        EventBus.getDefault().post(PrintSpooler.Event.GetPrintersStatus)
    }

    override fun onPause() {
        super.onPause()

        // No updates are received while paused; onResume re-registers and requests fresh status.
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closing ends the for loop in observeChannel, and cancel() then stops coroutines launched
        // in this MainScope.
        viewModelsChannel.close()
        cancel()
    }

    internal fun adminPanelRecyclerViewWidthHasChanged() {
        val recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerview_admin_panel)
        recyclerView?.let {
            // Gives the adapter the laid-out width, then redraws so the cards use it.
            adminPanelAdapter.recyclerViewWidth = recyclerView.width
            recyclerView.redraw()
        }
    }

    /**
     * Delivered on a background thread, and offer to the conflated channel returns without
     * suspending.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: PrintSpooler.Event.PrintersState) {
        viewModelsChannel.offer(event.printers)
    }

    override fun onPrinterRestart(name: String, brand: PreferencePrinter.Brand) {
        // A single printer restart is requested from PrintSpooler by name and brand over EventBus.
        EventBus.getDefault().post(PrintSpooler.Event.RestartPrinter(name = name, brand = brand))
    }
}
